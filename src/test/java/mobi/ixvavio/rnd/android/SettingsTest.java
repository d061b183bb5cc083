/*
 * Covers the settings screen, which each test reaches the way a user does: through the Settings
 * row of menu tab 5, via openSettings. The tests flip a toggle or press a button there, then check
 * three things: the value the app stores, the server's user record and the toast shown. feed()
 * relaunches the feed tab and returns its texts once loading ends; the country filter and restart
 * tests use it to see what the feed brings. Other tests stop the server or send a push broadcast
 * to cover a failed call and the notification switch.
 */
package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.aws.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28-J31: the settings screen, opened from the menu tab. */
public class SettingsTest extends AppTestBase {

    /** Tab 5, then its Settings row, as the user goes there. */
    private ShowSettingsActivity openSettings() {
        // The click only records an activity start; nextStarted() fetches that intent and its
        // target is checked before the settings screen is launched from it.
        launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5)).findViewById(R.id.settingsText).performClick();
        Intent intent = nextStarted();
        assertEquals(ShowSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return launch(ShowSettingsActivity.class, intent);
    }

    /**
     * Plain cast lookup; the id must belong to a ToggleButton in the settings layout.
     */
    private static ToggleButton toggle(ShowSettingsActivity settings, int id) {
        return (ToggleButton) settings.findViewById(id);
    }

    /** The feed tab, as every screen opens it, once it has loaded; the texts it shows. */
    private String feed() throws Exception {
        final MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 1));
        // The feed counts as loaded once viewLoading is no longer visible; only then are its texts
        // read.
        await(() -> main.findViewById(R.id.viewLoading).getVisibility() != View.VISIBLE);
        return texts(main.getWindow().getDecorView());
    }

    @Test
    public void safeChatToggleFlipsTheServerSettingAndTheScreenShowsIt() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        // Changes the safe chat setting on the server before the app logs in, so the screen must
        // fetch it rather than show a cached value.
        alice.call("settings/toggle-safe-chat");
        loginApp(alice);
        // nothing cached yet: get-settings is fetched and the toggle shows the filter off
        final ToggleButton safeChat = toggle(openSettings(), R.id.safeChatTogglebutton);
        // Stored "true" shows as an unchecked toggle; after the click the stored value is "false",
        // the server's chatFilterOff is false and the toggle is checked.
        await(() -> !safeChat.isChecked());
        assertEquals("true", app.getSafeChatSettings());

        safeChat.performClick();
        // The change is asynchronous, so the test waits for the stored value before checking the
        // server and the toast.
        await(() -> "false".equals(app.getSafeChatSettings()));
        assertFalse(server.user(alice.phone).chatFilterOff);
        assertEquals("Safe chat setting changed", ShadowToast.getTextOfLatestToast());
        assertTrue(safeChat.isChecked());
        // opened again, the screen shows the stored state
        assertTrue(toggle(openSettings(), R.id.safeChatTogglebutton).isChecked());
    }

    @Test
    public void countryFilterFlipsOnTheServerAndChangesWhatTheFeedBrings() throws Exception {
        // Zoe keeps her default location while Bob is moved to country "gb", so Alice's feed with
        // the filter on shows Zoe's shoutout but not Bob's.
        user("27820000002", "Zoe", "female").call("send/shoutout", "text", "Howzit from Durban");
        Device bob = user("447700900001", "Bob", "male");
        bob.call("profile/update-location", "country", "gb");
        bob.call("send/shoutout", "text", "Hello from London");
        Device alice = user("27820000001", "Alice", "female");
        loginApp(alice);

        ShowSettingsActivity settings = openSettings();
        // the loading dialog closes as the loaded settings reach the toggles
        await(() -> "false".equals(app.getCountryFilterSettings()) && !ShadowDialog.getLatestDialog().isShowing());
        // The filter starts off, stored as "false".
        assertFalse(toggle(settings, R.id.countryFilterToggle).isChecked());
        toggle(settings, R.id.countryFilterToggle).performClick();
        // The click is confirmed by the stored value first, then by the server's countryFilter
        // flag and the toast.
        await(() -> "true".equals(app.getCountryFilterSettings()));
        assertTrue(server.user(alice.phone).countryFilter);
        assertEquals("Country filter changed", ShadowToast.getTextOfLatestToast());
        assertTrue(toggle(settings, R.id.countryFilterToggle).isChecked());

        String shown = feed();
        assertTrue(shown, shown.contains("Howzit from Durban"));
        assertFalse(shown, shown.contains("Hello from London"));

        // A new settings screen shows the stored "true" as checked; clicking it turns the filter
        // off again and Bob's shoutout comes back.
        settings = openSettings();
        assertTrue(toggle(settings, R.id.countryFilterToggle).isChecked());
        toggle(settings, R.id.countryFilterToggle).performClick();
        await(() -> "false".equals(app.getCountryFilterSettings()));
        assertFalse(server.user(alice.phone).countryFilter);
        shown = feed();
        assertTrue(shown, shown.contains("Hello from London"));
    }

    @Test
    public void restartShoutoutsBringsBackShoutoutsAlreadySeen() throws Exception {
        user("27820000002", "Zoe", "female").call("send/shoutout", "text", "Howzit from Durban");
        loginApp(user("27820000001", "Alice", "female"));
        // The first feed shows Zoe's shoutout and the second does not, so a shoutout already seen
        // is not brought again.
        assertTrue(feed().contains("Howzit from Durban"));
        assertFalse(feed().contains("Howzit from Durban"));

        ShowSettingsActivity settings = openSettings();
        settings.findViewById(R.id.buttonRestartShoutout).performClick();
        // The restart is asynchronous; its toast marks completion, after which the feed shows the
        // seen shoutout again.
        await(() -> "Shoutouts restarted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feed().contains("Howzit from Durban"));
    }

    @Test
    public void notificationsOffKeepsAPushFromReachingTheNotificationServiceAndOnLetsItThrough() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ToggleButton notifications = toggle(openSettings(), R.id.notificationToggle);
        // Notifications start enabled.
        assertTrue(notifications.isChecked());
        // A C2DM receive broadcast limited to the app's package, carrying a chat push for
        // conversation c9 from Bob.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("push_type", "chat").putExtra("conversation_id", "c9").putExtra("nickname", "Bob");

        notifications.performClick();
        assertFalse(app.getNotificationSetting());
        app.sendOrderedBroadcast(push, null);
        // Idling the main looper runs the receivers of the ordered broadcast before the test
        // checks for a started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        notifications.performClick();
        assertTrue(app.getNotificationSetting());
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With notifications on, the receiver starts NotificationService and passes the nickname
        // extra on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("Bob", started.getStringExtra("nickname"));
    }

    @Test
    public void aSettingsCallThatFailsShowsTheErrorAndKeepsTheStoredSetting() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ShowSettingsActivity settings = openSettings();
        // The setting is first loaded from the server as "false".
        await(() -> "false".equals(app.getSafeChatSettings()));
        // With the server stopped, the toggle's call must fail.
        server.stop();
        toggle(settings, R.id.safeChatTogglebutton).performClick();
        // the loading dialogs are alert dialogs too: wait for the error's own
        await(() -> "No internet connection.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failed call leaves the stored value at "false".
        assertEquals("false", app.getSafeChatSettings());
    }
}
