/*
 * Drives the account flows through the real activities against the per-test ApiServer from
 * AppTestBase. Each test launches a screen, fills fields with type(), and clicks. It then waits
 * with the await-based helpers, because work runs on background tasks and results reach the UI
 * through the main looper. Results are checked in three places: the next started Intent, the
 * server's Model state, and the app's credentials and "InternalAppSettings" preferences. The
 * dialog helpers all record the latest AlertDialog before an action and then wait for a different,
 * showing, non-progress one, so a dialog left over from an earlier step is never mistaken for the
 * new one.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apiserver.Model;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.api.ApiResponse;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.utils.asynctasks.UpdateProfileStartChattingTask;
import rnd.utilitylibrary.DialogUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from their screens: register, log in, password by e-mail, log out, profile, nickname, password. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        // clickOnStart waits for MainActivity's initialisation before tapping, so the button acts
        // on a ready app.
        clickOnStart(R.id.mainRegisterBtn);
        // nextStarted consumes the intent MainActivity fired, and launching with it keeps its
        // extras.
        ShowRegisterActivity register = launch(ShowRegisterActivity.class, nextStarted());
        fillRegisterForm(register, "0821234567", "bob+chat@example.com", "Bobby", "pass1");
        ((Spinner) register.findViewById(R.id.registerCountrySP)).setSelection(CountryListEnum.GB.ordinal());
        register.findViewById(R.id.registerOkBtn).performClick();

        // Registration runs in the background, so the next activity is waited for, not read at
        // once.
        Intent next = awaitStarted();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("profileType"));
        Model.User bob = server.user("0821234567");
        assertEquals("Bobby", bob.nickname);
        assertEquals("bob+chat@example.com", bob.email);
        assertEquals("gb", bob.country);
        // The server session behind the app's session id carries the new username, which shows
        // registration also logged the app in.
        assertEquals(bob.username, server.session(app.getApiCallService().getSessionId()).username);
        assertEquals("0821234567", app.getCredentials().getUsername());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void registerShowsTheServersFieldErrorsAndRefusesEmptyOrMismatchedInput() throws Exception {
        // Alice is registered first so that the nickname "alice" typed later is refused as taken
        // and brings suggestions.
        user("27820000001", "Alice", "female");
        ShowRegisterActivity register = launch(ShowRegisterActivity.class, new Intent());
        View ok = register.findViewById(R.id.registerOkBtn);
        fillRegisterForm(register, "0821234567", "bob@example.com", "", "pass1");
        // The nickname is left empty here, which the screen refuses before any server call.
        assertEquals("Please fill in all fields", message(clickForDialog(ok)));

        type(register, R.id.idRegNick, "alice");
        // Typing into the confirm field fires its watcher, which shows the mismatch text and
        // disables OK; isShown turns a hidden message into "" so that the assertion catches it.
        type(register, R.id.idConfirmPassword, "pass2");
        TextView mismatch = (TextView) register.findViewById(R.id.idPasswordError);
        assertEquals("The passwords do not match", mismatch.isShown() ? mismatch.getText().toString() : "");
        assertFalse(ok.isEnabled());
        type(register, R.id.idConfirmPassword, "pass1");
        type(register, R.id.idRegPassword, "pass9"); // the watcher is on the confirm field only
        // Changing only the first field leaves OK enabled, so the mismatch is caught on submit
        // instead.
        assertEquals("The passwords do not match", message(clickForDialog(ok)));
        type(register, R.id.idRegPassword, "pass1");

        // With matching passwords the taken nickname reaches the server, and the answer is a
        // dialog of suggestions, the first being "alice1".
        AlertDialog suggestions = clickForDialog(ok);
        Spinner names = (Spinner) suggestions.findViewById(R.id.nicknameSuggestions);
        assertEquals("alice1", names.getItemAtPosition(0));
        names.setSelection(1);
        // Choosing the second suggestion fills the dialog's nickname field through the looper,
        // hence the wait; pressing OK copies it back into the form.
        await(() -> "alice2".equals(text(suggestions.findViewById(R.id.idNickname))));
        press(suggestions);
        assertEquals("alice2", text(register.findViewById(R.id.idRegNick)));

        type(register, R.id.idRegPhone, "082 123 456x");
        assertEquals("That phone number is not valid.", message(clickForDialog(ok)));
        type(register, R.id.idRegPhone, "0821234567");
        type(register, R.id.idRegisterEmail, "bob@example");
        assertEquals("That email address is not valid.", message(clickForDialog(ok)));
        // Only Alice exists, so none of the refused attempts created an account.
        assertEquals(1, server.users().size());
    }

    @Test
    public void loginStoresCredentialsFetchesTheProfileAndSyncsTheSubscription() throws Exception {
        Device carol = user("27820000003", "Carol", "female");
        clickOnStart(R.id.mainLoginBtn);
        // The login intent comes from MainActivity's login button.
        DoLoginActivity login = launch(DoLoginActivity.class, nextStarted());
        Spinner country = (Spinner) login.findViewById(R.id.profileCountrySP);
        // The country adapter is set once the country list has loaded; before that a selection
        // would be lost.
        await(() -> country.getAdapter() != null);
        assertEquals(CountryListEnum.UN.ordinal(), country.getSelectedItemPosition()); // detected on a new install
        type(login, R.id.idLoginPhone, carol.phone);
        type(login, R.id.idLoginPassword, carol.password);
        country.setSelection(CountryListEnum.ZA.ordinal());
        login.findViewById(R.id.loginOkBtn).performClick();

        Intent next = awaitStarted();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        // After a normal login the app opens MainFragmentActivity on tab 2.
        assertEquals(2, next.getIntExtra("showTab", 0));
        assertEquals(carol.phone, server.session(app.getApiCallService().getSessionId()).username);
        assertEquals(carol.password, prefs().getString("password", null));
        // The stored payload must equal the server's payload for that user.
        assertEquals(server.user(carol.phone).payload, app.getCredentials().getPayload());
        ProfileDetails profile = app.getSavedProfileDetails();
        assertEquals("female 1990-01-01 za", profile.getGender() + " " + profile.getDateOfBirth() + " " + profile.getCountry());
        assertEquals(2, prefs().getInt("subscriptionStatus", 0)); // "Never": unpaid
    }

    @Test
    public void loginWithAWrongPasswordStoresNothingAndAnIncompleteRegistrationLeadsToRegister() throws Exception {
        Device carol = user("27820000003", "Carol", "female");
        // The number is only known to the server as an SMS number without an account, the
        // incomplete registration this test reaches later.
        server.addSmsNumber("27820000009");
        DoLoginActivity login = launch(DoLoginActivity.class, new Intent());
        await(() -> ((Spinner) login.findViewById(R.id.profileCountrySP)).getAdapter() != null);
        View ok = login.findViewById(R.id.loginOkBtn);
        type(login, R.id.idLoginPhone, carol.phone);
        type(login, R.id.idLoginPassword, "wrong");
        // A refused login shows the E_INVALID_LOGIN string and then leaves no stored username, no
        // logged-in flag and no user on the server session.
        assertEquals(app.getString(R.string.E_INVALID_LOGIN), message(clickForDialog(ok)));
        assertNull(app.getCredentials().getUsername());
        assertFalse(app.isLoggedIn());
        assertNull(server.session(app.getApiCallService().getSessionId()).username);

        // The password field still holds "wrong"; only the phone number changes.
        type(login, R.id.idLoginPhone, "27820000009");
        AlertDialog incomplete = clickForDialog(ok);
        assertEquals("Please complete your registration.", message(incomplete));
        press(incomplete);
        Intent next = nextStarted();
        assertEquals(ShowRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The register screen receives the phone number in the "username" extra.
        assertEquals("27820000009", next.getStringExtra("username"));
    }

    @Test
    public void loginScreenOfAUserWhoseCountryIsNotInTheListSelectsUnknownAndLogsIn() throws Exception {
        Device dan = user("27820000004", "Dan", "male");
        dan.call("profile/update-location", "country", "re"); // Réunion: not among the app's countries
        app.getApiCallService().sessionLogin(dan.phone, dan.password, dan.country, null); // detected from his profile
        DoLoginActivity login = launch(DoLoginActivity.class, new Intent());
        Spinner country = (Spinner) login.findViewById(R.id.profileCountrySP);
        await(() -> country.getAdapter() != null);
        // A country outside CountryListEnum falls back to UN and does not block the login below.
        assertEquals(CountryListEnum.UN.ordinal(), country.getSelectedItemPosition());
        type(login, R.id.idLoginPhone, dan.phone);
        type(login, R.id.idLoginPassword, dan.password);
        login.findViewById(R.id.loginOkBtn).performClick();
        assertEquals(MainFragmentActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void anErrorWithTextBeforeItsCodeShowsTheCodesMessage() throws Exception {
        // The message is looked up by the code after the "Error: " prefix, both directly and
        // through showErrorDialog.
        assertEquals(app.getString(R.string.E_INVALID_LOGIN), app.getErrorMessage("Error: E_INVALID_LOGIN"));
        DialogUtility.showErrorDialog("Error: E_INVALID_LOGIN", launch(DoLoginActivity.class, new Intent()));
        assertEquals(app.getString(R.string.E_INVALID_LOGIN), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void passwordByEmailWorksWithoutLogin() throws Exception {
        user("27820000004", "Dan", "male");
        DoLoginActivity login = launch(DoLoginActivity.class, new Intent());
        login.findViewById(R.id.loginLostPassword).performClick();
        EmailPasswordActivity emailPassword = launch(EmailPasswordActivity.class, nextStarted());
        EditText email = (EditText) emailPassword.findViewById(R.id.emailPasswordETId);
        email.setText("dan@example.com");
        // The IME send action submits the form without a button tap.
        email.onEditorAction(EditorInfo.IME_ACTION_SEND);

        assertEquals(DoLoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("Your password has been sent to your email address", ShadowToast.getTextOfLatestToast());
        // The server records a password e-mail for Dan's account, found by the address given.
        assertEquals("27820000004", server.passwordEmails().get(0).username);
    }

    @Test
    public void logoutEndsTheSessionAndClearsCredentialsAndSubscription() throws Exception {
        loginApp(user("27820000005", "Erin", "female"));
        String session = app.getApiCallService().getSessionId();
        // Tab 5 of MainFragmentActivity holds the logout button and the profile entry.
        MainFragmentActivity menu = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5));
        AlertDialog check = clickForDialog(menu.findViewById(R.id.logoutButtonId));
        assertEquals("Log out?", message(check));
        press(check);

        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The server forgets the old session entirely.
        assertNull(server.session(session));
        assertFalse(app.isLoggedIn());
        assertNull(app.getCredentials().getUsername());
        assertNull(prefs().getString("sessionId", null));
        // The -1 default makes a missing key fail; logout writes 0, where a login of an unpaid
        // user stores 2.
        assertEquals(0, prefs().getInt("subscriptionStatus", -1));
    }

    @Test
    public void ownProfileIsSavedOnTheServerAndLocally() throws Exception {
        Device erin = user("27820000005", "Erin", "female");
        loginApp(erin);
        ProfileActivity profile = openOwnProfile();
        Spinner city = (Spinner) profile.findViewById(R.id.citySP);
        Spinner race = (Spinner) profile.findViewById(R.id.raceSP);
        awaitTasks(); // the race and city lists of the country, fetched when it is selected
        ((Spinner) profile.findViewById(R.id.genderSP)).setSelection(0);
        ((Spinner) profile.findViewById(R.id.seekingGenderSP)).setSelection(1);
        // Index 2 of the race and city lists must give "indian" and "durban", as the assertions
        // below expect.
        race.setSelection(2);
        city.setSelection(2);
        // DatePicker months start at 0, so 1985, 5, 15 is stored as 1985-06-15.
        pickDateOfBirth(profile, R.id.changeDOBId, 1985, 5, 15);
        // Menu.FIRST is the profile screen's save item.
        shadowOf(profile).clickMenuItem(Menu.FIRST);

        Model.User saved = server.user(erin.phone);
        // Saving runs in the background, so the wait covers both the location and gender fields
        // before the others are read.
        await(() -> "durban".equals(saved.location) && "male".equals(saved.gender));
        assertEquals("male 1985-06-15 indian za", saved.seekingGender + " " + saved.dateOfBirth + " " + saved.race + " " + saved.country);
        await(() -> "Profile saved".equals(ShadowToast.getTextOfLatestToast()));
        ProfileDetails local = app.getSavedProfileDetails();
        assertEquals("male male 1985-06-15 indian za durban", local.getGender() + " " + local.getSeekingGender() + " "
                + local.getDateOfBirth() + " " + local.getRace() + " " + local.getCountry() + " " + local.getLocation());
        // Saving one's own profile leaves the screen open.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void startChattingProfileNeedsADateOfBirthIsKeptOnTheSessionAndLeadsToOthersShoutouts() throws Exception {
        // Two other users shout first so that the guest's feed has entries to show.
        user("27820000001", "Alice", "female").call("send/shoutout", "text", "Alice says hi");
        user("27820000002", "Bob", "male").call("send/shoutout", "text", "Bob says hi");
        clickOnStart(R.id.mainStartChattingBtn);
        Intent start = nextStarted();
        assertEquals("0", start.getStringExtra("profileType"));
        ProfileActivity profile = launch(ProfileActivity.class, start);
        // A start-chatting profile shows none of the own-profile controls.
        assertEquals("[false, false, false, false]", ownProfileControlsShown(profile));
        ((Spinner) profile.findViewById(R.id.genderSP)).setSelection(1);
        ((Spinner) profile.findViewById(R.id.countrySP)).setSelection(CountryListEnum.ZA.ordinal());
        // Selecting the country fetches its lists in a task that must finish before saving.
        awaitTasks();
        shadowOf(profile).clickMenuItem(Menu.FIRST);
        // Saving without a date of birth stops at this dialog and starts nothing.
        assertEquals("Please enter your date of birth.", message(ShadowAlertDialog.getLatestAlertDialog()));

        // Month 0 is January, so 1995, 0, 2 becomes 1995-01-02.
        pickDateOfBirth(profile, R.id.changeDOBIdButton, 1995, 0, 2);
        shadowOf(profile).clickMenuItem(Menu.FIRST);
        Intent next = awaitStarted();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("showTab", 0));
        // Without an account, the profile is kept on the session's guest record rather than on a
        // user.
        Model.User guest = server.session(app.getApiCallService().getSessionId()).guest;
        assertEquals("female 1995-01-02 za johannesburg", guest.gender + " " + guest.dateOfBirth + " " + guest.country + " " + guest.location);
        assertTrue(app.getSavedProfileDetails().isProfileSet());

        MainFragmentActivity feed = launch(MainFragmentActivity.class, next);
        awaitText(feed, "Alice says hi");
        awaitText(feed, "Bob says hi");
        // Opening a shout and sending a reply needs an account, so the guest gets "Please log
        // in.".
        feed.findViewById(R.id.shoutoutHolder).performClick();
        type(feed, R.id.send_shoutout_reply, "Hi");
        feed.findViewById(R.id.send).performClick();
        assertEquals("Please log in.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void startChattingTaskShowsTheServersErrorForAFutureDateOfBirth() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        await(() -> MainActivity.appInitialised);
        // The dialog showing now is kept so that awaitDialog waits for a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A date of birth in the future is sent straight to the server, which refuses it.
        new UpdateProfileStartChattingTask<ApiResponse>(main, new ProfileDetails("female", "any", "2999-01-02", null, "za", null)).execute();
        assertEquals("The request was not valid.", message(awaitDialog(before)));
        // The refused request starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nicknameChangeOffersSuggestionsForATakenOneAndSavesThePick() throws Exception {
        user("27820000007", "Gina", "female");
        Device frank = user("27820000006", "Frank", "male");
        loginApp(frank);
        ProfileActivity profile = openOwnProfile();
        EditText nickname = (EditText) profile.findViewById(R.id.editNick);
        // The field is filled from the profile asynchronously; setting it earlier could be
        // overwritten.
        await(() -> "Frank".equals(text(nickname)));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        nickname.setText("Gina");
        nickname.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // "Gina" is Gina's nickname already, so the server answers with suggestions.
        AlertDialog suggestions = awaitDialog(before);
        TextView picked = (TextView) suggestions.findViewById(R.id.idNickname);
        // The suggestion shows as the field's hint; pressing OK takes that hint as the new
        // nickname.
        await(() -> "Gina1".equals(String.valueOf(picked.getHint())));
        press(suggestions);

        assertEquals("Gina1", text(nickname));
        await(() -> "Gina1".equals(server.user(frank.phone).nickname));
    }

    @Test
    public void passwordChangeIsSavedOnTheServerAndBlankOrWrongOldPasswordsAreRefused() throws Exception {
        Device gina = user("27820000007", "Gina", "female");
        loginApp(gina);
        ProfileActivity profile = openOwnProfile();
        View button = profile.findViewById(R.id.profilePassword);
        // The button gets its listener only after the profile has loaded.
        await(() -> button.hasOnClickListeners());
        button.performClick();
        // The change-password form is a DialogFragment, found by its tag once the fragment
        // transaction has run.
        await(() -> profile.getSupportFragmentManager().findFragmentByTag("fragment_change_password") != null);
        View dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("fragment_change_password")).getView();
        View ok = dialog.findViewById(R.id.passwordOkBtn);
        type(dialog, R.id.idPasswordOld, gina.password);
        ok.performClick();
        // With the new password empty, the form refuses with a toast and makes no server call.
        assertEquals("Please fill in both fields", ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.idPasswordOld, "wrong1");
        type(dialog, R.id.idPasswordNew, "newpass2");
        // A wrong old password brings an error dialog and leaves the server's password unchanged.
        clickForDialog(ok);
        assertEquals(gina.password, server.user(gina.phone).password);

        type(dialog, R.id.idPasswordOld, gina.password);
        type(dialog, R.id.idPasswordNew, "newpass2");
        ok.performClick();
        // A successful change reopens the own profile, type "2".
        Intent next = awaitStarted();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("profileType"));
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass2", server.user(gina.phone).password);
        // The stored password is removed after the change.
        assertNull(prefs().getString("password", null));
    }

    /** Runs the launcher until it is ready, then taps one of its buttons. */
    private void clickOnStart(int button) throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        await(() -> MainActivity.appInitialised);
        main.findViewById(button).performClick();
    }

    /** The menu's "My profile" for a logged-in user: ProfileActivity of type "2". */
    private ProfileActivity openOwnProfile() {
        // Tab 5 holds the profile entry, which must start ProfileActivity of type "2".
        MainFragmentActivity menu = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5));
        menu.findViewById(R.id.profileText).performClick();
        Intent intent = nextStarted();
        assertEquals("2", intent.getStringExtra("profileType"));
        ProfileActivity profile = launch(ProfileActivity.class, intent);
        assertEquals("[true, true, true, true]", ownProfileControlsShown(profile));
        return profile;
    }

    /** Whether the picture, its "tap to change" text, the nickname field and "Change password" are shown. */
    private static String ownProfileControlsShown(Activity profile) {
        List<Boolean> shown = new ArrayList<>();
        // The ids are read in this order, so the string lists picture, its text, nickname and
        // password in that order.
        for (int id : new int[]{R.id.profilePicManager, R.id.profilePicText, R.id.editNick, R.id.profilePassword}) {
            shown.add(profile.findViewById(id).isShown());
        }
        return shown.toString();
    }

    private static void fillRegisterForm(Activity register, String phone, String email, String nickname, String password)
            throws Exception {
        // The form is wired only after the screen's setup work, so typing waits for the OK
        // listener.
        await(() -> register.findViewById(R.id.registerOkBtn).hasOnClickListeners());
        type(register, R.id.idRegPhone, phone);
        type(register, R.id.idRegisterEmail, email);
        type(register, R.id.idRegNick, nickname);
        type(register, R.id.idRegPassword, password);
        type(register, R.id.idConfirmPassword, password);
    }

    private static void pickDateOfBirth(Activity profile, int field, int year, int month, int day) throws Exception {
        // The date field opens a dialog holding the DatePicker.
        AlertDialog picker = clickForDialog(profile.findViewById(field));
        ((DatePicker) picker.findViewById(R.id.profileDOBDP)).updateDate(year, month, day);
        press(picker);
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Clicks the view and waits for the alert dialog that this brings up. */
    private static AlertDialog clickForDialog(View view) throws Exception {
        // The latest dialog before the click is recorded, so a dialog that was already open does
        // not satisfy the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        return awaitDialog(before);
    }

    private static AlertDialog awaitDialog(AlertDialog before) throws Exception {
        // ProgressDialog extends AlertDialog, so a loading spinner shown during the request must
        // be excluded, or it would be returned instead of the answer.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent awaitStarted() throws Exception {
        // peek leaves the intent in place; nextStarted then consumes it, so the next call sees the
        // one after.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the one the app keeps its settings in.
        return app.getSharedPreferences("InternalAppSettings", 0);
    }
}
