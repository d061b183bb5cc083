/*
 * Builds a GET request whose path is the session id followed by the method path, with fixed
 * Content-Type and Api-Version headers. setApiMethodCall later swaps that session prefix for a new
 * id.
 */
package mobi.ixvavio.rnd.domain.api.requests;

import rnd.utilitylibrary.api.ApiGetRequest;

public class BaseApiRequest extends ApiGetRequest {

    protected String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public BaseApiRequest(String apiMethodCall, String sessionId) {
        // The path is plain concatenation: "abc" and "/api/x" give "abc/api/x".
        super(sessionId + apiMethodCall);
        this.sessionId = sessionId;
        addHeaders("Content-Type", "application/x-www-form-urlencoded");
        addHeaders("Api-Version", "android");
    }


    /**
     * Takes the given method path with its session prefix replaced. "old/api/x" with sessionId
     * "new" becomes "new/api/x".
     */
    public void setApiMethodCall(String apiMethodCall, String sessionId) {
        this.sessionId = sessionId;
        // This assignment must come first, because cleanApiMethod reads the field.
        this.apiMethodCall = apiMethodCall;
        this.apiMethodCall = this.sessionId + cleanApiMethod();
    }


    private String cleanApiMethod() {

        // Keeps the first "/" and everything after it. A path with no "/" makes indexOf return -1,
        // and substring then throws.
        return this.apiMethodCall.substring(this.apiMethodCall.indexOf("/"));

    }

    public String getSessionId() {
        return sessionId;
    }


}
