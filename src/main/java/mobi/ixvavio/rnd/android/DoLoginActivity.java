/*
 * Runs the login screen: onCreate either forwards an already logged-in user to
 * MainFragmentActivity or builds the form and starts a background thread on this activity.
 * runActivity reads the device phone number and the server-detected country, then messages
 * uiHandler, which dismisses the progress dialog, fills the phone field and country spinner, and
 * attaches the login actions. userLogin reads the form into the public fields and starts a
 * DoLoginTask registered with SessionManager, so cancelTasks can cancel it with every other
 * registered task.
 */
package mobi.ixvavio.rnd.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import mobi.ixvavio.rnd.base.BaseRunnableActivity;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.ProfileGetDetectedCountryResponse;
import mobi.ixvavio.rnd.utils.CountrySpinnerAdapter;
import mobi.ixvavio.rnd.utils.asynctasks.DoLoginTask;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.AccountUtility;
import rnd.utilitylibrary.StringUtility;

public class DoLoginActivity extends BaseRunnableActivity {

    private EditText usernameET, passwordET;

    public String sessionId, username, password, countryCode, errorMessage;

    public boolean isLoggedIn;

    private String devicephonenumber;

    private ProfileGetDetectedCountryResponse countryResponse;

    /**
     * Set to true before the text watcher exists; the watcher clears it on any text change, and
     * uiHandler writes the detected number into the field only while it is still true.
     */
    private boolean updatePhonenumberField;

    private Spinner countrySP;

    TextView loggedInText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().setSessionValue("sessionStartTime",0L);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        mContext = this;
        setContentView(R.layout.layout_login_form);
        final LoginCredentials loginCredentials = appState.getCredentials();
        progressDialog = ProgressDialog.show(mContext, "", getResources()
                .getString(R.string.loading), true, true);
        // Both the logged-in flag and a stored username are needed to skip the form; otherwise the
        // form is built and any stored username is prefilled.
        if (appState.isLoggedIn() && loginCredentials.getUsername() !=null ) {

            Intent intent = new Intent(mContext, MainFragmentActivity.class);
            // NEW_TASK with CLEAR_TASK starts the main screen as the root of a fresh task, so Back
            // from it does not return to this login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {

            final FontButton lostPasswordLink = (FontButton) findViewById(R.id.loginLostPassword);

            lostPasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, EmailPasswordActivity.class);
                    startActivity(intent);
                }
            });

            // Must be set before setText below, because setText itself fires the watcher.
            updatePhonenumberField = true;
            usernameET = (EditText) findViewById(R.id.idLoginPhone);
            // Once the user types, the detected phone number must not overwrite the field
            usernameET.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePhonenumberField = false;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            });
            passwordET = (EditText) findViewById(R.id.idLoginPassword);

            countrySP = (Spinner) findViewById(R.id.profileCountrySP);


            if (loginCredentials.getUsername() != null) {
                // setText triggers onTextChanged, so a prefilled stored username clears
                // updatePhonenumberField and the detected device number will not replace it.
                usernameET.setText( loginCredentials.getUsername());
            }

            // The activity is the Runnable, so the blocking lookups in runActivity stay off the
            // main thread while the progress dialog shows.
            thread = new Thread(this);
            thread.start();

        }

    }

    @Override
    public void runActivity() {

        devicephonenumber = AccountUtility.getPhoneNumber(mContext);

        countryResponse = apiCallService.profileGetDetectedCountry();

        if (!Thread.interrupted()) {
            uiHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Created with the Looper of the thread that constructs the activity, so handleMessage can
     * touch views safely; it ignores msg and handles only the single message runActivity sends.
     */
    final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The dialog is dismissed only while the activity is not finishing and the dialog is
            // still on screen.
            if (!isFinishing() && progressDialog!= null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A usable number becomes both text and hint unless the user or a stored username
            // already filled the field; with no number, only the default hint is set.
            if (!StringUtility.isEmptyOrWhitespace(devicephonenumber)) {
                if (updatePhonenumberField) {
                    usernameET.setText(devicephonenumber);
                    usernameET.setHint(devicephonenumber);
                }
            } else {
                usernameET.setHint(R.string.loginPhoneNumber);
            }

            countrySP.setAdapter(new CountrySpinnerAdapter(mContext,
                    R.layout.spinner_countries));
            // Adapter positions must follow CountryListEnum order, because the selection is the
            // enum ordinal. The detected code is matched to the constant name in any case; a code
            // with no constant, or no code at all, selects UN.
            countrySP.setSelection(CountryListEnum.fromCode(countryResponse.getCountry()).ordinal());
            // Login handlers are attached only here, after both lookups finish, so before that the
            // button and the send key do nothing.
            final FontButton loginOk = (FontButton) findViewById(R.id.loginOkBtn);

            loginOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    userLogin(loginOk);

                }
            });

            passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        userLogin(loginOk);
                    }
                    // Returning false leaves the event unconsumed, so the keyboard's default
                    // handling for the action still runs.
                    return false;
                }
            });


        }

    };

    /**
     * Hides the keyboard, then sends the typed phone, password, lowercased country and the stored
     * registration id to DoLoginTask.
     */
    private void userLogin(FontButton loginOk) {

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginOk.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        username = usernameET.getText().toString();
        password = passwordET.getText().toString();
        // The selected position is used as an enum ordinal, which relies on the adapter following
        // CountryListEnum order.
        countryCode = CountryListEnum.values()[countrySP
                .getSelectedItemPosition()].toString().toLowerCase();
        String registrationId = appState.getRegistrationId();

        final DoLoginTask doLoginTask = new DoLoginTask(mContext, this,
                username, password, countryCode, registrationId);

        doLoginTask.execute();

        // Registering the task lets cancelTasks cancel it together with every other task
        // SessionManager holds.
        SessionManager.getInstance().addAsyncTask(doLoginTask);

    }

    @Override
    protected void cancelTasks() {
        SessionManager.getInstance().cancelAllTasks();
    }

}
