package rnd.utilitylibrary.api;

import java.io.UnsupportedEncodingException;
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
     * Converts POST parameters to string.
     */
    private String generatePostBody() {
        StringBuilder builder = new StringBuilder();
        String seperator = "";
        if (parameters != null && !parameters.isEmpty()) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                builder.append(seperator)
                        .append(parameter.getKey())
                        .append("=")
                        .append(parameter.getValue());
                seperator = "&";
            }
        }
        return builder.toString();
    }
}
