/*
 * Request for "/api/session/start" that sends device and app details, each of them optional. The
 * session id is kept in the inherited field and returned by getSessionId.
 */
package mobi.ixvavio.rnd.domain.api.requests;

import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.api.ApiRequest;

public class SessionStartApiRequest extends ApiRequest {

    private String apiMethodCall = "/api/session/start";

    private String userAgent;
    private String installationId;
    private String inlineImageWidth;
    private String inlineImageHeight;
    private String version;
    private String versionName;

    public SessionStartApiRequest(String sessionId, String userAgent, String installationId, String inlineImageWidth, String inlineImageHeight, String version, String versionName) {
        this.sessionId = sessionId;
        this.userAgent = userAgent;
        this.installationId = installationId;
        this.inlineImageWidth = inlineImageWidth;
        this.inlineImageHeight = inlineImageHeight;
        this.version  = version;
        this.versionName = versionName;
    }


    @Override
    public Map<String, String> getParameters() {
        // Each key is added only when its value is non-null, so absent details are omitted rather
        // than sent empty. For example, with only version "12" set, the result is {version=12}. A
        // new map is built on each call.
        Map<String, String> parameters = new HashMap<>();

        if(userAgent != null) {
            parameters.put("user_agent", userAgent);
        }
        if(installationId != null) {
            parameters.put("installation_id", installationId);
        }
        if(inlineImageWidth != null) {
            parameters.put("inline_image_width", inlineImageWidth);
        }
        if(inlineImageHeight!= null) {
            parameters.put("inline_image_height", inlineImageHeight);
        }
        if(version!= null) {
            parameters.put("version", version);
        }
        if(versionName!= null) {
            parameters.put("version_name", versionName);
        }

        return parameters;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getApiMethodCallPath() {
        return this.apiMethodCall;
    }
}
