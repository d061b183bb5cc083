package mobi.ixvavio.rnd.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

import mobi.ixvavio.rnd.exceptions.SessionExpired;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.api.Http;

/**
 * Sends an ApiRequest as a POST of its body and headers to its full URL, and returns the HTTP code
 * with the raw body. Parsing is left to the caller.
 */
public class ApiGateway {

	private final Http http = new Http();

	public ApiResponse makeRequest(ApiRequest apiRequest) throws IOException, URISyntaxException, SessionExpired {
		InputStream responseBodyInputStream = null;
		try {
			URI uri = new URI(apiRequest.getUrlString());
			HttpPost method = new HttpPost(uri);
			// ApiRequest form-encodes the body's keys and values.
			method.setEntity(new StringEntity(apiRequest.getPostBody(), HTTP.UTF_8));

			Http.Response response = http.makeRequest(apiRequest.getHeaders(), apiRequest.getUsername(), apiRequest.getPassword(), method, uri.getHost());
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
