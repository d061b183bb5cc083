/*
 * Runs ApiManager's call path end to end against a JDK HttpServer on a free port of 127.0.0.1. Its
 * one handler records the last request's method, URI, two headers and body in seen, and picks its
 * answer by how the path ends. The server starts once for the class, and ApiManager's singleton is
 * pointed at it with underscore JSON names before any test runs. Each test reads seen right after
 * its own call, so the tests rely on running one call at a time. They cover a GET with a session
 * id in the path, a form-encoded POST, and the error codes for a blank body and an HTML 502 page.
 */
package rnd.utilitylibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.ixvavio.rnd.domain.api.requests.BaseApiRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ApiManager -> ApiGateway -> Http -> JsonParser against a real HTTP endpoint on 127.0.0.1.
 */
public class ApiManagerTest {

    /**
     * The reply type for the server's JSON. With the underscore policy, session_id fills sessionId
     * and online_user_count fills onlineUserCount. The asserts show that ApiResponse also carries
     * the HTTP status and the raw body.
     */
    public static class SessionReply extends ApiResponse {
        String sessionId;
        int onlineUserCount;
    }

    private static HttpServer server;
    /**
     * The handler writes this map on the server's thread while the test reads it on its own
     * thread, hence the ConcurrentHashMap. Each request overwrites the same keys, so it only holds
     * the latest call.
     */
    private static final Map<String, String> seen = new ConcurrentHashMap<String, String>();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seen.put("method", exchange.getRequestMethod());
                seen.put("uri", exchange.getRequestURI().toString());
                // String.valueOf turns a missing header into the text "null". A ConcurrentHashMap
                // rejects null values, so a plain put would throw.
                seen.put("Content-Type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                seen.put("Api-Version", String.valueOf(exchange.getRequestHeaders().getFirst("Api-Version")));
                seen.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                String path = exchange.getRequestURI().getPath();
                // A path ending in /blank gets only whitespace, one ending in /html gets an HTML
                // error page, and any other path gets the session JSON.
                String body = path.endsWith("/blank") ? " \n "
                        : path.endsWith("/html") ? "<!DOCTYPE html><html><body>Bad Gateway</body></html>"
                        : "{\"session_id\":\"s2\",\"online_user_count\":42}";
                byte[] bytes = body.getBytes("UTF-8");
                // The HTML page goes out with status 502 and the rest with 200. The length is the
                // exact UTF-8 byte count, so the body is sent with a fixed length.
                exchange.sendResponseHeaders(path.endsWith("/html") ? 502 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the response stream ends the exchange.
                out.close();
            }
        });
        server.start();
        // The session id and the request path are appended after this base. For example, s1 with
        // /api/buddy/list?page=1 becomes /api/s1/api/buddy/list?page=1, as the first test asserts.
        ApiManager.getInstance().initialiseBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        ApiManager.getInstance().initialiseGsonNamingPolicy(JsonParser.NamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) shuts down at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getRequestSendsSessionPathAndHeadersAndParsesUnderscoreNames() throws Exception {
        SessionReply reply = ApiManager.getInstance().makeApiCall(SessionReply.class,
                new BaseApiRequest("/api/buddy/list?page=1", "s1"));

        assertEquals("GET", seen.get("method"));
        assertEquals("/api/s1/api/buddy/list?page=1", seen.get("uri"));
        assertEquals("application/x-www-form-urlencoded", seen.get("Content-Type"));
        assertEquals("android", seen.get("Api-Version"));
        assertEquals("s2", reply.sessionId);
        assertEquals(42, reply.onlineUserCount);
        // Besides the parsed fields, the reply holds the HTTP status and the body text exactly as
        // sent.
        assertEquals(200, reply.getHttpResponseCode());
        assertEquals("{\"session_id\":\"s2\",\"online_user_count\":42}", reply.getRawResponseBody());
    }

    @Test
    public void postRequestFormEncodesItsParameters() throws Exception {
        // Double-brace initialisation: an anonymous subclass of ApiPostRequest whose instance
        // block sets the inherited parameters field.
        ApiManager.getInstance().makeApiCall(SessionReply.class, new ApiPostRequest("/api/post") {{
            parameters = Collections.singletonMap("note", "a b&c=d+é");
        }});
        assertEquals("POST", seen.get("method"));
        // Form encoding turns the space into +, & into %26, = into %3D and + into %2B. The é
        // becomes its two UTF-8 bytes, C3 and A9, each percent-escaped.
        assertEquals("note=a+b%26c%3Dd%2B%C3%A9", seen.get("body"));
    }

    @Test
    public void blankBodyAndHtmlPageRaiseApiParseException() throws Exception {
        assertParseFails("/api/blank", "E_BLANK_JSON");
        assertParseFails("/api/html", "E_SERVER_DOWN");
    }

    /**
     * fail() throws an AssertionError, which the catch below does not take. A call that returns
     * normally, or that throws any other exception, therefore fails the test. The error code is
     * read from the exception's message.
     */
    private static void assertParseFails(String methodCall, String code) throws Exception {
        try {
            ApiManager.getInstance().makeApiCall(SessionReply.class, new BaseApiRequest(methodCall, "s1"));
            fail("no ApiParseException for " + methodCall);
        } catch (ApiParseException e) {
            assertEquals(code, e.getMessage());
        }
    }
}
