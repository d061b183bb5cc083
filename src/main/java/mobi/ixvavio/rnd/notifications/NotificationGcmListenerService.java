/*
 * Receives Firebase Cloud Messaging data messages and acts on their push_type value. Chat pushes
 * that carry a conversation id are handled in one of two ways. When GlobalApp reports no activity
 * in front, a system notification is posted that opens ChatActivity above MainFragmentActivity and
 * shows the sender's profile image fetched from its URL. Otherwise the conversation id and
 * nickname are broadcast to the running app. Pushes of type sub_sync go to handleSubSyncPush.
 */
package mobi.ixvavio.rnd.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.utils.LogUtil;

public class NotificationGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();


        LogUtil.info("notification","receive");
        // A message without push_type yields null, which matches neither this check nor the
        // sub_sync one below.
        if ("chat".equals(data.get("push_type"))) {
            try {
                // A profile image that cannot be fetched only leaves the notification without it.
                handleChatPush(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ("sub_sync".equals(data.get("push_type"))) {
            handleSubSyncPush(data);
        }
    }


    private void handleSubSyncPush(Map<String, String> data) {

    }


    private void handleChatPush(Map<String, String> data) throws IOException {
        // Without a conversation id there is nothing to open or broadcast, so the push is dropped.
        if (data.get("conversation_id") == null) {
            return;
        }

        // The visible flag is switched by activities through GlobalApp.activityResumed and
        // activityPaused, as PicSliderActivity does in onResume and onPause. So a system
        // notification appears only while none of them is in front.
        if (!GlobalApp.isActivityVisible()) {


            Intent resultIntent = new Intent(this, ChatActivity.class);
            resultIntent.putExtra("conversation_id", data.get("conversation_id"));
            // The stack puts ChatActivity on top of MainFragmentActivity. Pressing back from the
            // chat lands on the main activity, opened with showTab 3 and noBackStack set, instead
            // of leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            Intent backIntent = new Intent(this, MainFragmentActivity.class);
            backIntent.putExtra("showTab", 3);
            backIntent.putExtra("noBackStack", true);


            stackBuilder.addNextIntent(backIntent);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. Tapping the notification therefore opens the conversation id of the latest
            // push.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            String profileUrl = data.get("profile_url");
            // An absent or empty profile_url falls back to a fixed default image URL, so the
            // download below always has an address.
            if (data.get("profile_url") == null || data.get("profile_url").length() < 1) {
                profileUrl = "http://media.example/.jpg";

            }
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getResources().getString(R.string.chatNotificationTitle));
            // String concatenation turns a missing nickname into the text "null" in front of the
            // message.
            builder.setContentText(data.get("nickname") + " " + getResources().getString(R.string.chatNotificationText));
            builder.setTicker(data.get("nickname") + " " + getResources().getString(R.string.chatNotificationText));

            builder.setSmallIcon(R.drawable.notificationicon);
            // The image is downloaded synchronously before the notification is built. A failed
            // download is printed, and the notification goes without it.
            try (InputStream profileImage = (InputStream) new URL(profileUrl).getContent()) {
                builder.setLargeIcon(BitmapFactory.decodeStream(profileImage));
            } catch (IOException e) {
                e.printStackTrace();
            }
            builder.setContentIntent(pendingIntent);

            // getDefaultUri returns null when the device has no default notification sound; the
            // notification is then silent.
            if (alarmSound != null) {
                builder.setSound(alarmSound);
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);

            Notification notification = builder.build();

            // Every chat push uses id 0, so a new notification replaces the one already shown
            // instead of adding a second.
            manager.notify(0, notification);

        } else {

            // The intent names no component, so any receiver registered for the action below
            // receives it.
            Intent bIntent = new Intent();
            // Receivers registered for this action get the conversation id and nickname while the
            // app is in front.
            bIntent.setAction("notification.service.receive");
            bIntent.putExtra("conversation_id",data.get("conversation_id"));
            bIntent.putExtra("nickname",data.get("nickname"));
            sendBroadcast(bIntent);
        }
    }

}
