/*
 * Process-wide entry point that sends an ApiRequest through one ApiGateway and turns the JSON body
 * into a caller-chosen ApiResponse subclass. initialiseBaseUrl must run before makeApiCall,
 * because the gateway is null until then. The optional naming policy applies to every later parse.
 */
package rnd.utilitylibrary.api;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;

public class ApiManager {

    private ApiGateway apiGateway;
    private String baseUrl;
    private JsonParser.NamingPolicy namingPolicy = null;

    private ApiManager() {
    }

    public void initialiseBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        apiGateway = new ApiGateway(this.baseUrl);
    }

    public void initialiseGsonNamingPolicy(JsonParser.NamingPolicy namingPolicy) {
        this.namingPolicy = namingPolicy;
    }

    public static ApiManager getInstance() {
        return ApiManagerHolder.INSTANCE;
    }

    public <T extends ApiResponse> T makeApiCall(Class<T> type, ApiRequest apiRequest) throws URISyntaxException, SocketTimeoutException, IOException, ApiParseException {
        ApiResponse results = apiGateway.makeRequest(apiRequest);
        T out = JsonParser.getJsonObject(results.getRawResponseBody(), type, namingPolicy);
        // Status and raw body are written after parsing, so they replace any same-named values
        // read from the JSON.
        out.setHttpResponseCode(results.getHttpResponseCode());
        out.setRawResponseBody(results.getRawResponseBody());
        return out;
    }

    private static class ApiManagerHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }
}
