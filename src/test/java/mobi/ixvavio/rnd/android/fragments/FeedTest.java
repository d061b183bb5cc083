/*
 * Robolectric UI tests for the feed tab, the send-shoutout tab and the template tab of
 * MainFragmentActivity, run against the API server replacement that the tests also read and change
 * directly. Each test first seeds state, either through Device.call on behalf of other users or
 * through server helpers, then logs the app in with loginApp. It then launches the activity with a
 * showTab extra and polls with await until views or server records appear. The activity and
 * wrapper fields are set by openFeed or openTab and read by the card and form helpers, so those
 * helpers only work after a launch. Assertions check both the rendered views and what the server
 * stored or hands out to other users.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.Model.Shoutout;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.AbstractCarouselItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** J9 feed, J10 send a shoutout, J11 pimp a shoutout: tabs 1, 2 and 8 of MainFragmentActivity. */
public class FeedTest extends AppTestBase {

    /**
     * Activity from the latest launch; each openFeed or openTab replaces it, so view lookups
     * always hit the newest one.
     */
    private MainFragmentActivity activity;
    /**
     * Carousel container of the latest openFeed; child 0 is the loading bar and cards start at
     * index 1.
     */
    private LinearLayout wrapper;

    /** Opens tab 1 and waits until the feed shows at least that many cards. */
    private void openFeed(int cards) throws Exception {
        // showTab 1 selects the feed tab.
        activity = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 1));
        wrapper = (LinearLayout) activity.findViewById(R.id.carouselItemHolder);
        // The check is "at least", so openFeed(0) returns at once; the empty-feed tests use it and
        // then wait for a dialog instead.
        awaitCards(cards);
    }

    /**
     * Polls cards() until it holds at least count views, so wrapper must already be set by
     * openFeed.
     */
    private void awaitCards(final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cards().size() >= count;
            }
        });
    }

    /** The feed's cards (the wrapper's first child is the loading bar). */
    private List<View> cards() {
        List<View> cards = new ArrayList<>();
        // Starting at 1 skips the loading bar; with only the bar present the list is empty.
        for (int i = 1; i < wrapper.getChildCount(); i++) {
            cards.add(wrapper.getChildAt(i));
        }
        return cards;
    }

    /**
     * Names a card's type by looking for text that the feed test seeds into each kind of card.
     * Markers are tried in array order and the first hit wins, so a card that shows two markers
     * gets the earlier label. A card with no marker is the interrupt if it holds a WebView in
     * interruptHtml; otherwise its raw text is returned, so an unexpected card appears verbatim in
     * the failing assertion.
     */
    private static String label(View card) {
        String shown = texts(card);
        String[][] markers = {{"Buy stuff", "advert"}, {"Call me", "delivery report"}, {"How are you", "conversation"},
                {"is online now", "online notice"}, {"Hi Alice", "shoutout reply"}, {"Bob here", "shoutout"}};
        for (String[] marker : markers) {
            if (shown.contains(marker[0])) {
                return marker[1];
            }
        }
        return card.findViewById(R.id.interruptHtml) instanceof WebView ? "interrupt" : shown;
    }

    @Test
    public void feedShowsEveryCardTypeNewestFirst() throws Exception {
        // Seeds one item of each feed card type, then checks the labels in order; the user's own
        // shoutout is not among the seven expected cards.
        Device alice = user("27820000001", "Alice", "female"), bob = user("27820000002", "Bob", "male");
        server.markSubscribed(alice.phone, null);
        server.markSubscribed(bob.phone, null);
        bob.call("send/shoutout", "text", "Bob here");
        alice.call("send/shoutout", "text", "Alice here");
        // Index 1 is the user's own shoutout, the second one sent, so the other user's reply opens
        // conversation 0 with her.
        bob.call("send/shoutout-reply", "text", "Hi Alice", "shoutout_id", server.shoutouts().get(1).id);
        String conversation = server.conversations().get(0).id;
        alice.call("buddy-list/add-buddy", "conversation_id", conversation);
        // The request id is read again from the server because add-buddy is what created it.
        bob.call("buddy-list/accept-buddy", "conversation_id", conversation, "accept", "true",
                "contacts_request_id", server.conversations().get(0).requestId);
        bob.call("send/conversation-message", "text", "How are you", "conversation_id", conversation);
        // The offline message is addressed by the recipient's server user id. His get-list call
        // follows before the app logs in, and the delivery report card is later expected to show
        // the readAt the server stored for this message.
        alice.call("send/send-offline-message", "text", "Call me", "buddy_id", server.user(bob.phone).id);
        bob.call("buddy-list/get-list");
        server.addAdvert("text", "http://127.0.0.1/ad", null, "Buy stuff");
        server.addInterrupt("<p>Pictures in your gallery</p>", "picmanager", 80);
        loginApp(alice);

        // Seven cards match the seven labels in the expected list below.
        openFeed(7);
        List<String> shown = new ArrayList<>();
        for (View card : cards()) {
            shown.add(label(card));
        }
        assertEquals("[interrupt, advert, delivery report, conversation, online notice, shoutout reply, shoutout]",
                shown.toString());
        // The indexes follow the expected order: 6 is the shoutout, whose text starts with the
        // author's nickname line, 2 is the delivery report and 4 is the online notice.
        String shoutout = texts(cards().get(6)), report = texts(cards().get(2));
        assertTrue(shoutout, shoutout.startsWith("Bob\n") && shoutout.contains("Bob here"));
        assertTrue(report, report.contains(server.offlineMessages().get(0).readAt));
        assertTrue(texts(cards().get(4)), texts(cards().get(4)).contains("Bob\nis online now. Say hi!"));
    }

    @Test
    public void pullToRefreshAppendsNewCardsAndDismissingACardRemovesIt() throws Exception {
        Device bob = user("27820000002", "Bob", "male");
        bob.call("send/shoutout", "text", "Bob here");
        bob.call("send/shoutout", "text", "Bob again");
        loginApp(user("27820000001", "Alice", "female"));
        openFeed(2);
        // Sent after the feed has loaded, so only a refresh can bring this shoutout in.
        bob.call("send/shoutout", "text", "Bob pulls");

        View scrollView = activity.findViewById(R.id.scrollViewId);
        long t = SystemClock.uptimeMillis();
        // The loop sends five events 20 ms apart: DOWN at y 10, MOVE to 40, 80 and 300, then UP.
        // The UP event reuses y 300 because Math.min clamps index 4 to 3, giving a downward pull
        // of 290 px.
        int[] path = {10, 40, 80, 300};
        for (int i = 0; i <= path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, path[Math.min(i, path.length - 1)], 0));
        }
        // The new card is expected at index 2, after the two older cards, so refresh appends
        // rather than prepends.
        awaitCards(3);
        assertTrue(texts(cards().get(2)).contains("Bob pulls"));

        View dismissed = cards().get(0);
        // Pairs the first card with the first SessionManager feed item, so the wait below ends
        // only once dismissing removes that item from the session list.
        final AbstractCarouselItem item = SessionManager.getInstance().getCarouselFeedItems().get(0);
        dismissed.findViewById(R.id.crossId).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !SessionManager.getInstance().getCarouselFeedItems().contains(item);
            }
        });
        // Advances the main looper by 400 ms so that delayed work scheduled by the dismiss can run
        // before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, dismissed.getVisibility());
    }

    @Test
    public void cardsShowTheFlagOfTheAuthorsCountryAndTheUnFlagForAnUnknownOne() throws Exception {
        // Each row is phone, nickname and country code. The last row is the one expected to fall
        // back to the un flag.
        String[][] authors = {{"27820000002", "Bob", "az"}, {"27820000003", "Carol", "nu"}, {"27820000004", "Dave", "xk"}};
        for (String[] author : authors) {
            Device device = user(author[0], author[1], "male");
            device.call("profile/update-location", "country", author[2]);
            device.call("send/shoutout", "text", author[1] + " here");
        }
        loginApp(user("27820000001", "Alice", "female"));
        openFeed(3);
        List<String> flags = new ArrayList<>();
        for (View card : cards()) {
            // getCreatedFromResId gives the resource the flag drawable came from; its entry name
            // is paired with the card's first text line, the author's nickname.
            int flag = shadowOf(((ImageView) card.findViewById(R.id.flagHolder)).getDrawable()).getCreatedFromResId();
            flags.add(texts(card).split("\n")[0] + " " + app.getResources().getResourceEntryName(flag));
        }
        // Newest first, so the last author created comes first.
        assertEquals("[Dave un, Carol nu, Bob az]", flags.toString());
    }

    @Test
    public void bannerAdvertShowsItsImage() throws Exception {
        // The banner image URL points at the server's own /pimp/love endpoint on its current port,
        // so the image is served locally.
        server.addAdvert("banner", "http://127.0.0.1/ad", "http://127.0.0.1:" + server.getPort() + "/pimp/love?text=Sale", null);
        loginApp(user("27820000001", "Alice", "female"));
        openFeed(1);
        // Child 1 of the advert card is the link TextView whose text carries the banner as an
        // ImageSpan.
        final TextView link = (TextView) ((ViewGroup) cards().get(0)).getChildAt(1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only once the span on the first character holds a BitmapDrawable
                // 480 px wide.
                Drawable banner = ((Spanned) link.getText()).getSpans(0, 1, ImageSpan.class)[0].getDrawable();
                return banner instanceof BitmapDrawable && ((BitmapDrawable) banner).getBitmap().getWidth() == 480;
            }
        });
    }

    @Test
    public void emptyFeedOffersShoutoutOrCountryFilterChange() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        // Nothing is seeded, so no card arrives; an empty feed shows a dialog instead.
        openFeed(0);
        awaitDialog();
        assertEquals("No new messages. Why not send a shoutout?", shadowOf(getLatestAlertDialog()).getMessage());
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the send tab (showTab 2). The default of 1 makes a missing
        // extra fail the check.
        assertEquals(2, nextStarted().getIntExtra("showTab", 1));

        Device carol = user("27820000003", "Carol", "female");
        carol.call("profile/update-location", "country", "gb");
        carol.call("send/shoutout", "text", "Hello from London");
        // Turns the country filter on at the server and stores the returned value in the app. The
        // shoutout sent from gb then no longer matches, so the feed is empty again and the dialog
        // wording names the user's country.
        app.setCountryFilterSetttings(app.getApiCallService().settingsToggleCountryFilter().getCountryFilter());
        openFeed(0);
        awaitDialog();
        assertEquals("No new messages from your country. Show messages from every country?",
                shadowOf(getLatestAlertDialog()).getMessage());
        // Accepting turns the filter off both on the server and in the app's stored setting (the
        // string "false"), and the feed reloads with the shoutout.
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCards(1);
        assertTrue(texts(cards().get(0)).contains("Hello from London"));
        assertFalse(server.user("27820000001").countryFilter);
        assertEquals("false", app.getCountryFilterSettings());
    }

    @Test
    public void dismissingTheLastCardWithTheCountryFilterOnOffersToChangeIt() throws Exception {
        user("27820000002", "Bob", "male").call("send/shoutout", "text", "Bob here");
        loginApp(user("27820000001", "Alice", "female"));
        app.setCountryFilterSetttings(app.getApiCallService().settingsToggleCountryFilter().getCountryFilter());
        openFeed(1);
        // Dismissing the only card empties the feed, which with the filter on must show the
        // country dialog rather than the plain one.
        cards().get(0).findViewById(R.id.crossId).performClick();
        awaitDialog();
        assertEquals("No new messages from your country. Show messages from every country?",
                shadowOf(getLatestAlertDialog()).getMessage());
    }

    private void openTab(Intent intent) {
        // Replaces activity, so later helpers act on this launch.
        activity = launch(MainFragmentActivity.class, intent);
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.sendShoutoutText)).setText(text);
    }

    /**
     * Waits until the grid has an adapter with exactly count items, then returns it.
     */
    private GridView awaitGrid(int id, final int count) throws Exception {
        final GridView grid = (GridView) activity.findViewById(id);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
        return grid;
    }

    private static String png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zero, so this encodes a 40x40 black PNG as Base64 for the
        // picture upload parameter.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The shoutouts in another user's feed, as the server sends them. */
    private static JsonArray shoutoutsSeenBy(Device user) throws Exception {
        // Reads the shoutout_items array of that user's feed response.
        return user.call("carousel/feed-items", "count", "7").getAsJsonArray("shoutout_items");
    }

    @Test
    public void sendShoutoutWithoutAndWithAnApprovedPicture() throws Exception {
        Device alice = user("27820000001", "Alice", "female"), bob = user("27820000002", "Bob", "male");
        // Takes the code of the first uploaded item; approving it is what puts it in the send
        // tab's gallery, hence the grid wait for exactly one item.
        String picture = alice.call("media/upload-media", "picture", png()).getAsJsonArray("items").get(0)
                .getAsJsonObject().get("code").getAsString();
        server.approvePicture(picture);
        loginApp(alice);
        openTab(new Intent().putExtra("showTab", 2));
        GridView gallery = awaitGrid(R.id.shoutoutGallery, 1);

        type("Plain hello");
        activity.findViewById(R.id.button_send).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.shoutouts().size() == 1;
            }
        });
        // The first send has no picture selected, so no attachment is stored.
        assertNull(server.shoutouts().get(0).attachment);
        awaitToast("Shoutout sent");
        // After a send the app opens the feed tab; the default 0 makes a missing extra fail.
        assertEquals(1, nextStarted().getIntExtra("showTab", 0));

        // Selects gallery item 0 so the next send carries the approved picture's code.
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        type("Hello with my picture");
        activity.findViewById(R.id.button_send).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.shoutouts().size() == 2;
            }
        });
        assertEquals(picture, server.shoutouts().get(1).attachment);

        JsonArray seen = shoutoutsSeenBy(bob);
        // The recipient sees both shoutouts, newest first, so the one with the picture is at index
        // 0.
        assertEquals(2, seen.size());
        JsonObject withPicture = seen.get(0).getAsJsonObject();
        assertEquals("Hello with my picture", withPicture.get("message_text").getAsString());
        assertTrue(withPicture.get("have_attachment").getAsBoolean());
        assertEquals("Plain hello", seen.get(1).getAsJsonObject().get("message_text").getAsString());
    }

    @Test
    public void pimpedShoutoutSendsTheChosenTemplate() throws Exception {
        Device alice = user("27820000001", "Alice", "female"), bob = user("27820000002", "Bob", "male");
        loginApp(alice);
        openTab(new Intent().putExtra("showTab", 2));
        type("Party tonight");
        activity.findViewById(R.id.button_pimp).performClick();
        // The pimp button on the send tab starts tab 8. Relaunching with that same intent carries
        // the typed text, which ends up in the template URL checked below.
        Intent pimp = nextStarted();
        assertEquals(8, pimp.getIntExtra("showTab", 0));

        openTab(pimp);
        // Three templates are expected, and index 1 is chosen.
        GridView templates = awaitGrid(R.id.pimpPreviews, 3);
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        activity.findViewById(R.id.button_pimp).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.shoutouts().size() == 1;
            }
        });
        Shoutout sent = server.shoutouts().get(0);
        // The sent text is an HTML line break followed by an img tag whose src is the server's
        // /pimp/love URL. The typed text appears form-encoded in it, with the space becoming +.
        assertTrue(sent.text, sent.text.matches("<br /><img src=\"http://[^\"]*/pimp/love\\?text=Party\\+tonight\" />"));
        awaitToast("Shoutout sent");
        assertEquals(sent.text, shoutoutsSeenBy(bob).get(0).getAsJsonObject().get("message_text").getAsString());
    }

    @Test
    public void emptyOrTooLongShoutoutIsRefused() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        openTab(new Intent().putExtra("showTab", 2));
        // Each row is text, button and expected toast. Whitespace-only or empty input is refused,
        // and so are 300 characters on send and only 100 on the template button.
        String[][] cases = {{"   ", "button_send", "Please type something first"},
                {new String(new char[300]).replace('\0', 'a'), "button_send", "Your message is too long"},
                {"", "button_pimp", "Please type something first"},
                {new String(new char[100]).replace('\0', 'a'), "button_pimp", "Your message is too long"}};
        for (String[] refused : cases) {
            type(refused[0]);
            activity.findViewById(refused[1].equals("button_send") ? R.id.button_send : R.id.button_pimp).performClick();
            // Runs queued main-thread work so the toast exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the button and the text length, which identifies the failing row.
            assertEquals(refused[1] + " " + refused[0].length(), refused[2], getTextOfLatestToast());
        }
        // No refused case reached the server or started another screen.
        assertTrue(server.shoutouts().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(getTextOfLatestToast());
            }
        });
    }

    private void awaitDialog() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Null until any dialog has been created, so the null check keeps the poll from
                // throwing.
                AlertDialog dialog = getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
    }
}
