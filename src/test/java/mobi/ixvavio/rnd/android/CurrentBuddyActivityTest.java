/*
 * Tests the buddy chats reached from tab 4. buddies links two users, the sender logs in, and
 * openBuddy clicks the buddy list's single row and launches the intent that click started. Each
 * test then sends through the reply box and checks the server's conversation or offline-message
 * store and the buddy's own API view. Whether the buddy's session is live decides the path. With
 * it expired, the reply box shows the offline hint and sends land in the server's offline
 * messages. A notification.service.receive broadcast carrying the buddy's nickname makes an open
 * chat reload, which is how read status and new rows show up.
 */
package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.api.JsonParser;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buddy chat that a tap on tab 4's row opens: live and offline messages, and removing a buddy.
 */
public class CurrentBuddyActivityTest extends ChatTestBase {

    /**
     * Expects exactly one buddy row and clicks it as a list item. The chat is launched from the
     * intent that click started.
     */
    private CurrentBuddyActivity openBuddy() throws Exception {
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        ListView list = rows((ListView) main.findViewById(R.id.listViewId), 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return launch(CurrentBuddyActivity.class, nextStarted());
    }

    @Test
    public void paidUserChatsWithAnOnlineBuddyWhoGetsTheMessage() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        CurrentBuddyActivity chat = openBuddy();
        // The chat opens with the buddies' earlier "hi Alice" message already shown.
        assertTrue(texts(chat.getWindow().getDecorView()).contains("hi Alice"));

        ((EditText) chat.findViewById(R.id.replyBox)).setText("hello buddy");
        chat.findViewById(R.id.send).performClick();
        awaitToast("Message sent");
        // The text is appended to the server's conversation and is the last message in Bob's view
        // of his buddy.
        assertEquals("hello buddy", last(server.conversations().get(0).messages).text);
        JsonArray bobsView = bob.call("buddy-list/get-list", "page", "1").getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonArray("messages");
        assertEquals("hello buddy", last(bobsView.asList()).getAsJsonObject().get("message_text").getAsString());
    }

    @Test
    public void aBuddyFromACountryNotInTheListShowsTheUnFlagInTheListAndTheChat() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device dave = user("27820000004", "Dave", "male");
        // Dave's country is set to xk through the API. The chat's flag view must then be drawn
        // from the un drawable.
        dave.call("profile/update-location", "country", "xk");
        buddies(alice, dave);
        loginApp(alice);
        CurrentBuddyActivity chat = openBuddy(); // through the buddy list's row
        assertEquals(R.drawable.un, shadowOf(((ImageView) chat.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineBuddyGetsAnOfflineMessageAndTheSenderLaterSeesItRead() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        // Expiring Bob's session makes him offline for Alice: the reply box shows the offline
        // hint, and the send is stored as an offline message addressed to Bob's server id.
        server.expireSession(bob.sessionId);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        CurrentBuddyActivity chat = openBuddy();
        EditText reply = (EditText) chat.findViewById(R.id.replyBox);
        assertEquals(chat.getString(R.string.replyOfflineHint), reply.getHint().toString());

        reply.setText("call me later");
        chat.findViewById(R.id.send).performClick();
        awaitToast("Message sent");
        assertEquals("call me later", server.offlineMessages().get(0).text);
        assertEquals(server.user(bob.phone).id, server.offlineMessages().get(0).to);

        // Bob's session id is reset before he starts a session and logs in again. His buddy list
        // then carries the stored message under offline_messages.
        bob.sessionId = "-";
        bob.call("session/start", "installation_id", bob.phone, "version", "android");
        bob.call("session/login", "phone_number", bob.phone, "password", bob.password, "country", bob.country);
        JsonObject bobsBuddy = bob.call("buddy-list/get-list", "page", "1").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("call me later", bobsBuddy.getAsJsonArray("offline_messages").get(0).getAsJsonObject().get("message_text").getAsString());

        // The broadcast with Bob's nickname makes the open chat reload. Row index 2, Alice's
        // offline message, gains a status once Bob has read it.
        chat.sendBroadcast(new Intent("notification.service.receive").putExtra("nickname", "Bob"));
        final ListView list = (ListView) chat.findViewById(R.id.chatHolder);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((MessageCarouselItem) list.getAdapter().getItem(2)).getMessageStatus() != null;
            }
        });
        rows(list, 3);
        // The status reads "read " followed by the server's readAt for that message. Alice's feed
        // also gets a delivery report for it.
        assertEquals("read " + server.offlineMessages().get(0).readAt, text(list.getChildAt(2), R.id.messageStatus));
        JsonObject receipt = alice.call("carousel/feed-items", "count", "7").getAsJsonArray("delivery_report_items").get(0).getAsJsonObject();
        assertEquals("call me later", receipt.get("message_text").getAsString());
    }

    @Test
    public void removingABuddyFromTheMenuEndsItForBothAndASecondRemoveFails() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        loginApp(alice);
        CurrentBuddyActivity chat = openBuddy();

        // Menu entry 0 removes the buddy. The app returns to tab 4, and the server drops the link
        // on both users.
        chat.findViewById(R.id.menuButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitToast("Buddy removed");
        assertEquals(4, nextStarted().getIntExtra("showTab", 0));
        assertTrue(server.user(alice.phone).buddies.isEmpty());
        assertTrue(server.user(bob.phone).buddies.isEmpty());

        // The still-open screen tries again. The server no longer knows the buddy, and the error
        // code appears in the toast.
        chat.findViewById(R.id.menuButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitToast("Could not remove buddy: E_NOT_FOUND");
    }

    @Test
    public void buddyChatStartedWithoutMessagesShowsTheFirstOnceAndRefreshes() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        server.expireSession(bob.sessionId);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        launch(CurrentBuddyActivity.class, new Intent()); // no buddy in the session, as after a restart
        // The buddy is put into the session by hand, with no messages, for the next launch to
        // read.
        SessionManager.getInstance().setSessionValue("buddyItem", JsonParser.getJsonObject("{\"buddy_id\":\""
                + server.user(bob.phone).id + "\",\"partner\":{\"nickname\":\"Bob\",\"country_code\":\"ZA\"}}", BuddyCarouselItem.class));
        CurrentBuddyActivity chat = launch(CurrentBuddyActivity.class, new Intent());
        ((EditText) chat.findViewById(R.id.replyBox)).setText("call me later");
        // The sent message shows at once as the only row and hides the no-messages text, before
        // the server's toast arrives.
        chat.findViewById(R.id.send).performClick();
        assertEquals(1, ((ListView) chat.findViewById(R.id.chatHolder)).getAdapter().getCount());
        assertFalse(chat.findViewById(R.id.noMessagesText).isShown());
        awaitToast("Message sent");

        // A fresh screen plus the broadcast reloads the chat, which is then expected to hold three
        // rows.
        chat = launch(CurrentBuddyActivity.class, new Intent());
        chat.sendBroadcast(new Intent("notification.service.receive").putExtra("nickname", "Bob"));
        rows((ListView) chat.findViewById(R.id.chatHolder), 3);
    }

    @Test
    public void theOtherBuddyChatScreenShowsOfflineMessagesToo() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        // Bob sends Alice an offline message through the API before she logs in.
        bob.call("send/send-offline-message", "buddy_id", server.user(alice.phone).id, "text", "call me later");
        loginApp(alice);
        openBuddy();
        // BuddyActivity gets an empty intent after openBuddy has opened this buddy. Its third row
        // holds Bob's offline message.
        BuddyActivity chat = launch(BuddyActivity.class, new Intent());
        assertEquals("call me later", text(rows((ListView) chat.findViewById(R.id.chatHolder), 3).getChildAt(2), R.id.messageText));
    }
}
