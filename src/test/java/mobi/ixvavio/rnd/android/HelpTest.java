/*
 * Walks the help area that tab 5 leads to. openHelp taps the help text and launches the screen it
 * started. clickRow clicks a list row and returns the intent that click started. feedbackForm
 * chains the two through the Feedback row to one of four forms. Form tests type into fields, send,
 * wait for the thanks toast, and read back the one feedback entry the server holds by kind and
 * username. Quick tip tests change per-tip and global tip settings on app, then check whether the
 * buddies tab's empty-state tip shows.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import apiserver.Model.Entry;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.utils.ShowQuickTips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32-J37: the help menu, its pages, the feedback forms and the quick tips. */
public class HelpTest extends AppTestBase {

    /** Clicks a row of the screen's list as the user does, and returns the activity that this started. */
    private Intent clickRow(Activity screen, int listId, int position) {
        // The row's view is built from the adapter rather than taken from the list's children, and
        // position is also passed as the row id.
        ListView list = (ListView) screen.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return nextStarted();
    }

    /** Tab 5, then its Help row. */
    private ShowHelpActivity openHelp() {
        launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5)).findViewById(R.id.helpText).performClick();
        return launch(ShowHelpActivity.class, nextStarted());
    }

    /** Help, its Feedback row, then the feedback menu's entry at position. */
    private <T extends Activity> T feedbackForm(Class<T> form, int position) {
        // Row 4 of the help menu is Feedback. position picks the form: 0 new feature, 1 error, 2
        // abuse, 3 other.
        Intent intent = clickRow(launch(ShowFeedbackMenu.class, clickRow(openHelp(), R.id.helpMenulist, 4)), R.id.feedbackMenuList, position);
        // Checks that the menu routes to the expected form before launching it.
        assertEquals(form.getName(), intent.getComponent().getClassName());
        return launch(form, intent);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Sends the form and waits for the thanks; the one message the server then holds. */
    private Map<String, String> send(Activity form, String kind) throws Exception {
        // Expects exactly one stored entry, so it suits one send per test. The username is the
        // phone number the user logged in with.
        form.findViewById(R.id.button_send).performClick();
        await(() -> "Thanks for your feedback".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.feedback().size());
        Entry entry = server.feedback().get(0);
        assertEquals(kind, entry.kind);
        assertEquals("27820000001", entry.username);
        return entry.params;
    }

    @Test
    public void helpMenuOpensEachStaticPageWithItsContent() throws Exception {
        // Rows 0 to 3 each open a static page. Each pair is that page's title and a phrase its
        // HTML must contain.
        String[][] pages = {{"FAQ", "Frequently asked questions"}, {"Safety", "Never share your password"},
                {"Privacy", "We keep your phone number"}, {"Terms and conditions", "you agree to treat other users"}};
        ShowHelpActivity help = openHelp();
        for (int row = 0; row < pages.length; row++) {
            ShowStaticPageActivity page = launch(ShowStaticPageActivity.class, clickRow(help, R.id.helpMenulist, row));
            assertEquals(pages[row][0], page.getTitle().toString());
            // The page's WebView is the first child of staticPageHolder. Its HTML is read from the
            // last loadDataWithBaseURL call.
            WebView web = (WebView) ((LinearLayout) page.findViewById(R.id.staticPageHolder)).getChildAt(0);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains(pages[row][1]));
        }
        // the feedback row opens the feedback menu with the four forms
        ShowFeedbackMenu menu = launch(ShowFeedbackMenu.class, clickRow(help, R.id.helpMenulist, 4));
        Class<?>[] forms = {ShowHelpNewFeatureActivity.class, ShowHelpErrorActivity.class, ShowHelpAbuseActivity.class,
                ShowHelpOtherActivity.class};
        for (int row = 0; row < forms.length; row++) {
            assertEquals(forms[row].getName(), clickRow(menu, R.id.feedbackMenuList, row).getComponent().getClassName());
        }
    }

    @Test
    public void newFeatureSuggestionIsStoredOnTheServer() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ShowHelpNewFeatureActivity form = feedbackForm(ShowHelpNewFeatureActivity.class, 0);
        type(form, R.id.edit_new_feature, "Voice notes please");
        assertEquals("Voice notes please", send(form, "new-feature").get("message"));
        assertEquals(ShowHelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void errorReportIsStoredWithTheScreenChosen() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ShowHelpErrorActivity form = feedbackForm(ShowHelpErrorActivity.class, 1);
        ((Spinner) form.findViewById(R.id.spinner_activity)).setSelection(2);
        // Idling the main looper delivers the spinner's selection before the send. Entry 2 is then
        // stored as activity "Chats".
        shadowOf(Looper.getMainLooper()).idle();
        type(form, R.id.edit_error, "The chat list is empty");
        Map<String, String> stored = send(form, "error-feedback");
        assertEquals("The chat list is empty", stored.get("message"));
        assertEquals("Chats", stored.get("activity"));
        assertEquals(ShowHelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void abuseReportIsStoredWithItsBadWordsAndTheFormCloses() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ShowHelpAbuseActivity form = feedbackForm(ShowHelpAbuseActivity.class, 2);
        type(form, R.id.edit_abuse_messasge, "Bob keeps insulting me");
        type(form, R.id.edit_bad_words, "toad");
        Map<String, String> stored = send(form, "abuse");
        assertEquals("Bob keeps insulting me", stored.get("message"));
        assertEquals("toad", stored.get("bad_words"));
        // The abuse form finishes itself, while the other forms start the help screen.
        assertTrue(form.isFinishing());
    }

    @Test
    public void anAbuseReportStillUnansweredWhenTheFormIsLeftIsCancelledWithIt() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ActivityController<ShowHelpAbuseActivity> form = Robolectric.buildActivity(ShowHelpAbuseActivity.class).setup();
        type(form.get(), R.id.edit_abuse_messasge, "Bob keeps insulting me");
        form.get().findViewById(R.id.button_send).performClick();
        // The controller lets the test pause the form while its send is still outstanding. After
        // all tasks run, no toast has appeared and the form is not finishing, so the report's
        // result was not acted on.
        form.pause();
        awaitTasks(); // the report's task too
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(form.get().isFinishing());
    }

    @Test
    public void otherFeedbackIsStoredOnTheServer() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        ShowHelpOtherActivity form = feedbackForm(ShowHelpOtherActivity.class, 3);
        type(form, R.id.edit_other_messasge, "Lovely app");
        assertEquals("Lovely app", send(form, "other-feedback").get("message"));
        assertEquals(ShowHelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyMessageIsRefusedOnEachFormAndABlankOneByTheServer() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        Class<?>[] forms = {ShowHelpNewFeatureActivity.class, ShowHelpErrorActivity.class, ShowHelpAbuseActivity.class,
                ShowHelpOtherActivity.class};
        int[] messages = {R.id.edit_new_feature, R.id.edit_error, R.id.edit_abuse_messasge, R.id.edit_other_messasge};
        for (int i = 0; i < forms.length; i++) {
            // Each form is launched directly with an empty intent. Sending with an empty box is
            // refused on screen with a toast.
            Activity form = launch(forms[i].asSubclass(Activity.class), new Intent());
            form.findViewById(R.id.button_send).performClick();
            assertEquals(forms[i].getSimpleName(), "Please type something first", ShadowToast.getTextOfLatestToast());
            // a blank message passes the screen's check; the server refuses it and the form stays open
            type(form, messages[i], "   ");
            form.findViewById(R.id.button_send).performClick();
            // The server's refusal arrives as an alert dialog.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("The request was not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(form.isFinishing());
            // Cleared so that the next form's await waits for its own dialog.
            ShadowAlertDialog.reset();
        }
        // Across all four forms, nothing was stored and no screen was started.
        assertTrue(server.feedback().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the buddies tab of a user without buddies; whether its tip then shows. */
    private boolean buddiesTipShown() throws Exception {
        // Waits for the empty buddies text, then searches all texts in the window for the tip.
        final MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        awaitText(main, "You have no buddies yet");
        return texts(main.getWindow().getDecorView()).contains("Add buddies from your chats");
    }

    @Test
    public void aQuickTipShowsTheFirstTimeUntilItIsTappedAway() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        awaitText(main, "Add buddies from your chats");
        View tip = main.findViewById(R.id.tipTextId);
        // Tapping the tip hides both it and its arrow, and reopening the tab no longer shows it.
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tipArrow).getVisibility());
        assertFalse(buddiesTipShown());
        // only that tip is off: another screen's tip still shows
        awaitText(launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 2)), "Add pictures to send with shoutouts");
    }

    @Test
    public void helpToggleSwitchesEveryTipOnAndOff() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        // every tip tapped away one by one: the help screen shows tips as off
        for (String tip : ShowQuickTips.getTipsToShow()) {
            // Each tip from getTipsToShow is turned off one by one. The help toggle then reads
            // off.
            app.setShowTipStatus(tip, false);
        }
        ToggleButton toggle = (ToggleButton) openHelp().findViewById(R.id.toggleQuickTips);
        assertFalse(toggle.isChecked());

        // One tap turns every tip back on, and the buddies tip shows again.
        toggle.performClick();
        for (String tip : ShowQuickTips.getTipsToShow()) {
            assertTrue(tip, app.showTip(tip));
        }
        assertTrue(buddiesTipShown());

        // Reopened help reads the toggle as on. A second tap clears the global flag, which hides
        // the tip even though its own status is on.
        toggle = (ToggleButton) openHelp().findViewById(R.id.toggleQuickTips);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(app.getGlobalShowTips());
        assertFalse(buddiesTipShown());
    }
}
