/*
 * Makes a GET request type: each call to getHttpMethod yields a fresh HttpGet with no body, and
 * the path is returned as stored.
 */
package rnd.utilitylibrary.api;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class ApiGetRequest extends ApiRequest {

    public ApiGetRequest(String apiMethodCall) {
        super(apiMethodCall);
    }

    @Override
    public HttpRequestBase getHttpMethod() {
        return new HttpGet();
    }

    @Override
    public String getApiMethodCall() {
        return apiMethodCall;
    }
}
