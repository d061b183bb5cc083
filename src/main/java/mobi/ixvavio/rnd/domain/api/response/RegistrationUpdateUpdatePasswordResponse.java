/*
 * Carries the reply to a password update and exposes at most one field error, reduced from the
 * stored map in the same way as the nickname response.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.HashMap;
import java.util.Map;

public class RegistrationUpdateUpdatePasswordResponse extends BaseApiResponse {
	
	private HashMap<String, String> fieldErrors;
	/**
	 * Returns null for a null or empty map, else wraps the first entry in HashMap iteration order.
	 */
	public FieldErrors getFieldErrors() {
		FieldErrors out = null;
		if (fieldErrors != null && !fieldErrors.isEmpty()) {
			Map.Entry<String, String> entry = fieldErrors.entrySet().iterator().next();
			out = new FieldErrors();
			out.setFieldName(entry.getKey());
			out.setError(entry.getValue());
		}
		return out;
	}
	

}
