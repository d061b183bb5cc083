/*
 * POST request that passes its method path straight to ApiPostRequest, adding nothing of its own.
 */
package mobi.ixvavio.rnd.domain.api.requests;

import rnd.utilitylibrary.api.ApiPostRequest;

public class BasePostRequest extends ApiPostRequest {


    public BasePostRequest(final String apiMethodCall) {
        super(apiMethodCall);
    }

}
