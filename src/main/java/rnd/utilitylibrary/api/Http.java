/*
 * A fresh DefaultHttpClient is built for each call, given timeouts, optional basic credentials and
 * the headers, and the whole body is copied into memory before the client shuts down. That copy is
 * why the returned Response stays readable after the connection is gone: its stream is a
 * ByteArrayInputStream over the buffered bytes. Response only holds the status and that stream.
 */
package rnd.utilitylibrary.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request with Apache HttpClient and hands back the status code and the whole body.
 */
public class Http {

    /**
     * 20000 ms gives 20 seconds to establish the connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    /**
     * 30000 ms is the longest silence between packets, not a limit on the whole transfer.
     */
    private static final int SOCKET_TIMEOUT_MS = 30000;

    /**
     * The method must carry its URI. With a username, basic-auth credentials are offered to host.
     * A read that stalls longer than the socket timeout throws SocketTimeoutException.
     */
    public Response makeRequest(Map<String, String> headers, String username, String password, HttpRequestBase method, String host) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT_MS);
            if (username != null) {
                // Credentials are scoped to this host on any port; a null host matches every host.
                client.getCredentialsProvider().setCredentials(new AuthScope(host, AuthScope.ANY_PORT),
                        new UsernamePasswordCredentials(username, password));
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setHeader replaces any header of the same name already on the method.
                method.setHeader(header.getKey(), header.getValue());
            }
            HttpResponse httpResponse = client.execute(method);
            HttpEntity entity = httpResponse.getEntity();
            // A response with no entity, such as a 204, yields an empty body instead of null.
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            return new Response(httpResponse.getStatusLine().getStatusCode(), new ByteArrayInputStream(body));
        } finally {
            // In finally, so connections are released even when execute throws; the body has
            // already been copied by then.
            client.getConnectionManager().shutdown();
        }
    }

    public static class Response {
        private final int statusCode;
        private final InputStream responseBody;

        public Response(int statusCode, InputStream responseBody) {
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public InputStream getResponseBody() {
            return responseBody;
        }
    }
}
