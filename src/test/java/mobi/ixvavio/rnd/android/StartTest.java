/*
 * Covers app start: a fresh install, where MainActivity obtains a server session and offers log
 * in, register and start chatting; a logged-in user, whom MainActivity sends on to
 * MainFragmentActivity before finishing; and the showTab extra, each value of which places one
 * fragment in the fragment container. Both MainActivity tests wait on its static appInitialised
 * flag before checking anything.
 */
package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.fragments.BuddiesFragment;
import mobi.ixvavio.rnd.android.fragments.ChatsFragment;
import mobi.ixvavio.rnd.android.fragments.PimpShoutoutFragment;
import mobi.ixvavio.rnd.android.fragments.SendShoutoutFragment;
import mobi.ixvavio.rnd.android.fragments.ShowCarouselFragment;
import mobi.ixvavio.rnd.android.fragments.ShowMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallGetsSessionAndIsOfferedLoginRegisterStartChatting() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // MainActivity.appInitialised is static, so this wait relies on the flag not being left
        // set by an earlier test.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.appInitialised;
            }
        });
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Log in") && shown.contains("Register") && shown.contains("Start chatting"));
        // The session id the app holds must exist on the server.
        assertNotNull(server.session(app.getApiCallService().getSessionId()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void loggedInUserLandsInMainFragmentActivityAndIsLoggedInAgainForTheFeed() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        alice.call("send/shoutout", "text", "Alice says hi");
        user("27820000002", "Bob", "male").call("send/shoutout", "text", "Bob says hi");
        loginApp(alice);
        MainActivity main = launch(MainActivity.class, new Intent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.appInitialised;
            }
        });
        // The started intent is launched by hand, because Robolectric only records activity
        // starts.
        Intent next = nextStarted();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        MainFragmentActivity feed = launch(MainFragmentActivity.class, next);
        awaitText(feed, "Bob says hi");
        // The server session behind the app's session id belongs to Alice, and her feed shows
        // Bob's shoutout but not her own.
        assertEquals(alice.phone, server.session(app.getApiCallService().getSessionId()).username);
        assertFalse(texts(feed.getWindow().getDecorView()).contains("Alice says hi"));
    }

    @Test
    public void eachShowTabShowsItsFragment() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        // Indexed by showTab value; the nulls at 0, 6 and 7 are skipped.
        Class<?>[] fragments = {null, ShowCarouselFragment.class, SendShoutoutFragment.class, ChatsFragment.class,
                BuddiesFragment.class, ShowMenuFragment.class, null, null, PimpShoutoutFragment.class};
        for (int tab = 1; tab < fragments.length; tab++) {
            if (fragments[tab] == null) {
                continue;
            }
            // Every tab gets the same text and attachmentId extras, which the tab 8 page is also
            // given in the screens test.
            Intent intent = new Intent().putExtra("showTab", tab).putExtra("text", "hi").putExtra("attachmentId", "");
            MainFragmentActivity activity = launch(MainFragmentActivity.class, intent);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            assertEquals("tab " + tab, fragments[tab], shown.getClass());
        }
    }
}
