/*
 * Tests ApiCallService as returned by app.getApiCallService() against the server replacement. It
 * covers session start, register and login, and how calls recover when the server has expired a
 * session or forgotten who logged in on it. Tests change server state between calls to force each
 * recovery path, then check both the call's result and the server's session records. Two tests
 * install an ApiServer subclass through replaceServer to change state in the middle of a request,
 * and they do so before creating any device.
 */
package mobi.ixvavio.rnd.apicalls;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import apiserver.ApiServer;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.domain.api.response.LoginResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** ApiCallService as GlobalApp creates it, against the API server replacement: sessions, login and recovery. */
public class ApiCallServiceTest extends AppTestBase {

    @Test
    public void sessionStartThenRegisterAndLogInWhileAWrongPasswordIsTurnedDown() {
        ApiCallService api = app.getApiCallService();
        // The service keeps the returned id, and later calls use it.
        String session = api.sessionStart("agent", "install-1", "80", "80", "android", "1.0", null).getSessionId();
        assertEquals(session, api.getSessionId());
        assertEquals("install-1", server.session(session).device.get("installation_id"));

        assertNull(api.register("0821234567", "Bob", "pass1", "bob@example.com").getError());
        // A wrong password comes back as an error field, not an exception, and leaves the session
        // without a username.
        assertEquals("E_INVALID_LOGIN", api.sessionLogin("0821234567", "wrong", "za", null).getError());
        assertNull(server.session(session).username);

        // The final argument is stored on the server as the user's registrationId.
        LoginResponse login = api.sessionLogin("0821234567", "pass1", "za", "reg-1");
        assertNull(login.getError());
        assertEquals(server.user("0821234567").payload, login.getPayload());
        assertEquals("0821234567", server.session(session).username);
        assertEquals("reg-1", server.user("0821234567").registrationId);
    }

    @Test
    public void anExpiredSessionIsReplacedAndLoggedInAgainByItself() throws Exception {
        Device bob = user("27820000002", "Bob", "male");
        loginApp(bob);
        ApiCallService api = app.getApiCallService();
        String expired = api.getSessionId();
        server.expireSession(expired);

        // The call must succeed despite the expired session: a new id is obtained and the stored
        // credentials log it in again.
        assertEquals("Bob", api.registrationGetRegistrationInfo().getNickname());
        assertNotEquals(expired, api.getSessionId());
        assertEquals(bob.phone, server.session(api.getSessionId()).username);
    }

    @Test
    public void notLoggedInIsAnsweredByALoginWithTheStoredCredentialsOrThrownWithoutThem() throws Exception {
        ApiCallService api = app.getApiCallService();
        // With no stored credentials, E_NOT_LOGGED_IN is thrown rather than returned.
        try {
            api.registrationGetRegistrationInfo();
            fail("no E_NOT_LOGGED_IN without credentials");
        } catch (ApplicationRuntimeException e) {
            assertEquals("E_NOT_LOGGED_IN", e.getMessage());
        }

        Device bob = user("27820000002", "Bob", "male");
        loginApp(bob);
        String session = api.getSessionId();
        server.session(session).username = null; // the server forgets who logged in on it

        assertEquals("Bob", api.registrationGetRegistrationInfo().getNickname());
        // This path logs in again on the same session, so the id is unchanged.
        assertEquals(session, api.getSessionId());
        assertEquals(bob.phone, server.session(session).username);
    }

    @Test
    public void aPasswordChangedOnAnotherPhoneEndsTheReLoginInNotLoggedIn() throws Exception {
        Device bob = user("27820000002", "Bob", "male");
        loginApp(bob);
        // The password changes outside the app, so the app's stored password no longer logs in.
        bob.call("registration-update/update-password", "old_password", bob.password, "new_password", "secret2");
        ApiCallService api = app.getApiCallService();
        server.session(api.getSessionId()).username = null;

        // The two calls report the same failure differently: this one returns the code in its
        // response, while the upload throws it.
        assertEquals("E_NOT_LOGGED_IN", api.registrationGetRegistrationInfo().getError());
        try {
            api.mediaUploadList("AAAA");
            fail("no E_NOT_LOGGED_IN from the upload's re-login");
        } catch (ApplicationRuntimeException e) {
            assertEquals("E_NOT_LOGGED_IN", e.getMessage());
        }
    }

    @Test
    public void anUploadStillNotLoggedInAfterASuccessfulReLoginEndsInNotLoggedIn() throws Exception {
        final ApiCallService api = app.getApiCallService();
        replaceServer(new ApiServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("/media/upload-media")) {
                    // Clears the login on every upload request before handling it, so even the
                    // upload's retry after a successful re-login meets a session with no user.
                    session(api.getSessionId()).username = null; // the server forgets the login again
                }
                super.handle(exchange);
            }
        });
        Device bob = user("27820000002", "Bob", "male");
        loginApp(bob);
        try {
            api.mediaUploadList("AAAA");
            fail("no E_NOT_LOGGED_IN from the upload's retry");
        } catch (ApplicationRuntimeException e) {
            assertEquals("E_NOT_LOGGED_IN", e.getMessage());
        }
        // No picture was stored, so no attempt got through.
        assertTrue(server.pictures().isEmpty());
    }

    @Test
    public void theUploadsReLoginSendsAPasswordWithFormCharactersIntact() throws Exception {
        Device bob = user("27820000002", "Bob", "male");
        // Space, ampersand, equals, plus, a non-ASCII letter and percent would each change meaning
        // if sent unencoded in a form; the upload's re-login must still log in with this password.
        bob.call("registration-update/update-password", "old_password", bob.password, "new_password", "a b&c=d+é%");
        ApiCallService api = app.getApiCallService();
        api.sessionLogin(bob.phone, "a b&c=d+é%", bob.country, null);
        server.session(api.getSessionId()).username = null;

        api.mediaUploadList("AAAA");
        assertEquals(bob.phone, server.session(api.getSessionId()).username);
    }

    @Test
    public void queryValuesAreFormEncodedAndNullValuesLeftOut() {
        // The value holds form-special characters and must arrive unchanged.
        String data = "{\"note\":\"a b & c=d+e/ü%\"}";
        app.getApiCallService().subscriptionLogSubData("1.0", null, "ApiError", data);

        Map<String, String> sent = server.subscriptionLog().get(0).params;
        assertEquals(data, sent.get("log_data"));
        assertEquals("android", sent.get("os_type"));
        // A null argument leaves its parameter out entirely, while os_type is filled in by the
        // service.
        assertFalse(sent.containsKey("product_id"));
    }
}
