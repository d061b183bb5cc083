/*
 * Drives the partner chat screen against a test server. Each test creates users and a conversation
 * through Device calls and logs one of them into the app. It then opens the chat, either by
 * tapping a row of tab 3's list or by passing a conversation_id extra. After acting through views,
 * menus and dialogs, it checks the result in the UI (toasts, texts, started intents) and on the
 * server's model or the partner's own API view. Server-side state such as subscription or picture
 * approval is set before loginApp. The helpers give the shared steps: open, send, pick a menu
 * item, and wait for the server's message count.
 */
package mobi.ixvavio.rnd.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import apiserver.Model;
import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.api.JsonParser;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends ChatTestBase {

    /**
     * Sent as the picture value of media/upload-media in the first test. The reply's code is then
     * approved and later compared with the stored message attachment.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /** Tab 3, a tap on the chat's row, and the chat screen that it starts. */
    private ChatActivity openChat(int row, int rows) throws Exception {
        // row is the position to tap and rows the row count the list is expected to hold. Calling
        // getChildAt(row) on a row that is not there returns null, so both must match what the
        // server returns for this user.
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        rows((ListView) main.findViewById(R.id.listViewId), rows).getChildAt(row).performClick();
        // The tap only records a started intent. The chat is launched from that intent, so it
        // receives whatever extras the list put in it.
        return launch(ChatActivity.class, nextStarted());
    }

    /**
     * Fills the reply box, then taps send, as a user does. Callers then wait for the pending
     * bubble, a toast or a started screen.
     */
    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.replyBox)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    /**
     * Opens the chat menu and clicks an entry of the latest alert dialog by position. Going by the
     * toasts the tests expect, 0 sends a buddy request and 2 closes the conversation.
     */
    private void menu(ChatActivity chat, int item) {
        chat.findViewById(R.id.menuButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * messages is the server's live list for the conversation, so the condition sees new entries
     * as they arrive. count includes the conversation's earlier messages. In the first test, 4 is
     * the two messages already there plus the new text and picture, which land at indices 2 and 3.
     */
    private void awaitMessages(final List<Model.Message> messages, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.size() == count;
            }
        });
    }

    @Test
    public void paidUserSendsTextAndOwnPictureAndThePartnerGetsBoth() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        String id = conversation(alice, bob, "hi Alice");
        // The upload reply's items[0].code names the picture. It is approved and Alice is marked
        // subscribed before login, so the gallery has one picture to offer and her sends are not
        // gated.
        String picture = alice.call("media/upload-media", "picture", PNG).getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();
        server.approvePicture(picture);
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        ChatActivity chat = openChat(0, 1);
        // Kept as a reference to the server's list, so that later reads see messages sent through
        // the screen.
        List<Model.Message> messages = server.conversations().get(0).messages;

        send(chat, "hello Bob");
        // The new bubble first reads the text with a pending line under it. The send toast is
        // awaited separately.
        awaitText(chat, "hello Bob\npending");
        awaitToast("Message sent");

        // The attach button opens a popup window, and the first entry of its grid opens the
        // picture gallery inside the chat.
        chat.findViewById(R.id.attachMediaButton).performClick();
        GridView menu = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mediaMenuGridView);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        final GridView gallery = (GridView) chat.findViewById(R.id.shoutoutGallery);
        // The gallery's adapter is set later, so wait until it exists and holds exactly the one
        // approved picture before tapping it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1;
            }
        });
        // Selects gallery item 0 with no view. The sendPic button then sends the selected picture.
        gallery.performItemClick(null, 0, 0);
        chat.findViewById(R.id.sendPic).performClick();
        awaitMessages(messages, 4);

        assertEquals("hello Bob", messages.get(2).text);
        assertEquals(picture, messages.get(3).attachment);
        // Bob's view of the same conversation must list the two new messages at the same indices,
        // with the picture exposed through an attachment_url field.
        JsonArray bobsView = bob.call("conversation/get-list", "page", "1").getAsJsonArray("conversations")
                .get(0).getAsJsonObject().getAsJsonArray("messages");
        assertEquals("hello Bob", bobsView.get(2).getAsJsonObject().get("message_text").getAsString());
        assertTrue(bobsView.get(3).getAsJsonObject().has("attachment_url"));
        // The conversation also appears first among the conversation items of Bob's feed.
        JsonObject feed = bob.call("carousel/feed-items", "count", "7");
        assertEquals(id, feed.getAsJsonArray("conversation_items").get(0).getAsJsonObject().get("conversation_id").getAsString());

        // A plain text sent after the picture must not reuse it: the last row of the chat list has
        // no attachment URL.
        send(chat, "bye");
        ListView list = (ListView) chat.findViewById(R.id.chatHolder);
        assertNull(((MessageCarouselItem) list.getAdapter().getItem(list.getCount() - 1)).getAttachmentUrl());
    }

    @Test
    public void openedByConversationIdTheChatIsFetchedAndAnUnknownIdClosesTheScreen() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        String id = conversation(alice, user("27820000002", "Bob", "male"), "hi Alice");
        loginApp(alice);
        // With only a conversation_id, the screen loads the conversation itself. Its first message
        // and the partner's nickname then appear in the window.
        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("conversation_id", id));
        awaitText(chat, "hi Alice");
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Bob"));

        // An id the server doesn't know makes the screen show the no-messages string as a toast
        // and finish.
        chat = launch(ChatActivity.class, new Intent().putExtra("conversation_id", "c0"));
        awaitToast(chat.getString(R.string.noMessagesChat));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void unpaidSendGetsTheGateAndGoesOutOnlyOnceTheStatusSyncFindsItPaid() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        conversation(alice, bob, "hi Alice");
        loginApp(alice);
        ChatActivity chat = openChat(0, 1);
        List<Model.Message> messages = server.conversations().get(0).messages;

        send(chat, "hello Bob");
        // Without a subscription, send starts the billing info screen instead of posting the
        // message.
        assertEquals(ShowOpBillingSubInfo.class.getName(), nextStarted().getComponent().getClassName());
        // The held message is kept in the app's send task data, which is read back here by its
        // text.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSendTaskData() != null && "hello Bob".equals(app.getSendTaskData().getText());
            }
        });
        // Only the server's subscription flag changes. The next send then goes out and toasts.
        server.markSubscribed(alice.phone, null);
        send(chat, "are you there?");
        awaitToast("Message sent");
        // The second send also starts the billing screen. The server holds only one new message,
        // the second text, and the held send task data is cleared.
        assertEquals(ShowOpBillingSubInfo.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(3, messages.size());
        assertEquals("are you there?", messages.get(2).text);
        assertNull(app.getSendTaskData());
    }

    @Test
    public void closingFromTheChatMenuLeavesItAndThePartnerClosesWhatIsLeft() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        conversation(alice, bob, "hi Alice");
        loginApp(alice);
        // Menu entry 2 closes the conversation. The app then returns to the tab screen on tab 3.
        menu(openChat(0, 1), 2);
        awaitToast("Conversation closed");
        Intent tabs = nextStarted();
        assertEquals(MainFragmentActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(3, tabs.getIntExtra("showTab", 0));

        // Bob's chat shows Alice's leave notice and hides the reply box.
        loginApp(bob);
        ChatActivity chat = openChat(0, 1);
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Alice has left the conversation"));
        assertFalse(chat.findViewById(R.id.replyBox).isShown());
        // Cleared so the close toast awaited below cannot be Alice's earlier one.
        ShadowToast.reset();
        chat.findViewById(R.id.closeChat).performClick();
        assertTrue(chat.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat); // as finishing does
        // Once both sides have closed it, the server's conversation list ends up empty.
        awaitToast("Conversation closed");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.conversations().isEmpty();
            }
        });
    }

    @Test
    public void closingAChatAlreadyClosedOnAnotherPhoneSaysSoAndStays() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        String id = conversation(alice, user("27820000002", "Bob", "male"), "hi Alice");
        loginApp(alice);
        ChatActivity chat = openChat(0, 1);
        // Alice closes the conversation through the API while the screen stays open, so the menu's
        // close reaches a conversation the server no longer finds.
        alice.call("conversation/close", "conversation_id", id);
        menu(chat, 2);
        // The failure toast appends the E_NOT_FOUND string, and no screen is started, so the user
        // stays in the chat.
        awaitToast("Could not close conversation: " + chat.getString(R.string.E_NOT_FOUND));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buddyRequestFromTheChatMenuReachesThePartnerOnceOnly() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        String id = conversation(alice, bob, "hi Alice");
        loginApp(alice);
        ChatActivity chat = openChat(0, 1);

        menu(chat, 0);
        awaitToast("Buddy request sent");
        // Bob reads the request id from his conversation list and accepts it through the API,
        // which makes the two of them buddies.
        String request = bob.call("conversation/get-list", "page", "1").getAsJsonArray("conversations").get(0)
                .getAsJsonObject().get("contacts_request_id").getAsString();
        bob.call("buddy-list/accept-buddy", "contacts_request_id", request, "accept", "true", "conversation_id", id);

        // A second request from the same menu now fails with the already-buddies string.
        menu(chat, 0);
        awaitToast("Could not send buddy request: " + chat.getString(R.string.E_ALREADY_BUDDIES));
    }

    @Test
    public void partnerAcceptsOneBuddyRequestAndRejectsAnother() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        Device carol = user("27820000003", "Carol", "female");
        // Alice and Carol each send Bob a request from their own conversation. As the assertions
        // show, Bob's list has Alice's row at 0 and Carol's at 1.
        alice.call("buddy-list/add-buddy", "conversation_id", conversation(alice, bob, "hi Alice"));
        carol.call("buddy-list/add-buddy", "conversation_id", conversation(carol, bob, "hi Carol"));
        loginApp(bob);

        ChatActivity chat = openChat(0, 2);
        awaitText(chat, "Alice wants to be your buddy");
        chat.findViewById(R.id.acceptButtonId).performClick();
        awaitText(chat, "Alice is now your buddy");
        // Once the request is accepted, the reject button is hidden.
        assertFalse(chat.findViewById(R.id.rejectButtonId).isShown());
        chat = openChat(1, 2);
        chat.findViewById(R.id.rejectButtonId).performClick();
        awaitText(chat, "Buddy request declined");

        // Only Alice becomes Bob's buddy. The rejected conversation, index 1 on the server, no
        // longer has a request id.
        assertEquals(1, server.user(bob.phone).buddies.size());
        assertTrue(server.user(alice.phone).buddies.contains(server.user(bob.phone).id));
        assertTrue(server.user(carol.phone).buddies.isEmpty());
        assertNull(server.conversations().get(1).requestId);
    }

    @Test
    public void openedByIdEitherChatScreenOffersThePartnersBuddyRequest() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        Device bob = user("27820000002", "Bob", "male");
        String id = conversation(alice, bob, "hi Alice");
        bob.call("buddy-list/add-buddy", "conversation_id", id);
        loginApp(alice);
        // Both chat screens, opened by id alone, show Bob's pending request to Alice.
        awaitText(launch(ChatActivity.class, new Intent().putExtra("conversation_id", id)), "Bob wants to be your buddy");
        awaitText(launch(CurrentChatActivity.class, new Intent().putExtra("conversation_id", id)), "Bob wants to be your buddy");
    }

    @Test
    public void aFailedFirstLoadDropsTheLoaderAndItsErrorClosesTheScreen() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        // With the server stopped, the screen's first load cannot succeed.
        server.stop();
        final ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("conversation_id", "c1"));
        // The progress dialog goes away when the load fails, leaving the error dialog shown.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !chat.progressDialog.isShowing();
            }
        });
        // Dismissing every shown dialog, the error one included, is what makes the screen finish.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.isFinishing();
            }
        });
    }

    @Test
    public void aChatWhoseLeftNoticeIsEmptyStillOffersAddBuddy() throws Exception {
        loginApp(user("27820000001", "Alice", "female"));
        // The conversation is put straight into the session with an empty has_left_conversation
        // and no messages. The chat is then launched with no extras, so it shows this session
        // value.
        SessionManager.getInstance().setSessionValue("conversation", JsonParser.getJsonObject("{\"conversation_id\":\"c1\","
                + "\"has_left_conversation\":\"\",\"partner\":{\"nickname\":\"Bob\",\"country_code\":\"ZA\"},\"messages\":[]}",
                ConversationAdapterItem.class));
        // Menu entry 0 still sends a buddy request. c1 is unknown to the server, so the
        // E_NOT_FOUND toast shows that the request was actually made.
        menu(launch(ChatActivity.class, new Intent()), 0);
        awaitToast("Could not send buddy request: " + app.getString(R.string.E_NOT_FOUND));
    }
}
