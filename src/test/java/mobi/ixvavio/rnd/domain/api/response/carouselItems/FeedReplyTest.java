/*
 * Robolectric tests for sending a reply from each kind of feed card, including the unpaid paths
 * that open ShowOpBillingSubInfo. aliceAndBob creates the two devices and their subscriptions, and
 * buddies optionally builds a conversation between them. openFeed logs the app in as alice and
 * launches the feed tab, after which awaitCard polls the carousel for a visible card. Some tests
 * first install an ApiServer subclass that counts or changes state per request path. Assertions
 * cover card visibility, the server's conversation and offline message records, and what the other
 * user's feed returns.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import apiserver.ApiServer;
import apiserver.Model.Conversation;
import apiserver.Model.Message;
import apiserver.Model.User;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowOpBillingSubInfo;
import mobi.ixvavio.rnd.subscription.Subscription;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/**
 * J12-J15, the paid replies from feed cards (shoutout, chat cards, online notice, delivery report),
 * each through SubscriptionManager.executeSubscriptionTrigger.
 */
public class FeedReplyTest extends AppTestBase {

    /**
     * Set by aliceAndBob, which each test calls before the other helpers.
     */
    private Device alice, bob;
    /**
     * Set by openFeed; index 0 is skipped when scanning for cards.
     */
    private LinearLayout wrapper;

    /** Alice is the app's user, Bob another phone; Bob is paid, Alice only if the test says so. */
    private void aliceAndBob(boolean alicePaid) throws Exception {
        alice = user("27820000001", "Alice", "female");
        bob = user("27820000002", "Bob", "male");
        server.markSubscribed(bob.phone, null);
        if (alicePaid) {
            server.markSubscribed(alice.phone, null);
        }
    }

    /** Bob replied to Alice's shoutout, and they became buddies on Alice's request. */
    private Conversation buddies() throws Exception {
        // The conversation starts with the shoutout and the reply as its first two messages, so
        // the next message sent lands at index 2.
        alice.call("send/shoutout", "text", "Who wants to chat");
        bob.call("send/shoutout-reply", "text", "I do", "shoutout_id", server.shoutouts().get(0).id);
        Conversation conversation = server.conversations().get(0);
        alice.call("buddy-list/add-buddy", "conversation_id", conversation.id);
        bob.call("buddy-list/accept-buddy", "conversation_id", conversation.id, "accept", "true",
                "contacts_request_id", server.conversations().get(0).requestId);
        return conversation;
    }

    /** Logs the app in as Alice (with the server's subscription state) and opens the feed tab. */
    private void openFeed() {
        // The app takes the subscription state the server has at this point; changes made
        // afterwards on the server are not known to the app until it asks again.
        loginApp(alice);
        MainFragmentActivity activity = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 1));
        wrapper = (LinearLayout) activity.findViewById(R.id.carouselItemHolder);
    }

    /** Waits for the shown card that holds a view with this id. */
    private View awaitCard(final int id) throws Exception {
        // The one-element array lets the anonymous Callable hand the view out. The loop keeps the
        // last visible match, and isShown is false for a GONE card, so a dismissed card is never
        // returned.
        final View[] found = new View[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 1; i < wrapper.getChildCount(); i++) {
                    if (wrapper.getChildAt(i).isShown() && wrapper.getChildAt(i).findViewById(id) != null) {
                        found[0] = wrapper.getChildAt(i);
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Both the text field and the send button are looked up inside this card, so another card's
     * fields are never touched.
     */
    private static void reply(View card, int editText, String text) {
        ((EditText) card.findViewById(editText)).setText(text);
        card.findViewById(R.id.send).performClick();
    }

    private static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(getTextOfLatestToast());
            }
        });
    }

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            texts.add(message.text);
        }
        return texts;
    }

    /** The messages of the conversations in another user's feed, as the server sends them. */
    private static String chatsSeenBy(Device user) throws Exception {
        // Returned as JSON text so that tests can look for a quoted message string in it.
        JsonArray conversations = user.call("carousel/feed-items", "count", "7").getAsJsonArray("conversation_items");
        return conversations.toString();
    }

    private void awaitMessages(final Conversation conversation, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The conversation is the server's own object, so its message list grows as
                // requests arrive; the count must match exactly.
                return conversation.messages.size() == count;
            }
        });
    }

    @Test
    public void subscribedUserRepliesToAShoutoutAndTheAuthorSeesTheReply() throws Exception {
        aliceAndBob(true);
        bob.call("send/shoutout", "text", "Anyone up?");
        openFeed();
        View card = awaitCard(R.id.send_shoutout_reply);
        // Clicking the shoutout body opens the card's send layout.
        card.findViewById(R.id.shoutoutHolder).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.sendLayout).getVisibility());
        reply(card, R.id.send_shoutout_reply, "Me!");
        awaitToast("Message sent");

        // After a successful reply the card is hidden, and the conversation begins with the
        // shoutout text followed by the reply.
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("[Anyone up?, Me!]", texts(server.conversations().get(0).messages).toString());
        String seen = bob.call("carousel/feed-items", "count", "7").getAsJsonArray("shoutout_reply_items").toString();
        assertTrue(seen, seen.contains("\"Me!\""));
    }

    /** Replaces the server replacement with one counting the shoutout replies that reach it. */
    private AtomicInteger countReplies() throws IOException {
        // Atomic because requests are handled on the server's thread while the test reads the
        // count on its own thread.
        final AtomicInteger replies = new AtomicInteger();
        replaceServer(new ApiServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("/send/shoutout-reply")) {
                    // Counted before super.handle, so requests the server turns down are counted
                    // too.
                    replies.incrementAndGet();
                }
                super.handle(exchange);
            }
        });
        return replies;
    }

    @Test
    public void unpaidReplyOpensTheBillingScreenAndSendsNothing() throws Exception {
        AtomicInteger replies = countReplies();
        aliceAndBob(false);
        bob.call("send/shoutout", "text", "Anyone up?");
        openFeed();
        // Kept so the wait below can compare references: it ends once the stored subscription is a
        // different object.
        final Subscription atLogin = SubscriptionManager.getInstance(app).getSubscription();
        View card = awaitCard(R.id.send_shoutout_reply);
        card.findViewById(R.id.shoutoutHolder).performClick();
        reply(card, R.id.send_shoutout_reply, "Me!");

        // The billing screen is started directly by the tap.
        assertEquals(ShowOpBillingSubInfo.class.getName(), nextStarted().getComponent().getClassName());
        // the gate's status sync stores the status anew; the message waits for a subscription
        await(new Callable<Boolean>() {
            public Boolean call() {
                return SubscriptionManager.getInstance(app).getSubscription() != atLogin;
            }
        });
        // The sleep and the looper idle give any queued send time to run before asserting that
        // none happened. The text is instead held in the app's send task data, and the card stays
        // visible.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, replies.get());
        assertEquals("Me!", app.getSendTaskData().getText());
        assertTrue(server.conversations().isEmpty());
        assertTrue(card.isShown());
    }

    @Test
    public void replyTurnedDownAsUnpaidIsRetriedOnlyOnceTheNewStatusIsStored() throws Exception {
        AtomicInteger replies = countReplies();
        aliceAndBob(true);
        bob.call("send/shoutout", "text", "Anyone up?");
        openFeed();
        alice.call("subscription/unsubscribe"); // on her other phone: the app still holds her paid
        View card = awaitCard(R.id.send_shoutout_reply);
        card.findViewById(R.id.shoutoutHolder).performClick();
        reply(card, R.id.send_shoutout_reply, "Me!");
        // The billing screen appears only after the server answers, so the wait polls for any
        // started activity.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(ShowOpBillingSubInfo.class.getName(), nextStarted().getComponent().getClassName());
        // One counted request means the refused reply was not sent again.
        assertEquals(1, replies.get());
    }

    @Test
    public void subscribedUserRepliesInlineOnBothChatCards() throws Exception {
        aliceAndBob(true);
        alice.call("send/shoutout", "text", "Who wants to chat");
        bob.call("send/shoutout-reply", "text", "I do", "shoutout_id", server.shoutouts().get(0).id);
        Conversation conversation = server.conversations().get(0);
        bob.call("send/conversation-message", "text", "Still there?", "conversation_id", conversation.id);
        openFeed();

        View replyCard = awaitCard(R.id.shoutoutReplyId);
        View body = replyCard.findViewById(R.id.convoListBody);
        long t = SystemClock.uptimeMillis();
        // A raw ACTION_DOWN on the reply card's body opens its send layout; the chat card below
        // uses performClick instead.
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, replyCard.findViewById(R.id.sendLayout).getVisibility());
        reply(replyCard, R.id.sendConversationReply, "Hi Bob");
        // Four messages: the shoutout, the reply, the question, and this inline reply.
        awaitMessages(conversation, 4);

        // The same conversation also appears on a second card type, whose send goes into the same
        // message list.
        View chatCard = awaitCard(R.id.conversationHolder);
        chatCard.findViewById(R.id.convoListBody).performClick();
        assertEquals(View.VISIBLE, chatCard.findViewById(R.id.sendLayout).getVisibility());
        reply(chatCard, R.id.sendConversationReply, "Yes, still here");
        awaitMessages(conversation, 5);

        assertEquals("[Who wants to chat, I do, Still there?, Hi Bob, Yes, still here]",
                texts(conversation.messages).toString());
        String seen = chatsSeenBy(bob);
        assertTrue(seen, seen.contains("\"Yes, still here\""));
    }

    @Test
    public void subscribedUserStartsAChatFromAnOnlineNotice() throws Exception {
        aliceAndBob(true);
        Conversation conversation = buddies();
        openFeed();
        // On the online-notice card the text field itself is found by the startBuddyConversation
        // id.
        reply(awaitCard(R.id.startBuddyConversation), R.id.startBuddyConversation, "Hey buddy");
        awaitToast("Shoutout sent");
        // Three messages: the two from buddies plus this one at index 2.
        awaitMessages(conversation, 3);

        assertEquals("Hey buddy", conversation.messages.get(2).text);
        assertTrue(chatsSeenBy(bob).contains("\"Hey buddy\""));
    }

    @Test
    public void subscribedUserRepliesToADeliveryReport() throws Exception {
        aliceAndBob(true);
        Conversation conversation = buddies();
        alice.call("send/send-offline-message", "text", "Call me", "buddy_id", server.user(bob.phone).id);
        bob.call("buddy-list/get-list");
        openFeed();
        View card = awaitCard(R.id.deliveryReply);
        // The delivery report card shows the original offline text.
        assertTrue(texts(card), texts(card).contains("Call me"));
        reply(card, R.id.deliveryReply, "Calling now");
        awaitToast("Message sent");

        assertEquals("Calling now", conversation.messages.get(2).text);
        assertTrue(chatsSeenBy(bob).contains("\"Calling now\""));
    }

    @Test
    public void repliesToAnOfflineBuddyBecomeOfflineMessages() throws Exception {
        aliceAndBob(true);
        buddies();
        alice.call("send/send-offline-message", "text", "Call me", "buddy_id", server.user(bob.phone).id);
        bob.call("buddy-list/get-list");
        // Expiring the other user's session puts him offline, so both replies must go out as
        // offline messages.
        server.expireSession(bob.sessionId);
        openFeed();
        reply(awaitCard(R.id.startBuddyConversation), R.id.startBuddyConversation, "Are you there?");
        reply(awaitCard(R.id.deliveryReply), R.id.deliveryReply, "Ring me later");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.offlineMessages().size() == 3;
            }
        });

        // Three offline messages: the first one plus the two replies; the conversation keeps only
        // its two opening messages.
        List<String> sent = texts(server.offlineMessages());
        assertTrue(sent.toString(), sent.contains("Are you there?") && sent.contains("Ring me later"));
        assertEquals(2, server.conversations().get(0).messages.size());
    }

    @Test
    public void anOfflineMessageTurnedDownAsUnpaidStoresTheNewStatus() throws Exception {
        replaceServer(new ApiServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("/send/send-offline-message")) {
                    User her = user(alice.phone); // her subscription ends just then
                    her.status = "Unsubscribed";
                    // Changed before super.handle, so the server already sees the sender as unpaid
                    // when it handles this very request.
                    her.subscribedUntil = "";
                }
                super.handle(exchange);
            }
        });
        aliceAndBob(true);
        buddies();
        server.expireSession(bob.sessionId);
        openFeed();
        // The app still holds her as paid after login, so the reply is attempted.
        assertTrue(SubscriptionManager.getInstance(app).isSubscribed());
        reply(awaitCard(R.id.startBuddyConversation), R.id.startBuddyConversation, "Are you there?");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The refusal must make the app store the unpaid status.
                return !SubscriptionManager.getInstance(app).isSubscribed();
            }
        });
        assertTrue(server.offlineMessages().isEmpty());
    }

    @Test
    public void blankRepliesAreRefusedOnEveryCardThatChecks() throws Exception {
        aliceAndBob(true);
        Conversation conversation = buddies();
        bob.call("send/conversation-message", "text", "Still there?", "conversation_id", conversation.id);
        bob.call("send/shoutout", "text", "Anyone up?");
        openFeed();
        // Each pair is the id that finds the card and the id of its text field; on the shoutout
        // and online-notice cards these are the same view.
        int[][] cards = {{R.id.send_shoutout_reply, R.id.send_shoutout_reply}, {R.id.shoutoutReplyId, R.id.sendConversationReply},
                {R.id.conversationHolder, R.id.sendConversationReply}, {R.id.startBuddyConversation, R.id.startBuddyConversation}};
        for (int[] card : cards) {
            View shown = awaitCard(card[0]);
            // Clears earlier toasts so one left over from a previous card cannot satisfy the
            // check.
            ShadowToast.reset();
            reply(shown, card[1], "  ");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Please type something first", getTextOfLatestToast());
            assertTrue(shown.isShown());
        }
        // Still the two messages from buddies plus the question, so no blank reply was stored.
        assertEquals(3, conversation.messages.size());
        assertTrue(server.offlineMessages().isEmpty());
    }
}
