package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration response that reports one field error and holds nickname suggestions; it extends
 * BaseApiResponse.
 */
public class RegisterResponse extends BaseApiResponse {


    private HashMap<String,String> fieldErrors;
    private ArrayList<String> nicknameSuggestions;

    public FieldErrors getFieldErrors() {
        FieldErrors fieldError = null;
        // Takes only the first entry in HashMap iteration order, so with several errors any one of
        // them may be reported. Returns null when the map is null or empty. A new FieldErrors
        // object is built on each call.
        if(fieldErrors != null && !fieldErrors.isEmpty()){
            Map.Entry<String,String> entry = fieldErrors.entrySet().iterator().next();
            fieldError = new FieldErrors();
            fieldError.setFieldName(entry.getKey());
            fieldError.setError(entry.getValue());
        }

        return fieldError;
    }

    public ArrayList<String> getNicknameSuggestions() {
        return nicknameSuggestions;
    }

    public void setNicknameSuggestions(ArrayList<String> nicknameSuggestions) {
        this.nicknameSuggestions = nicknameSuggestions;
    }
}
