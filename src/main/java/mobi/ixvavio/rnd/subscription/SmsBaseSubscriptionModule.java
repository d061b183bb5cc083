/*
 * Abstract base for subscription modules driven by SMS: subscribe sends a join SMS and marks the
 * status SmsPending, and parseSmsMessage sorts incoming texts into integer codes that
 * handleIncomingSms turns into SubscriptionDialogActivity intents. isSubscriptionSms,
 * handleIncomingSms and hasConfirmSms all call parseSmsMessage virtually, so a subclass override
 * changes all three. The pending, sms-pending, subscribed and not-subscribed handlers are reached
 * through SubscriptionManager.executeSubscriptionTrigger, which picks one from the stored status.
 */
package mobi.ixvavio.rnd.subscription;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowOpBillingSubInfo;
import mobi.ixvavio.rnd.android.sms.AppSmsManager;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.SmsMessagesHolder;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DialogUtility;

public abstract class SmsBaseSubscriptionModule extends BaseSubscriptionModule {
	
	protected SmsBaseSubscriptionModule(String product) {
		super(product);
	}
	
	/**
	 * Shows an error dialog when the stored status is Pending or Subscribed; any other status,
	 * including an unknown one (-1), sends the join SMS and returns true, so true means the send
	 * was attempted.
	 */
	@Override
	public boolean subscribe(Context context, SubscriptionRequest subscriptionRequest) {
		boolean result = false;
		
		if (SubscriptionManager.getInstance(context).getStatus() == SubscriptionManager.STATUS_PENDING){
			DialogUtility.showErrorDialog(context, R.string.subscribePending, true, R.string.optInDialogTitle);
		}
     	else if (SubscriptionManager.getInstance(context).getStatus() == SubscriptionManager.STATUS_SUBBED){
     		DialogUtility.showErrorDialog(context, R.string.subscribedAlready, true, R.string.optInDialogTitle);
     	}
		else {
			sendSubscribeSms(context, subscriptionRequest);
            // An expiry of 0 makes the check currentTimeMillis() < expiry in handleSmsPending
            // false, so that method starts a SubscriptionStatusTask instead of scanning the inbox.
            SubscriptionManager.getInstance(context).getModule().setSmsPendingExpiry(0l);
            result = true;
		}
			
		return result;
	}

    /**
     * Sends "appjoin " plus the request's msisdn to the fixed number; the status becomes
     * SmsPending (STATUS_PENDING_SMS) only when sendSMS reports success, otherwise an error dialog
     * is shown and the status stays as it was.
     */
    protected void sendSubscribeSms(Context context, SubscriptionRequest subscriptionRequest) {
        if(!AppSmsManager.getInstance(context).sendSMS("44082", "appjoin " + subscriptionRequest.getMsisdn())) {
            DialogUtility.showErrorDialog(context, R.string.subscribeError, true);
        } else {
            SubscriptionManager.getInstance(context).setStatus("SmsPending");
        }
    }

	/**
	 * Codes 0, 1, 2 and 4 count as subscription messages; -1 (unrelated) and -2 (unsubscribed) do
	 * not, so hasConfirmSms never picks an unsubscribe text.
	 */
	@Override
	public boolean isSubscriptionSms(String message) {
		return parseSmsMessage(message) >= 0;
	}

    //incoming SMS to ixvavio
    @Override
    public final void handleIncomingSms(Context context, String message, String msisdn, boolean finishActivity) {
        // A code of -1, or any code without a case, leaves the switch with nothing done. The
        // dialog intents carry the "dialog" extra that SubscriptionDialogActivity.onCreate reads,
        // and they need FLAG_ACTIVITY_NEW_TASK because the context may be a receiver, not an
        // activity.
        switch (parseSmsMessage(message)) {
            //unsubbed
            case -2:
                Intent intentUnsubbed = new Intent(context, SubscriptionDialogActivity.class);
                intentUnsubbed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentUnsubbed.putExtra("dialog", SubscriptionDialogActivity.SHOW_UNSUBBED);
                context.startActivity(intentUnsubbed);
                break;
            //message asks for confirmation so show the opt in dialog
            case 0:
                Intent intentSmsSent = new Intent(context, SubscriptionDialogActivity.class);
                intentSmsSent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentSmsSent.putExtra("dialog", SubscriptionDialogActivity.SHOW_OPT_IN);
                intentSmsSent.putExtra("message", message);
                intentSmsSent.putExtra("msisdn", msisdn);
                context.startActivity(intentSmsSent);
                break;
            case 1:
                //send welcome message
                handleWelcomeMessage(context);
                break;
            case 2:
                //no match message
                handleNoMatchMessage(context);
                break;
            // The sent-SMS dialog appears only while the status is still SmsPending; in any other
            // status the message is dropped.
            case 4:
                //sms sent message
                if(SubscriptionManager.getInstance(context).getStatus() == SubscriptionManager.STATUS_PENDING_SMS) {
                    Intent intentOptIn = new Intent(context, SubscriptionDialogActivity.class);
                    intentOptIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentOptIn.putExtra("dialog", SubscriptionDialogActivity.SHOW_SMS_SENT);
                    intentOptIn.putExtra("message", extractSmsSentMessage(message));
                    context.startActivity(intentOptIn);
                }
                break;
        }
    }

    private String extractSmsSentMessage(String message) {
        // Drops the first eight characters of the body; a body shorter than eight characters makes
        // substring throw StringIndexOutOfBoundsException.
        return message.substring(8);
    }

    protected String getConfirmMessage(String fullString){
		// The match ignores case and needs all three words, e.g. "Reply YES to confirm IXVAVIO"
		// matches; the result is the localized sub_confirm string rather than the SMS text, and
		// null when there is no match.
		if( (fullString.toLowerCase().contains("ixvavio") && fullString.toLowerCase().contains("reply") && fullString.toLowerCase().contains("confirm")) )
			return GlobalApp.context().getResources().getString(R.string.sub_confirm);

        return null;
    }

    //method of parsing the sms message
    protected int parseSmsMessage(String message) {
        //0 = send opt in response
        //1 = send welcome result
        //-1 = ignore
        //-2 = unsubscribed
        //2 = No Match
        //4 = SMS sent
        if (message.contains("SMSSENT")) {
            return 4;
        }

        // SMSSENT is tested first, so it gives 4 even when a welcome phrase is also present. A
        // welcome or wap link phrase gives 1; otherwise the error and no-match test runs before
        // the unsubscribe test, so a body with both "app_no_match" and the unsubscribe phrase
        // gives 2. The base parsing never returns 0; the shown subclass overrides add that code.
        if (!message.contains("You are already subscribed to Ixvavio")
                && !message.contains("Welcome back to Ixvavio")
                && !message.contains("Welcome to http://ixvavio")
                && !message.contains("Your Ixvavio wap link")) {

            if(message.contains("Ixvavio Subscription Error") || message.contains("app_no_match")){
                return 2;
            }
            return message.contains("You have been unsubscribed from Ixvavio") ? -2 : -1;
        }
        else {
            return 1;
        }
    }

    //execute the subscription based async task
    @Override
    public void handleSubscribed(Context context, AsyncTaskBase<?> asyncTask) {
        asyncTask.execute();
        SessionManager.getInstance().addAsyncTask(asyncTask);
    }

    //if status is pending then show the pending dialog and refresh the status
    @Override
    public void handlePending(Context context) {
        showPendingDialog(context);
        SubscriptionStatusTask statusTask = new SubscriptionStatusTask(context);
        statusTask.execute();
        SessionManager.getInstance().addAsyncTask(statusTask);
    }

    //if status is PENDING_SMS then check sub sms time to see if the expiry has passed
    @Override
    public void handleSmsPending(Context context) {

        long expiryTime = SubscriptionManager.getInstance(context).getModule().getSmsPendingExpiry();
        // While the expiry is still ahead, the first subscription SMS in the inbox is handled as
        // if it had just arrived, through the current module so that subclass parsing applies, and
        // the pending dialog shows if none is found. Once the expiry has passed, including the 0
        // set by subscribe, a status refresh starts and the pending dialog shows.
        if(System.currentTimeMillis() < expiryTime) {
            int position = hasConfirmSms(context);
            if (position >= 0) {
                SmsMessagesHolder message = Utility.readSmsAt(context, position);
                SubscriptionManager.getInstance(context).getModule().handleIncomingSms(context, message.getMessageBody(), message.getNumber(), false);
            } else {
                showPendingDialog(context);
            }
        } else {
            SubscriptionStatusTask statusTask = new SubscriptionStatusTask(context);
            statusTask.execute();
            SessionManager.getInstance().addAsyncTask(statusTask);
            showPendingDialog(context);
        }
    }

    private void showPendingDialog(Context context) {
        Intent intentSmsSent = new Intent(context, SubscriptionDialogActivity.class);
        intentSmsSent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentSmsSent.putExtra("dialog", SubscriptionDialogActivity.SHOW_PENDING);
        context.startActivity(intentSmsSent);
    }

    /**
     * Returns the list index of the first message from Utility.readSmsInbox(context, 5) that
     * isSubscriptionSms accepts, or -1; handleSmsPending reads that same index back with
     * readSmsAt, so both calls must order the inbox the same way.
     */
    private int hasConfirmSms(Context context) {

        List<SmsMessagesHolder> smsList = Utility.readSmsInbox(context, 5);
        int i = 0;
        for(SmsMessagesHolder sms : smsList) {
            if(isSubscriptionSms(sms.getMessageBody())) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    //if not subscribed then refresh the status and show the billing info screen
    @Override
    public void handleNotSubscribed(Context context){
        // Starts a status refresh and opens ShowOpBillingSubInfo without waiting for the refresh
        // to finish.
        SubscriptionStatusTask statusTask = new SubscriptionStatusTask(context);
        statusTask.execute();
        Intent intent = new Intent(context, ShowOpBillingSubInfo.class);
        context.startActivity(intent);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        //no-op by default - subclasses will override if required
    }
}
