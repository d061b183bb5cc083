package mobi.ixvavio.rnd.domain.api.requests;

import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.api.ApiRequest;

/**
 * Request for "/api/session/login" that carries the credentials, the country and an optional
 * registration id, together with the inherited session id.
 */
public class SessionLoginApiRequest extends ApiRequest {

    private String apiMethodCall = "/api/session/login";

    private String username;
    private String password;
    private String country;

    private String registrationId;


    public SessionLoginApiRequest(String sessionId, String username, String password, String country, String registrationId) {

        this.username = username;
        this.password = password;
        this.country = country;

        this.sessionId  = sessionId;

        this.registrationId = registrationId;
    }




    @Override
    public String getApiMethodCallPath() {
        return this.apiMethodCall;
    }

    @Override
    public Map<String, String> getParameters() {

        Map<String, String> parameters = new HashMap<>();

        // The username goes under the "phone_number" key. These three keys are always present, and
        // HashMap keeps their values even when null.
        parameters.put("phone_number", username);
        parameters.put("password", password);
        parameters.put("country", country);

        // registration_id is sent only when it is non-null.
        if(registrationId != null) {
            parameters.put("registration_id", registrationId);
        }

        return parameters;
    }
}
