/*
 * Drives every screen of the app through open, which launches an activity from an intent, waits
 * for an expected text in its window or its latest dialog, and records the activity's class name
 * in opened. It first opens the screens that need no user. It then builds server data with two
 * devices: shoutouts, a reply that yields a conversation, a buddy request that is accepted, and
 * two approved pictures. Next it logs Alice into the app so the tabs, chats, buddies and picture
 * grid have rows to show. The last loop asks the package manager for the app's activities and
 * fails on any that open never recorded, so a new manifest activity needs its own open call here.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.fragments.ShowHelpMenuFragment;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.subscription.SubscriptionDialogActivity;

import static org.junit.Assert.assertTrue;

/**
 * Every activity of the manifest and every fragment of android/fragments, opened as the program
 * opens them (the extras, arguments and session values their callers give them), with a user who
 * has a feed, a chat, a buddy and pictures, so that their lists show rows too: a missing layout,
 * view id or string fails the test.
 */
public class ScreensTest extends AppTestBase {

    /**
     * Base64 text sent as the picture field of media/upload-media; each upload's returned code is
     * approved on the server below, so the picture grid has cells to show.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Fully qualified class names of the activities that open reached; only open adds to it, so a
     * screen started with a bare launch call does not count towards the final manifest check.
     */
    private final Set<String> opened = new HashSet<>();

    /** What the screen and its latest dialog show. */
    private static String shown(Activity screen) {
        // ShadowDialog.reset() in open clears this, so a null here means the current screen opened
        // no dialog; texts from a dialog are appended so screens whose expected text is in a
        // dialog, like the subscription dialogs, still match.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(screen.getWindow().getDecorView()) + (dialog == null ? "" : texts(dialog.getWindow().getDecorView()));
    }

    /** Opens the screen and waits until it shows the text (once its background loads are done). */
    private Activity open(Intent intent, final String text) throws Exception {
        // Label for the failure message: short class name plus the extras Bundle, so a failure
        // inside a loop tells which showTab, staticPage or dialog value broke.
        String name = intent.getComponent().getShortClassName() + " " + intent.getExtras();
        try {
            // Without this reset, a dialog left by the previous screen would still be the latest
            // one and its text could satisfy the wait for the new screen.
            ShadowDialog.reset();
            @SuppressWarnings("unchecked")
            final Activity screen = launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            // An empty expected text, as for BaseSubInfo and subscription dialogs 3 and 5, matches
            // as soon as the screen is launched, because every string contains "".
            await(() -> shown(screen).contains(text));
            // The runtime class name is recorded because that is the form ActivityInfo.name takes
            // in the manifest check at the end.
            opened.add(screen.getClass().getName());
            return screen;
        } catch (Throwable e) {
            // Every Throwable, including a failed wait, is rethrown as an AssertionError carrying
            // the label built above and the original cause.
            throw new AssertionError(name, e);
        }
    }

    /**
     * Explicit intent on the app context, so getComponent() in open is never null.
     */
    private Intent intent(Class<?> screen) {
        return new Intent(app, screen);
    }

    @Test
    public void everyScreenOpensWithItsLayoutViewsAndStrings() throws Exception {
        // Screens opened while no user exists and nobody is logged in.
        open(intent(MainActivity.class), "Start chatting");
        open(intent(DoLoginActivity.class), "Forgot password?");
        open(intent(ShowRegisterActivity.class), "Register");
        open(intent(ShowRegisterActivity.class).putExtra("username", "27820000009"), "Register");
        open(intent(EmailPasswordActivity.class), "We will email your password to you.");

        Device alice = user("27820000001", "Alice", "female"), bob = user("27820000002", "Bob", "male");
        // Bob is marked subscribed on the server before he sends or replies.
        server.markSubscribed(bob.phone, null);
        alice.call("send/shoutout", "text", "Hi from Alice");
        bob.call("send/shoutout", "text", "Hi from Bob");
        // Takes the shoutout_id of the first item in Bob's shoutout_items feed; his reply to it is
        // what the conversation read next is taken from.
        String shoutout = bob.call("carousel/feed-items").getAsJsonArray("shoutout_items").get(0).getAsJsonObject()
                .get("shoutout_id").getAsString();
        bob.call("send/shoutout-reply", "shoutout_id", shoutout, "text", "Hello Alice");
        // The server's first conversation, read right after the reply; the buddy request and its
        // acceptance both refer to this id.
        String chat = server.conversations().get(0).id;
        bob.call("buddy-list/add-buddy", "conversation_id", chat);
        // Accepting needs the contacts_request_id the server stored on the conversation when Bob
        // asked to add the buddy.
        alice.call("buddy-list/accept-buddy", "conversation_id", chat, "contacts_request_id",
                server.conversations().get(0).requestId, "accept", "true");
        // Two pictures are uploaded and each is approved by the code the upload response returns.
        for (int i = 0; i < 2; i++) {
            JsonObject picture = alice.call("media/upload-media", "picture", PNG).getAsJsonArray("items").get(0).getAsJsonObject();
            server.approvePicture(picture.get("code").getAsString());
        }
        // The login comes after all server data exists, so the tabs opened next load it.
        loginApp(alice);

        // Indexed by showTab value; slot 0 is null and the loop starts at 1. For example, tab 3
        // must show "Hello Alice", Bob's reply as it appears in Alice's chat list.
        String[] tabs = {null, "Hi from Bob", "Pick a picture to send with your shoutout", "Hello Alice", "Tap a buddy to chat", "Log out"};
        for (int tab = 1; tab < tabs.length; tab++) {
            open(intent(MainFragmentActivity.class).putExtra("showTab", tab), tabs[tab]);
        }
        // showTab 8 also gets text and attachmentId extras; the page is expected to read "Pimp
        // your shoutout".
        open(intent(MainFragmentActivity.class).putExtra("showTab", 8).putExtra("text", "Pimp me").putExtra("attachmentId", ""), "Pimp your shoutout");
        // the help menu fragment, which no screen of the program hosts, in the tab host
        MainFragmentActivity host = launch(MainFragmentActivity.class, intent(MainFragmentActivity.class));
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ShowHelpMenuFragment()).commitNow();
        awaitText(host, "Show quick tips");
        // profileType is passed as the strings "0", "1" and "2", not as ints.
        open(intent(ProfileActivity.class).putExtra("profileType", "0"), "Johannesburg");
        open(intent(ProfileActivity.class).putExtra("profileType", "1"), "Johannesburg");
        open(intent(ProfileActivity.class).putExtra("profileType", "2"), "Johannesburg");

        open(intent(ShowSettingsActivity.class), "Restart shoutouts");
        open(intent(ShowHelpActivity.class), "Show quick tips");
        String[] pages = {"Terms and conditions", "FAQ", "Safety", "Privacy"};
        // The staticPage extra is the index into pages, so page 0 must show "Terms and
        // conditions".
        for (int page = 0; page < pages.length; page++) {
            open(intent(ShowStaticPageActivity.class).putExtra("staticPage", page), pages[page]);
        }
        open(intent(ShowFeedbackMenu.class), "Other feedback");
        open(intent(ShowHelpNewFeatureActivity.class), "Tell us about a feature you would like");
        open(intent(ShowHelpErrorActivity.class), "Report a problem");
        open(intent(ShowHelpAbuseActivity.class), "Report abuse");
        // The abuse screen opened a second time, now with a shoutoutId extra holding the
        // conversation id.
        open(intent(ShowHelpAbuseActivity.class).putExtra("shoutoutId", chat), "Report abuse");
        open(intent(ShowHelpOtherActivity.class), "Other feedback");

        open(intent(UnsubscribeActivity.class), "You are not subscribed");
        // No text is awaited: the screen only has to launch without failing.
        open(intent(BaseSubInfo.class), "");
        open(intent(ShowGoogleSubInfo.class), "Join now");
        open(intent(ShowOpBillingSubInfo.class), "Join now");
        // dialogs 3 (welcome) and 5 (unsubscribed) show a toast or nothing, and close
        String[] dialogs = {"Reply YES", "Reply YES", "Your subscription is pending", "", "We could not match", ""};
        // Dialog numbers 0 to 5 all get the same message and msisdn extras; dialogs 0 and 1 are
        // expected to show the message text itself.
        for (int dialog = 0; dialog < dialogs.length; dialog++) {
            open(intent(SubscriptionDialogActivity.class).putExtra("dialog", dialog).putExtra("message", "Reply YES")
                    .putExtra("msisdn", "31337"), dialogs[dialog]);
        }

        // the chat and the buddy, from their lists
        ListView chats = (ListView) open(intent(MainFragmentActivity.class).putExtra("showTab", 3), "Hello Alice").findViewById(R.id.listViewId);
        // Row 0 is built through the adapter and clicked; the activity start that click asks for
        // is taken with nextStarted() and opened on the next line.
        chats.getAdapter().getView(0, null, chats).performClick();
        open(nextStarted(), "Hello Alice");
        open(intent(ChatActivity.class).putExtra("conversation_id", chat), "Hello Alice");
        open(intent(CurrentChatActivity.class).putExtra("conversation_id", chat), "Hello Alice");
        ListView buddies = (ListView) open(intent(MainFragmentActivity.class).putExtra("showTab", 4), "Bob").findViewById(R.id.listViewId);
        // Unlike the chat rows, which respond to a click on the row view, the buddy list is driven
        // through performItemClick at position 0.
        buddies.performItemClick(buddies.getAdapter().getView(0, null, buddies), 0, 0);
        open(nextStarted(), "Hello Alice");
        // BuddyActivity gets no extras and still has to show the chat text.
        open(intent(BuddyActivity.class), "Hello Alice");

        // the picture grid, once loaded, and the slider from its first cell
        ListView grid = (ListView) open(intent(PictureManagerActivity.class), "Tap a picture for options").findViewById(R.id.picManagerGridView);
        ((ViewGroup) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0)).getChildAt(0).performClick();
        // The activity started from the first grid cell's first image is opened and must show "No
        // profile picture yet".
        open(nextStarted(), "No profile picture yet");

        // GET_ACTIVITIES fills activities with the manifest entries; each name must be in opened,
        // and the failure message names the first activity that is missing.
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            assertTrue(activity.name + " not opened", opened.contains(activity.name));
        }
    }
}
