/*
 * Activity started by the SMS subscription module with a "dialog" code and optional "message" and
 * "msisdn" extras; onCreate turns that code into a dialog fragment, a toast or a sync. The two
 * opt-in reply methods set the stored status and close the activity.
 */
package mobi.ixvavio.rnd.subscription;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.sms.AppSmsManager;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionSyncTask;
import mobi.ixvavio.rnd.utils.dialogs.FinishingAlertDialog;
import mobi.ixvavio.rnd.utils.dialogs.SubscriptionOptInDialog;
import mobi.ixvavio.rnd.utils.dialogs.SubscriptionSmsSentDialog;

public class SubscriptionDialogActivity extends FragmentActivity {
	
	/**
	 * Values of the "dialog" intent extra, matched in onCreate.
	 */
	public static final int SHOW_SMS_SENT = 0;
	public static final int SHOW_OPT_IN = 1;
	public static final int SHOW_PENDING = 2;
	public static final int SHOW_WELCOME = 3;
	public static final int SHOW_NO_MATCH = 4;
	public static final int SHOW_UNSUBBED = 5;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// getExtras() must be non-null; a missing "dialog" key reads as 0, which is SHOW_SMS_SENT,
		// and a code that matches no case shows nothing.
		int dialog = extras.getInt("dialog");
		String message = extras.getString("message");
		String msisdn = extras.getString("msisdn");
		
		switch (dialog) {
		case SHOW_SMS_SENT:
			subscriptionSmsSentDialog(this, message, true);
			break;
		case SHOW_OPT_IN:
			subscriptionOptInDialog(this, message, msisdn, true);
			break;
		case SHOW_PENDING:
			showPendingDialog();
			break;
		case SHOW_WELCOME:
			showWelcomeMessage();
			break;
        case SHOW_NO_MATCH:
            showNoMatchDialog();
            break;

		case SHOW_UNSUBBED:
            // Unsubscribed needs no UI: a sync task starts and the activity finishes at once.
            new SubscriptionSyncTask(this).execute();
            finish();
			break;
		}

	}

    protected void subscriptionSmsSentDialog(Context context , String message, boolean finishActivity) {
        new SubscriptionSmsSentDialog();
        DialogFragment newFragment = SubscriptionSmsSentDialog.newInstance(message);
        newFragment.show(getSupportFragmentManager(), "subscriptionSmsSentDialog");
    }


    protected void subscriptionOptInDialog(Context context , String message, String replyNumber, boolean finishActivity) {
        new SubscriptionOptInDialog();
        DialogFragment newFragment = SubscriptionOptInDialog.newInstance(message, replyNumber);
        newFragment.show(getSupportFragmentManager(), "subscriptionOptinDialog");
    }
	
	
	/**
	 * Replies "yes" to the number taken from the opt-in SMS and moves the status to Pending
	 * (STATUS_PENDING) before closing.
	 */
	public void sendYesReplySms(String replyNumber) {
		AppSmsManager.getInstance(this).sendSMS(replyNumber, "yes");
		SubscriptionManager.getInstance(this).setStatus("Pending");
    	finish();
    }
	
	public void sendNoReplySms() {
		// finish() only schedules the close, so the status update on the next line still runs.
		finish();
		SubscriptionManager.getInstance(this).setStatus("Unsubscribed");
    }
	
	private void showPendingDialog() {
		DialogFragment newFragment = FinishingAlertDialog.newInstance(R.string.optInDialogTitle, R.string.subscribePending);
        newFragment.show(getSupportFragmentManager(), "ShowPendingSubDialog");
	}
	
	private void showWelcomeMessage() {
		// Welcome shows only a short toast and starts a sync before finishing, with no dialog
		// fragment.
		Toast.makeText(this, R.string.subscribeWelcome, Toast.LENGTH_SHORT).show();
        new SubscriptionSyncTask(this).execute();

		finish();
	}

    private void showNoMatchDialog() {
        new FinishingAlertDialog();
        DialogFragment newFragment = FinishingAlertDialog.newInstance(R.string.optInDialogTitle, R.string.E_NO_MATCH);
        newFragment.show(getSupportFragmentManager(), "subscriptionNoMatchDialog");
    }

}
