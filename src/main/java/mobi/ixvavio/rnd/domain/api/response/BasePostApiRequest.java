package mobi.ixvavio.rnd.domain.api.response;

import rnd.utilitylibrary.api.ApiPostRequest;

public class BasePostApiRequest extends ApiPostRequest {


    public BasePostApiRequest(final String apiMethodCall) {
        super(apiMethodCall);
        setHeaders();
    }

    /**
     * Called from the constructor, so every instance starts with these three headers: a
     * form-encoded Content-Type, a fixed user-agent and a JSON Accept.
     */
    private void setHeaders() {
        addHeaders("Content-Type", "application/x-www-form-urlencoded");
        addHeaders("user-agent", "rnd-android-app");
        addHeaders("Accept", "application/json");
    }

}
