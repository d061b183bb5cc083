/*
 * Tests how chat pushes reach the user: a message handed to NotificationGcmListenerService posts a
 * notification whose content intent opens the chat, and a later push with the chat in front
 * updates that chat. The same data can also arrive as a c2dm broadcast, which deliver passes
 * through the app's receiver and NotificationService by hand. Setup makes Alice shout out and Bob
 * reply on the test server, which opens the conversation the tests use, and then logs the app in
 * as Alice. chatPush builds the push map the way a server-side sender would, with a picture that
 * the server really stores.
 */
package mobi.ixvavio.rnd.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.aws.NotificationService;
import mobi.ixvavio.rnd.domain.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatNotificationTest extends AppTestBase {

    /**
     * Base64 picture sent as the "picture" field of media/upload-media, so the server stores a
     * media item and returns a URL for it.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private Device alice, bob;

    @Before
    public void bobRepliesToAlice() throws Exception {
        alice = user("27820000001", "Alice", "female");
        bob = user("27820000002", "Bob", "male");
        server.markSubscribed(bob.phone, null);
        alice.call("send/shoutout", "text", "Anyone around?");
        // The reply names the only shoutout there is, Alice's, and the tests take the conversation
        // it opens as server.conversations().get(0).
        bob.call("send/shoutout-reply", "shoutout_id", server.shoutouts().get(0).id, "text", "Hi Alice");
        // The app runs as Alice, so every push in these tests is from someone else to her.
        loginApp(alice);
    }

    /** The push the server's sender would make for a chat message from this user. */
    private Map<String, String> chatPush(Device from, String conversationId) throws Exception {
        // The sender uploads the picture, so profile_url points at media the test server can
        // serve; the URL is the full_size_url of the first returned item.
        String picture = from.call("media/upload-media", "picture", PNG).getAsJsonArray("items").get(0)
                .getAsJsonObject().get("full_size_url").getAsString();
        Map<String, String> data = new HashMap<String, String>();
        data.put("push_type", "chat");
        data.put("conversation_id", conversationId);
        data.put("nickname", from.nickname);
        data.put("profile_url", picture);
        return data;
    }

    @Test
    public void chatPushShowsANotificationThatOpensTheChatOrRefreshesIt() throws Exception {
        GlobalApp.activityPaused(); // no screen of the app is in front
        String conversationId = server.conversations().get(0).id;
        NotificationGcmListenerService service = Robolectric.setupService(NotificationGcmListenerService.class);
        service.onMessageReceived(new RemoteMessage("push", chatPush(bob, conversationId)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification, at index 0 in the shadow's list, is the one this push posted.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New chat message", shadowOf(notification).getContentTitle());
        assertEquals("Bob sent you a message", shadowOf(notification).getContentText());
        // The PendingIntent starts a stack: the first intent opens the main screen on tab 3, and
        // the second opens ChatActivity on top of it.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(3, opens[0].getIntExtra("showTab", 0));
        assertEquals(ChatActivity.class.getName(), opens[1].getComponent().getClassName());
        ChatActivity chat;
        synchronized (server) { // the server answers once the screen is up, as on a phone
            chat = launch(ChatActivity.class, opens[1]);
        }
        awaitText(chat, "Hi Alice");

        // with the chat in front, the next push refreshes it instead
        bob.call("send/conversation-message", "conversation_id", conversationId, "text", "Are you there?");
        service.onMessageReceived(new RemoteMessage("push", chatPush(bob, conversationId)));
        awaitText(chat, "Are you there?");

        // a subscription sync push changes nothing the user sees
        GlobalApp.activityPaused();
        Map<String, String> sync = new HashMap<String, String>();
        sync.put("push_type", "sub_sync");
        service.onMessageReceived(new RemoteMessage("push", sync));
        // Still one notification, the first one: neither the push that updated the open chat nor
        // the sync push posted another.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void chatPushWhosePictureCannotBeFetchedIsStillNotified() throws Exception {
        GlobalApp.activityPaused();
        Map<String, String> push = chatPush(bob, server.conversations().get(0).id);
        // A media path on the same host that the server has no file for, made by turning "/api/"
        // in baseUrl into "/media/none", so fetching the picture fails.
        push.put("profile_url", AppProperties.getInstance(app).getProperty("baseUrl", "").replace("/api/", "/media/none"));
        Robolectric.setupService(NotificationGcmListenerService.class).onMessageReceived(new RemoteMessage("push", push));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bob sent you a message", shadowOf(shadowOf(manager).getNotification(0)).getContentText());

        manager.cancelAll();
        // The same push data as extras of a c2dm broadcast, to check the older route posts the
        // notification too.
        Intent legacy = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> extra : push.entrySet()) {
            legacy.putExtra(extra.getKey(), extra.getValue());
        }
        deliver(legacy);
        await(new Callable<Boolean>() { // the service's own thread posts it
            public Boolean call() {
                return shadowOf(manager).getNotification(0) != null;
            }
        });
        assertEquals("Bob sent you a message", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
    }

    @Test
    public void legacyPushRefreshesTheOpenChatList() throws Exception {
        // Tab 3 is the chat list, which already holds Bob's conversation.
        final MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        awaitText(main, "Bob");
        Device carol = user("27820000003", "Carol", "female");
        server.markSubscribed(carol.phone, null);
        // Carol's reply opens a second conversation, which the push below names as
        // server.conversations().get(1).
        carol.call("send/shoutout-reply", "shoutout_id", server.shoutouts().get(0).id, "text", "Hello from Carol");

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> extra : chatPush(carol, server.conversations().get(1).id).entrySet()) {
            push.putExtra(extra.getKey(), extra.getValue());
        }
        deliver(push);
        awaitText(main, "Carol");
        // No notification, because a screen of the app is in front, so the push updates the list
        // instead.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // the registration id that comes the same way is kept and sent to the server
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "reg-42".equals(server.user(alice.phone).registrationId);
            }
        });
        // The app keeps the id locally as well as sending it.
        assertEquals("reg-42", app.getRegistrationId());
    }

    /** A GCM broadcast reaches ExternalReceiver, which starts NotificationService; the service then runs it. */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the main looper lets the receiver run and start its service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The started service does not run by itself under Robolectric, so it is built from the
        // recorded intent, created and handed one start command.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // Exactly one service start is expected per broadcast.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
