/*
 * Shows a registration form and submits it as a DoRegisterTask. The phone and email fields are
 * prefilled from the intent or the device account. onCreate sets up those two fields and starts a
 * thread on this activity, and runActivity posts an empty message to uiHandler. handleMessage then
 * finds the remaining views, preselects a country and wires the password check and the submit
 * button. The submit handler reads every text field and the spinner, so it depends on
 * handleMessage having run first. Submitted tasks are added to the SessionManager singleton, which
 * cancelTasks asks to cancel its tasks.
 */
package mobi.ixvavio.rnd.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import mobi.ixvavio.rnd.base.BaseRunnableActivity;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.CountrySpinnerAdapter;
import mobi.ixvavio.rnd.utils.asynctasks.DoRegisterTask;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.AccountUtility;
import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class ShowRegisterActivity extends BaseRunnableActivity {

    private EditText usernameET;
    private EditText passwordET;
    private EditText nicknameET;
    private EditText emailET;
    private EditText confirmET;

    private Spinner countrySP;
    private FontButton registerOkBtn;

    private TextView passwordError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView; this request lets
        // getSupportActionBar return a bar, which is then hidden at once.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        // Keeps the soft keyboard closed when the form first opens, even though it contains text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mContext = this;

        setContentView(R.layout.layout_register_form);

        usernameET = (EditText)findViewById(R.id.idRegPhone);
        Bundle bundle = getIntent().getExtras();
        // A username passed in the extras becomes only the hint, so the field stays empty and must
        // still be typed. A phone number read from the device fills both the hint and the text, so
        // it is submitted unless edited.
        if (bundle != null && bundle.getString("username") != null) {
            usernameET.setHint(bundle.getString("username"));
            usernameET.setHint(bundle.getString("username"));
        } else {
            if (StringUtility.isEmptyOrWhitespace(AccountUtility.getPhoneNumber(mContext))) {
                usernameET.setHint(R.string.registerPhoneNumber);
            } else {
                usernameET.setHint(AccountUtility.getPhoneNumber(mContext));
                usernameET.setText(AccountUtility.getPhoneNumber(mContext));
            }
        }

        emailET = (EditText)findViewById(R.id.idRegisterEmail);
        // Same rule as the phone field: a blank or whitespace-only account email leaves the string
        // resource as the hint, and any other value becomes both hint and text.
        if (StringUtility.isEmptyOrWhitespace(AccountUtility.getEmailAddress(mContext))) {
            emailET.setHint(R.string.registerEmail);
        } else {
            emailET.setHint(AccountUtility.getEmailAddress(mContext));
            emailET.setText(AccountUtility.getEmailAddress(mContext));
        }

        thread = new Thread(this);
        thread.start();
    }

    @Override
    protected void runActivity() {
        // Thread.interrupted also clears the interrupt flag; when the thread was interrupted, no
        // message is posted and the remaining views are never wired.
        if (!Thread.interrupted()) uiHandler.sendEmptyMessage(0);
    }

    /**
     * A Handler built without a Looper binds to the thread that creates it, and field initializers
     * run while the activity is constructed on the main thread, so handleMessage may touch views.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            nicknameET = (EditText)findViewById(R.id.idRegNick);
            passwordET = (EditText)findViewById(R.id.idRegPassword);
            confirmET = (EditText)findViewById(R.id.idConfirmPassword);
            passwordError = (TextView)findViewById(R.id.idPasswordError);

            countrySP = (Spinner) findViewById(R.id.registerCountrySP);
            countrySP.setAdapter(new CountrySpinnerAdapter(mContext, R.layout.spinner_countries));
            // The detected country code, defaulting to "za", selects its CountryListEnum constant, or
            // UN when it names none. Its ordinal is used as the spinner position, so the enum order
            // has to match the adapter's item order.
            countrySP.setSelection(CountryListEnum.fromCode(
                    AppProperties.getInstance(mContext).getProperty("detectedCountry", "za")).ordinal()
            );

            registerOkBtn = (FontButton)findViewById(R.id.registerOkBtn);

            // Only edits to the confirm field run this check. Changing the password afterwards
            // leaves the error text and button state as they were until the confirm field changes
            // again.
            confirmET.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String pass = passwordET.getText().toString();
                    String confirm = confirmET.getText().toString();

                    // Example: password "abc" with confirm "ab" shows the mismatch text and
                    // disables the button; typing "c" makes them equal, hides the text and enables
                    // it.
                    if (pass.equals(confirm)) {
                        passwordError.setVisibility(View.GONE);
                        registerOkBtn.setEnabled(true);
                    } else {
                        passwordError.setVisibility(View.VISIBLE);
                        passwordError.setText(R.string.passwordMismatch);
                        registerOkBtn.setEnabled(false);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            registerOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String username = usernameET.getText().toString();
                    String password = passwordET.getText().toString();
                    String nickname = nicknameET.getText().toString();
                    String email = emailET.getText().toString();

                    String confirm = confirmET.getText().toString();

                    // Mismatch is checked again here because the watcher does not fire on password
                    // edits. A field of spaces counts as empty, so "   " as nickname gives the
                    // empty-fields error.
                    if (!password.equals(confirm)) {
                        DialogUtility.showErrorDialog(mContext, R.string.passwordMismatch, false);
                    } else if (StringUtility.isEmptyOrWhitespace(username) || StringUtility.isEmptyOrWhitespace(password)
                            || StringUtility.isEmptyOrWhitespace(nickname) || StringUtility.isEmptyOrWhitespace(email)
                        ) {
                        DialogUtility.showErrorDialog(mContext, R.string.toastRegisterEmpty, false);
                    } else {
                        // The country is sent as the selected item's toString in lower case, and
                        // nicknameET itself is passed to the task along with the strings.
                        DoRegisterTask doRegisterTask = new DoRegisterTask(mContext, username,
                                password, nickname, email, countrySP.getSelectedItem().toString().toLowerCase(),
                                nicknameET);
                        doRegisterTask.execute();

                        // Registering the task lets the SessionManager cancel it when cancelTasks
                        // runs.
                        SessionManager.getInstance().addAsyncTask(doRegisterTask);
                    }

                }
            });

        }
    };

    @Override
    protected void cancelTasks() {
        super.cancelTasks();
        // Runs after the base cleanup; this is the same singleton the submit handler adds its
        // register tasks to.
        SessionManager.getInstance().cancelAllTasks();
    }
}
