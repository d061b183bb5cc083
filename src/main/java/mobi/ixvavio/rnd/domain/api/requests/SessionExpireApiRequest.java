/*
 * Request for "/api/session/expire" that takes the session id and an optional registration id.
 */
package mobi.ixvavio.rnd.domain.api.requests;

import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.api.ApiRequest;

public class SessionExpireApiRequest extends ApiRequest {

    private String apiMethodCall = "/api/session/expire";

    private String registrationId;


    public SessionExpireApiRequest(String sessionId, String registrationId) {

        this.sessionId = sessionId;
        this.registrationId = registrationId;
    }




    @Override
    public String getApiMethodCallPath() {
        return this.apiMethodCall;
    }

    @Override
    public Map<String, String> getParameters() {

        Map<String, String> parameters = new HashMap<>();

        // A null registration id leaves the key out, so the map can come back empty.
        if(registrationId != null) {
            parameters.put("registration_id", registrationId);
        }

        return parameters;
    }
}
