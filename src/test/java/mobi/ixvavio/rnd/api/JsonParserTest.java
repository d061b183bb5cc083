/*
 * Tests JsonParser.getJsonObject with one response type. A good body maps the underscored key
 * session_id onto getSessionId, and each unreadable body throws ApplicationRuntimeException whose
 * message is an error code.
 */
package mobi.ixvavio.rnd.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.ixvavio.rnd.domain.api.response.SessionStartResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The upload path's parser: underscored keys, and the error code for each kind of answer it can't read. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void readsUnderscoredKeysAndNamesBlankHtmlAndMalformedAnswers() {
        assertEquals("s1", JsonParser.getJsonObject("{\"session_id\":\"s1\"}", SessionStartResponse.class).getSessionId());
        assertFails("", "E_BLANK_JSON");
        // An HTML error page is reported as E_SERVER_DOWN, not as a parse failure.
        assertFails("<!DOCTYPE html><html><body>Bad Gateway</body></html>", "E_SERVER_DOWN");
        assertFails("{\"session_id\":", "E_JSON_PARSE_EXCEPTION");
    }

    /**
     * fail() throws AssertionError, which this catch does not take, so a body that parses fails
     * the test instead of passing silently.
     */
    private static void assertFails(String body, String code) {
        try {
            JsonParser.getJsonObject(body, SessionStartResponse.class);
            fail("no " + code);
        } catch (ApplicationRuntimeException e) {
            assertEquals(code, e.getMessage());
        }
    }
}
