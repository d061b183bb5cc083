/*
 * Broadcast receiver that joins the parts of an incoming SMS, screens the text against its own
 * keyword list, and passes matching messages to the current module's handleIncomingSms with
 * finishActivity set to true.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SubscriptionSmsReceiver extends BroadcastReceiver {

	private String textFromMessage = "";
	private String msisdn = "";

	@Override
	public void onReceive(Context context, Intent intent) {

		// The result code is set to RESULT_OK before parsing, whatever the message turns out to
		// be.
		setResultCode(Activity.RESULT_OK);

		//extract result from SMS Message - add to string.
		parseSmsMessage(intent);

		//check SMS to see it the SMS belongs to the subscription process
		if(isSubscriptionSms(textFromMessage)) {
			SubscriptionManager.getInstance(context).getModule().handleIncomingSms(context, textFromMessage, msisdn, true);
		}

	}

	private void parseSmsMessage(Intent intent) {
	    Bundle bundle = intent.getExtras();
	    if (bundle != null) {
            SmsMessage currentMessage = null;
            // Expects a "pdus" extra; a multipart text arrives as several PDUs whose bodies are
            // appended in order, and the sender comes from the last part.
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            for (int i = 0; i < pdusObj.length; i++) {
                currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                textFromMessage += currentMessage.getDisplayMessageBody();
            }
            msisdn = currentMessage.getDisplayOriginatingAddress();
        }
	}

	/**
	 * This keyword screen is separate from the module's parseSmsMessage: an unsubscribe text
	 * passes here and is forwarded, while a body whose only marker is "SMSSENT" is not.
	 */
	public boolean isSubscriptionSms(String message) {
		return (
						message.contains("You are already subscribed to Ixvavio")
						|| message.contains("Welcome back to Ixvavio")
						|| message.contains("Welcome to Ixvavio")
						|| message.contains("Your Ixvavio wap link")
						|| message.contains("Ixvavio Subscription Error")
						|| message.contains("You have been unsubscribed from Ixvavio")
						|| (message.toLowerCase().contains("confirm") &&  message.toLowerCase().contains("reply") && message.toLowerCase().contains("ixvavio"))
						|| (message.toLowerCase().contains("ixvavio") &&  message.toLowerCase().contains("reply") && message.toLowerCase().contains("confirm"))
						|| (message.contains("Yello, please confirm your request"))
                        || (message.contains("app_no_match"))
		);
	}
}
