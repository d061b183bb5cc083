/*
 * Request for "/api/media/upload-media" that carries one picture value; the session id is stored
 * in the field inherited from ApiRequest.
 */
package mobi.ixvavio.rnd.domain.api.requests;

import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.api.ApiRequest;

public class MediaUploadApiRequest extends ApiRequest {

    private String apiMethodCall = "/api/media/upload-media";
    private String picture;


    public MediaUploadApiRequest(String sessionId, String picture) {
        this.picture = picture;
        this.sessionId = sessionId;
    }



    @Override
    public String getApiMethodCallPath() {
        return this.apiMethodCall;
    }

    @Override
    public Map<String, String> getParameters() {

        // Builds a fresh map on each call, holding "picture" even when it is null.
        Map<String, String> parameters = new HashMap<>();

        parameters.put("picture", picture);

        return parameters;
    }
}
