package rnd.utilitylibrary.api;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A call to the API: the HTTP method, the path that ApiGateway appends to its base URL, and the
 * headers to send.
 */
public abstract class ApiRequest {

    protected String apiMethodCall;
    protected Map<String, String> parameters;
    private final Map<String, String> headers = new HashMap<String, String>();

    public ApiRequest(String apiMethodCall) {
        this.apiMethodCall = apiMethodCall;
    }

    public abstract HttpRequestBase getHttpMethod();

    public abstract String getApiMethodCall();

    protected void addHeaders(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
