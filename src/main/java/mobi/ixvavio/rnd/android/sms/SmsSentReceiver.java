/*
 * Turns the result code of a finished SMS send into a status text and passes it to the
 * subscription module's handleIncomingSms, as if it were an incoming message.
 */
package mobi.ixvavio.rnd.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

public class SmsSentReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each status is a string resource prefixed with "SMSSENT_". No-service, null-PDU and
		// radio-off share one text, and any other result code is dropped without a call.
		switch (getResultCode()) {
        case Activity.RESULT_OK:
            SubscriptionManager.getInstance(context).getModule().handleIncomingSms(context, "SMSSENT_"+context.getResources().getString(R.string.smsSubscribeSent), null, true);                 
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            SubscriptionManager.getInstance(context).getModule().handleIncomingSms(context, "SMSSENT_"+context.getResources().getString(R.string.smsSubscribeErrorGeneric), null, true);
            break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
        case SmsManager.RESULT_ERROR_NULL_PDU:
        case SmsManager.RESULT_ERROR_RADIO_OFF:
            SubscriptionManager.getInstance(context).getModule().handleIncomingSms(context, "SMSSENT_"+context.getResources().getString(R.string.smsSubscribeErrorAll), null, true);               
            break;
		}
	}

}
