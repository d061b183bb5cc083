/*
 * Lets a user request their password by email: pressing send on the keyboard with a non-blank
 * address runs DoEmailPasswordTask, which calls helpEmailPassword through apiCallService. On
 * success a toast is shown and the login screen is opened; on an error the error is shown in a
 * dialog. The task is registered with SessionManager so cancelTasks can cancel it, and the screen
 * also shows SMS instructions rendered from an HTML string resource.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class EmailPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.layout_email_password);

        SpannableString title = setActionBarTitle(R.string.titleActivityEmailPassword);

        this.setTitle(title);

        final EditText emailPassword = (EditText) findViewById(R.id.emailPasswordETId);

        emailPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailPassword.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                    String email = emailPassword.getText().toString();

                    // Blank or whitespace-only input shows a toast and sends no request.
                    if(!StringUtility.isEmptyOrWhitespace(email)) {

                        final DoEmailPasswordTask doEmailPasswordTask = new DoEmailPasswordTask(mContext, email);
                        doEmailPasswordTask.execute();

                        SessionManager.getInstance().addAsyncTask(doEmailPasswordTask);

                    } else {
                        Toast.makeText(mContext,R.string.toast_empty,Toast.LENGTH_SHORT).show();
                    }


                }
                // Returning false lets the keyboard's default handling for the action still run.
                return false;
            }
        });

        final TextView smsPasswordText = (TextView) findViewById(R.id.smsTextId);

        smsPasswordText.setText(Html.fromHtml(getString(R.string.smsPasswordText)));
    }

    /**
     * Non-static inner class, so it uses the outer activity's mContext, isFinishing and
     * startActivity when the response arrives.
     */
    private class DoEmailPasswordTask extends AsyncTaskBase<BaseApiResponse> {

        private String email;

        public DoEmailPasswordTask(Context context, String email) {
            super(context);
            this.email = email;
        }

        @Override
        protected BaseApiResponse callApiMethod() {
            return apiCallService.helpEmailPassword(email);
        }

        @Override
        protected void callPostExecute(BaseApiResponse result) {

            // A null error counts as success.
            if (result.getError() == null) {

                // The toast is skipped while the activity is finishing, but the login screen below
                // is still started.
                if(!isFinishing()) {

                    Toast.makeText(mContext,getResources()
                            .getString(R.string.emailPasswordSuccess),
                            Toast.LENGTH_LONG).show();
                }

                // Opens a new DoLoginActivity on top of this screen without finishing it.
                Intent intent = new Intent(mContext, DoLoginActivity.class);
                startActivity(intent);
            } else {
                DialogUtility.showErrorDialog(result.getError(), mContext);
            }
        }
    }

    @Override
    protected void cancelTasks() {
        SessionManager.getInstance().cancelAllTasks();
    }


}
