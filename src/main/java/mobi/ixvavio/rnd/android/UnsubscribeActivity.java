/*
 * Lets a user unsubscribe after picking a reason and confirming in an alert dialog. Confirmation
 * starts a DoUnsubscribeTask that is added to SessionManager. When SubscriptionManager reports no
 * subscription, an error dialog is shown at once, but the form is still set up below it.
 */
package mobi.ixvavio.rnd.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.subscription.asynctasks.DoUnsubscribeTask;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;

public class UnsubscribeActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_unsubscribe);

        mContext = this;

        // Dialogs are only shown while the activity is not finishing, here and on the button
        // click.
        if (!SubscriptionManager.getInstance(mContext).isSubscribed()) {
            if (!isFinishing())
                DialogUtility.showErrorDialog(mContext, R.string.unsubNotSubbed, true);
        }

        final Spinner unsubReasons = (Spinner)findViewById(R.id.unSubReasonsSp);
        FontButton unsubButton = (FontButton)findViewById(R.id.unsubButtonId);
        unsubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder unsubAlertDB = new AlertDialog.Builder(mContext);
                unsubAlertDB.setMessage(R.string.unsubCheck);
                unsubAlertDB.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The reason code is the 1-based spinner position as a string: the first
                        // item sends "1", the third "3", so the spinner's item order defines the
                        // codes.
                        DoUnsubscribeTask doUnsubscribeTask = new DoUnsubscribeTask(mContext,
                                String.valueOf(unsubReasons.getSelectedItemPosition() + 1), progressDialog);
                        doUnsubscribeTask.execute();
                        SessionManager.getInstance().addAsyncTask(doUnsubscribeTask);
                    }
                }).setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alertDialog = unsubAlertDB.create();
                if (!isFinishing()) alertDialog.show();

            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(setActionBarTitle(R.string.titleActivityUnsub));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void cancelTasks() {

    }
}
