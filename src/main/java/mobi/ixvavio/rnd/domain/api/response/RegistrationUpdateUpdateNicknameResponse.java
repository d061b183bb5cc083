/*
 * Carries the server's reply to a nickname update: field errors keyed by field name, general error
 * messages and suggested nicknames. getFieldErrors turns the stored map into a single FieldErrors
 * value for callers.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegistrationUpdateUpdateNicknameResponse extends BaseApiResponse {

	private HashMap<String, String> fieldErrors;
	private ArrayList<String> generalErrors;
	private ArrayList<String> nicknameSuggestions;
	
	public ArrayList<String> getNicknameSuggestions() {
		return nicknameSuggestions;
	}
	
	public void setNicknameSuggestions(ArrayList<String> nicknameSuggestions) {
		this.nicknameSuggestions = nicknameSuggestions;
	}

	/**
	 * Returns null when the map is null or empty; otherwise it wraps only one entry, so any
	 * further field errors are not passed on.
	 */
	public FieldErrors getFieldErrors() {
		FieldErrors out = null;
		if (fieldErrors != null && !fieldErrors.isEmpty()) {
			// HashMap iteration order is unspecified, so with several entries which one comes
			// first is not fixed.
			Map.Entry<String, String> entry = fieldErrors.entrySet().iterator().next();
			out = new FieldErrors();
			out.setFieldName(entry.getKey());
			out.setError(entry.getValue());
		}
		return out;
	}
	
	public void setFieldErrors(HashMap<String, String> fieldErrors) {
		this.fieldErrors = fieldErrors;
	}
	public ArrayList<String> getGeneralErrors() {
		return generalErrors;
	}
	public void setGeneralErrors(ArrayList<String> generalErrors) {
		this.generalErrors = generalErrors;
	}
}
