/*
 * Makes a POST request whose body carries the inherited parameters map as a UTF-8 form-encoded
 * string. getHttpMethod builds a new HttpPost on each call, so the body reflects the parameters at
 * that moment.
 */
package rnd.utilitylibrary.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ApiPostRequest extends ApiRequest {

    public ApiPostRequest(String apiMethodCall) {
        super(apiMethodCall);
    }

    @Override
    public HttpRequestBase getHttpMethod() {
        HttpPost method = new HttpPost();
        try {
            method.setEntity(new StringEntity(generatePostBody(), org.apache.http.protocol.HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return method;
    }

    @Override
    public String getApiMethodCall() {
        return apiMethodCall;
    }

    /**
     * Converts POST parameters to a form-encoded (UTF-8) string.
     */
    private String generatePostBody() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // Empty before the first pair and "&" after it, so the body has no leading or trailing
        // separator.
        String seperator = "";
        // A null or empty map yields an empty body.
        if (parameters != null && !parameters.isEmpty()) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                builder.append(seperator)
                        .append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
                seperator = "&";
            }
        }
        return builder.toString();
    }
}
