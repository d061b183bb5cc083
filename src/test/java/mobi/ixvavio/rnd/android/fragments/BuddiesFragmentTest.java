/*
 * Tests the buddies tab (showTab 4): each buddy's row, with an online or offline indicator; a
 * click that opens the buddy chat; a buddy added while the tab is paused; and a recycled row whose
 * partner picture cannot be decoded. Users, buddies and pictures are set up on the server through
 * the ChatTestBase helpers before the app logs in. rows(list, n) is passed the expected row count
 * and returns the list that the assertions then read.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.android.CurrentBuddyActivity;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BuddiesFragmentTest extends ChatTestBase {

    /**
     * Gives the drawable resource id the indicator's background was created from, which is
     * compared with online_indicator or offline_indicator.
     */
    private static int indicator(View row) {
        return shadowOf(row.findViewById(R.id.onlineStatusInd).getBackground()).getCreatedFromResId();
    }

    @Test
    public void buddyListShowsEachBuddyOnlineOrOfflineAndOpensTheBuddyChat() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        Device carol = user("27820000003", "Carol", "female");
        buddies(alice, bob);
        buddies(alice, carol);
        // Carol's session is expired, so she is expected to show offline while Bob shows online.
        server.expireSession(carol.sessionId);
        loginApp(alice);
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        ListView list = rows((ListView) main.findViewById(R.id.listViewId), 2);

        assertEquals("Bob", text(list.getChildAt(0), R.id.nameText));
        assertEquals(R.drawable.online_indicator, indicator(list.getChildAt(0)));
        assertEquals("Carol", text(list.getChildAt(1), R.id.nameText));
        assertEquals(R.drawable.offline_indicator, indicator(list.getChildAt(1)));

        // Clicking position 1 picks Carol; the row click starts CurrentBuddyActivity and stores
        // her item in the session under "buddyItem".
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(CurrentBuddyActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Carol", SessionManager.getInstance().getSessionValue("buddyItem", BuddyCarouselItem.class).getPartner().getNickname());
    }

    @Test
    public void aBuddyMadeWhileTheTabWasLeftReplacesTheEmptyListView() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        loginApp(alice);
        // An ActivityController is used so the test can pause and resume the same activity around
        // the new buddy.
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent().putExtra("showTab", 4)).setup();
        awaitText(main.get(), "You have no buddies yet");
        main.pause();
        buddies(alice, bob);
        // On resume the list must gain Bob's row and the empty text must go.
        main.resume();
        rows((ListView) main.get().findViewById(R.id.listViewId), 1);
        assertFalse(texts(main.get().getWindow().getDecorView()).contains("You have no buddies yet"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a phone, bytes that are no image give no picture
    public void aRecycledRowShowsABuddyPictureNotLoadedAsLoading() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device carol = user("27820000003", "Carol", "female");
        buddies(alice, user("27820000002", "Bob", "male"));
        buddies(alice, carol);
        // Carol's picture is made undecodable, so her picture can never finish loading.
        unreadablePicture(carol);
        loginApp(alice);
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        ListView list = rows((ListView) main.findViewById(R.id.listViewId), 2);

        // Position 1 is built with Bob's row as the convertView, so it reuses a view; Carol's row
        // must still have no drawable and must show the loading view.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list); // Bob's row: he has no picture
        assertEquals("Carol", text(recycled, R.id.nameText));
        assertNull(((ImageView) recycled.findViewById(R.id.profilePic)).getDrawable());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.shLoading).getVisibility());
    }
}
