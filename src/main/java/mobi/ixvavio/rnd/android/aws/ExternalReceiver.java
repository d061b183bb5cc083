/*
 * Forwards incoming broadcasts to NotificationService, but only while the app's notification
 * setting is on. The broadcast's extras are copied, and its action is added under the "action" key
 * that the service switches on.
 */
package mobi.ixvavio.rnd.android.aws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.ixvavio.rnd.android.GlobalApp;

public class ExternalReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras= intent.getExtras();
		// The result code is set before the setting check, so it is reported even when nothing is
		// forwarded.
		setResultCode(Activity.RESULT_OK);
		if(((GlobalApp)context.getApplicationContext()).getNotificationSetting()) {
			Intent intentService = new Intent(context, NotificationService.class);
			intentService.putExtras(extras);
			intentService.putExtra("action", intent.getAction());
			context.startService(intentService);
		}
	}


}
