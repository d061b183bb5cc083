package mobi.ixvavio.rnd.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.ixvavio.rnd.utils.LogUtil;

/**
 * Receives the delivery report of an SMS sent by AppSmsManager. Only the sent result (see
 * SmsSentReceiver) drives the subscription flow, so the report is only logged.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				LogUtil.info("sms", "SMS delivered");
				break;
			case Activity.RESULT_CANCELED:
				LogUtil.info("sms", "SMS not delivered");
				break;
		}
	}
}
