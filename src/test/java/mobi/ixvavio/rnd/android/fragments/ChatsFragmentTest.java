/*
 * Tests the chats tab (showTab 3): the partner's name, flag, last message and unread marker;
 * opening a chat; updates that arrive after a notification broadcast; a recycled row; the empty
 * view; and closing chats one at a time or several at once. Conversations are set up on the server
 * through ChatTestBase before the app logs in. Closing checks the app list, the server's left set
 * and the notice the partner gets from conversation/get-list.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatsFragmentTest extends ChatTestBase {

    /**
     * Launches tab 3 and returns its list once rows has seen the given row count.
     */
    private ListView chats(int count) throws Exception {
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        return rows((ListView) main.findViewById(R.id.listViewId), count);
    }

    private String leftNotice(Device partner) throws Exception {
        // Reads the partner's first conversation from page 1 and returns its has_left_conversation
        // text.
        JsonObject chat = partner.call("conversation/get-list", "page", "1").getAsJsonArray("conversations").get(0).getAsJsonObject();
        return chat.get("has_left_conversation").getAsString();
    }

    @Test
    public void chatListShowsPartnerFlagLastMessageAndUnreadUntilOpened() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        Device carol = user("27820000003", "Carol", "female");
        // The two conversations are set up with the users in opposite argument order; Bob's row
        // then shows the unread marker and Carol's does not.
        conversation(alice, bob, "hi Alice");
        conversation(carol, alice, "hi Carol");
        loginApp(alice);
        ListView list = chats(2);

        View bobRow = list.getChildAt(0), carolRow = list.getChildAt(1);
        assertEquals("Bob", text(bobRow, R.id.nameText));
        assertEquals("hi Alice", text(bobRow, R.id.lastMessage));
        // Bob's row shows the za flag drawable.
        assertEquals(R.drawable.za, shadowOf(((ImageView) bobRow.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.newMsgInd).getVisibility());
        assertEquals("Carol", text(carolRow, R.id.nameText));
        assertEquals(View.GONE, carolRow.findViewById(R.id.newMsgInd).getVisibility());

        // The click starts ChatActivity and stores Bob's conversation in the session; a fresh view
        // for row 0 then hides the unread marker.
        bobRow.performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Bob", SessionManager.getInstance().getSessionValue("conversation", ConversationAdapterItem.class).getPartner().getNickname());
        View again = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, again.findViewById(R.id.newMsgInd).getVisibility());
    }

    @Test
    public void aChatOpenedByIdAfterPushesReachedTheChatListShowsTheNewestMessage() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        String id = conversation(alice, bob, "hi Alice");
        loginApp(alice);
        ListView list = chats(1);
        for (String message : new String[]{"are you there?", "hello?"}) {
            // After each message, the test sends a notification.service.receive broadcast with the
            // conversation id and waits for row 0 to show that message.
            bob.call("send/conversation-message", "conversation_id", id, "text", message);
            app.sendBroadcast(new Intent("notification.service.receive").putExtra("conversation_id", id));
            // rows is called inside the wait so each check reads the current first row.
            await(() -> message.equals(text(rows(list, 1).getChildAt(0), R.id.lastMessage)));
        }
        // ChatActivity opened by id after both broadcasts shows the last message, "hello?".
        awaitText(launch(ChatActivity.class, new Intent().putExtra("conversation_id", id)), "hello?");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a phone, bytes that are no image give no picture
    public void aRecycledRowShowsAPartnerPictureNotLoadedAsLoading() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device carol = user("27820000003", "Carol", "female");
        conversation(alice, user("27820000002", "Bob", "male"), "hi Alice");
        conversation(carol, alice, "hi Carol");
        unreadablePicture(carol);
        loginApp(alice);
        ListView list = chats(2);

        // Position 1 is built with Bob's row as the convertView; Carol's undecodable picture
        // leaves no drawable and keeps the loading view visible.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list); // Bob's row: he has no picture
        assertEquals("Carol", text(recycled, R.id.nameText));
        assertNull(((ImageView) recycled.findViewById(R.id.profilePic)).getDrawable());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.shLoading).getVisibility());
    }

    @Test
    public void aPartnerFromACountryNotInTheListShowsTheUnFlagInTheListAndTheChat() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device dave = user("27820000004", "Dave", "male");
        // Dave's country is set to "xk", which the list row and the chat header both show as the
        // un flag.
        dave.call("profile/update-location", "country", "xk");
        String id = conversation(alice, dave, "hi Alice");
        loginApp(alice);
        View row = chats(1).getChildAt(0);
        assertEquals(R.drawable.un, shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("conversation_id", id));
        awaitText(chat, "hi Alice");
        assertEquals(R.drawable.un, shadowOf(((ImageView) chat.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyChatListShowsTheEmptyView() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        // The empty view is found by its bold string resource.
        awaitText(main, main.getString(R.string.emptyChatsBold));
    }

    @Test
    public void closingAChatFromItsMenuLeavesItAndThePartnerSeesTheUserLeft() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        String id = conversation(alice, bob, "hi Alice");
        loginApp(alice);
        ListView list = chats(1);

        // Opens the row's context menu; item 2 closes the chat.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        awaitToast("Conversation closed");
        // The closed chat is removed from the list, Alice's user id is added to the server
        // conversation's left set, and Bob's notice names her.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(server.conversations().get(0).left.contains(server.user(alice.phone).id));
        assertEquals("Alice has left the conversation", leftNotice(bob));
    }

    @Test
    public void closingTickedChatsClosesOnlyThoseAndTheirPartnersSeeTheUserLeft() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        Device carol = user("27820000003", "Carol", "female");
        Device dan = user("27820000004", "Dan", "male");
        conversation(alice, bob, "hi Alice");
        conversation(alice, carol, "hello Alice");
        conversation(alice, dan, "hey Alice");
        loginApp(alice);
        ListView list = chats(3);

        ((CheckBox) list.getChildAt(0).findViewById(R.id.closeChat)).setChecked(true);
        ((CheckBox) list.getChildAt(2).findViewById(R.id.closeChat)).setChecked(true);
        // The close button is looked up from the list's root view, since it sits outside the list.
        list.getRootView().findViewById(R.id.deleteChatsButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close the selected chats?", shadowOf(confirm).getMessage());
        // Confirming closes only the ticked rows 0 and 2, Bob's and Dan's, leaving Carol's as the
        // only item.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitToast("Conversations closed");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carol", ((ConversationAdapterItem) list.getAdapter().getItem(0)).getPartner().getNickname());
        assertEquals("Alice has left the conversation", leftNotice(bob));
        assertEquals("Alice has left the conversation", leftNotice(dan));
        // Carol's conversation, second on the server, has an empty left set.
        assertTrue(server.conversations().get(1).left.isEmpty());
    }
}
