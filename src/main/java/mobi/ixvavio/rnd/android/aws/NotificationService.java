/*
 * Handles the intents forwarded by ExternalReceiver on the IntentService worker thread, branching
 * on their "action" extra. A registration action stores the registration id in GlobalApp and then
 * sends it to the server through ApiCallService. A receive action with push_type "chat" and a
 * conversation_id has two outcomes. If an activity is visible, the extras are rebroadcast to it;
 * otherwise a system notification is posted that opens ChatActivity on top of
 * MainFragmentActivity.
 */
package mobi.ixvavio.rnd.android.aws;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.LogUtil;

public class NotificationService extends IntentService {
     private GoogleCloudMessaging gcm;
	public NotificationService() {
		super("NotificationService");
		

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		try {
			String action = extras.getString("action");
			
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
				String registration_id = extras.getString("registration_id");
				// A registration result without a registration_id is skipped, leaving the stored
				// id unchanged.
				if (registration_id != null) {
					LogUtil.info("notification", registration_id);
					GlobalApp appState = (GlobalApp) getApplicationContext();
					appState.setRegistrationId(registration_id);
					ApiCallService apiCallService = appState.getApiCallService();
					
					// The id is already stored in GlobalApp before this call, so an
					// ApplicationRuntimeException from the server update leaves it stored and the
					// service carries on.
					try {
						apiCallService.sessionUpdateReg(registration_id);
					} catch (ApplicationRuntimeException e) {
					}

				}

			} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
				LogUtil.info("notification", "receive");
					// push_type picks the handler; a receive action with any other or missing
					// push_type does nothing.
					if("chat".equals(extras.getString("push_type"))){
						handleChatPush(extras);
					}
				if("sub_sync".equals(extras.getString("push_type"))){
					handleSubSyncPush(extras);
				}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}

	private void handleSubSyncPush(Bundle extras) {
	}

	private void handleChatPush(Bundle extras) throws MalformedURLException, IOException {
		if(extras.getString("conversation_id")!= null){
			// When an activity is visible, the extras go out as a "notification.service.receive"
			// broadcast for it to handle, and no notification is posted.
			if(GlobalApp.isActivityVisible()){
				Intent bIntent = new Intent();
				bIntent.setAction("notification.service.receive");
				bIntent.putExtras(extras);
				sendBroadcast(bIntent);
			}else{
				Intent resultIntent = new Intent(this, ChatActivity.class);
				resultIntent.putExtras(extras);
				// The stack puts MainFragmentActivity, opened on tab 3 with noBackStack, under
				// ChatActivity, so pressing Back from the chat lands on that screen.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

				Intent backIntent = new Intent(this, MainFragmentActivity.class);
				backIntent.putExtra("showTab", 3);
				backIntent.putExtra("noBackStack", true);
				
				stackBuilder.addNextIntent(backIntent);
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras with the newest push's, so tapping opens the latest conversation.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				String profileUrl = extras.getString("profile_url");
				// A missing or empty profile_url falls back to a fixed default image address.
				if(extras.getString("profile_url")==null|| extras.getString("profile_url").length()<1){
					profileUrl ="http://images.example/.jpg";
				}
				
				Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this);			    
			    mBuilder.setContentTitle(getResources().getString(R.string.chatNotificationTitle));
			    mBuilder.setContentText(extras.getString("nickname")+" "+getResources().getString(R.string.chatNotificationText));
			    mBuilder.setTicker(extras.getString("nickname")+" "+getResources().getString(R.string.chatNotificationText));
			    mBuilder.setSmallIcon(R.drawable.notificationicon);
			    // The picture is downloaded synchronously on this worker thread, and
			    // try-with-resources closes the stream afterwards.
			    try (InputStream profileImage = (InputStream)new URL(profileUrl).getContent()) {
			    	mBuilder.setLargeIcon(BitmapFactory.decodeStream(profileImage));
			    } catch (IOException e) { // the notification goes without the picture
			    	e.printStackTrace();
			    }
			    
			    mBuilder.setContentIntent(resultPendingIntent);
				    
			    // The sound is set only when RingtoneManager returns a default notification URI.
			    if(ringUri!=null){
			    	mBuilder.setSound( ringUri);
			    }
			    
			    NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    mBuilder.setAutoCancel(true);
				// The notification id is fixed at 0, so each chat push replaces the previous chat
				// notification instead of stacking; setAutoCancel removes it once tapped.
				mNotificationManager.notify(0,mBuilder.build());
			}
		}
		
	}
}
