package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.junit.Test;

import java.util.List;

import apiserver.Model;
import mobi.ixvavio.rnd.ChatTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BuddyActivityTest extends ChatTestBase {

    /** Tab 4, a tap on the buddy's row, and the buddy chat that it starts. */
    private BuddyActivity openBuddy(int row, int rows) throws Exception {
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 4));
        ListView list = rows((ListView) main.findViewById(R.id.listViewId), rows);
        list.performItemClick(list.getChildAt(row), row, row);
        return launch(BuddyActivity.class, nextStarted());
    }

    private void send(BuddyActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.replyBox)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    @Test
    public void paidUserChatsWithAnOnlineBuddyWhoGetsTheMessage() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        BuddyActivity chat = openBuddy(0, 1);
        assertTrue(texts(chat.getWindow().getDecorView()).contains("hi Alice"));

        send(chat, "hello buddy");
        awaitToast("Message sent");
        List<Model.Message> messages = server.conversations().get(0).messages;
        assertEquals("hello buddy", last(messages).text);
        JsonArray bobsView = bob.call("buddy-list/get-list", "page", "1").getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonArray("messages");
        assertEquals("hello buddy", last(bobsView.asList()).getAsJsonObject().get("message_text").getAsString());
    }

    @Test
    public void anOfflineBuddyIsHintedAndALiveMessageToThemIsRefused() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        buddies(alice, bob);
        server.expireSession(bob.sessionId);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        BuddyActivity chat = openBuddy(0, 1);
        assertEquals("Bob is offline", ((EditText) chat.findViewById(R.id.replyBox)).getHint().toString());

        send(chat, "hello buddy");
        awaitToast("Your buddy is offline.");
        assertEquals(2, server.conversations().get(0).messages.size());
        assertTrue(server.offlineMessages().isEmpty());
    }
}
