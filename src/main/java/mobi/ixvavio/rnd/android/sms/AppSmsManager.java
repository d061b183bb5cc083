/*
 * Sends a text message through the platform SMS service and asks for one broadcast when sending
 * finishes and another on delivery. getInstance keeps the instance built with the first context
 * passed to it.
 */
package mobi.ixvavio.rnd.android.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

public class AppSmsManager{
	
	private Context mContext;
	private static AppSmsManager instance;

	public AppSmsManager(Context context){
		mContext = context;
	}
	
	public static AppSmsManager getInstance(Context context){
		if(instance == null){
			instance = new AppSmsManager(context);
		}
		return instance;
	}

	public boolean sendSMS(String sendTo, String sms) {
		boolean smsSent = false;
		String SENT = "sms_sent";

		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, SmsDeliveredReceiver.class), 0);
		
		try {
		    SmsManager sms1 = SmsManager.getDefault();
		    sms1.sendTextMessage(sendTo, null, sms, sentPI, deliveredPI);
		    // True only means SmsManager accepted the send without throwing; the actual outcome
		    // arrives later through the sent broadcast.
		    smsSent = true;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return smsSent;
	}
}
