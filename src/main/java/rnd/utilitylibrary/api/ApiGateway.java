/*
 * Sends an ApiRequest to a server and returns its status code and whole body as a string.
 * makeRequest joins the base URL with the request's path and lets the request build its HTTP
 * method. It then hands both to Http with the stored credentials, and reads and closes the body
 * stream.
 */
package rnd.utilitylibrary.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpRequestBase;

import rnd.utilitylibrary.StringUtility;

public class ApiGateway {
	
	private final Http http = new Http();
	private String baseUrl;
	private String username;
	/**
	 * Username and password stay null when the one-argument constructor is used.
	 */
	private String password;
	
	public ApiGateway(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public ApiGateway(String baseUrl, String username, String password) {
		this(baseUrl);
		this.username = username;
		this.password = password;
	}

    public ApiResponse makeRequest(ApiRequest apiRequest) throws IOException, URISyntaxException {
        InputStream responseBodyInputStream = null;
        try {
            // Plain string concatenation adds no slash, so the base and the path must already join
            // correctly.
            URI uri = new URI(baseUrl + apiRequest.getApiMethodCall());
            HttpRequestBase method = apiRequest.getHttpMethod();
            method.setURI(uri);

            Http.Response response = http.makeRequest(apiRequest.getHeaders(), username, password, method, uri.getHost());
            responseBodyInputStream = response.getResponseBody();
            String responseBody = StringUtility.fromStream(responseBodyInputStream);
            return new ApiResponse(response.getStatusCode(), responseBody);
        } finally {
            if (responseBodyInputStream != null) {
                responseBodyInputStream.close();
            }
        }
    }
}
