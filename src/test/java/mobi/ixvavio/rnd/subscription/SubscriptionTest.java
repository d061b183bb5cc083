/*
 * Robolectric tests that drive the app against a test server and check how a chat message sent
 * without an active subscription is held back until a status sync, an operator SMS exchange or a
 * store purchase lets it out. Before each test, the SMS manager singleton is cleared, Alice and
 * Bob are created, Bob is marked subscribed, and his reply to Alice's shoutout sets up the
 * conversation that sent() reads. Helpers poll conditions with await, read started intents and
 * dialogs, and fake incoming SMS by building a PDU and broadcasting it to a freshly registered
 * receiver. Assertions read the SubscriptionManager singleton, toasts, the last sent SMS and the
 * server's subscription log.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apiserver.Model;
import mobi.ixvavio.rnd.AppTestBase;
import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.DoLoginActivity;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowGoogleSubInfo;
import mobi.ixvavio.rnd.android.ShowOpBillingSubInfo;
import mobi.ixvavio.rnd.android.UnsubscribeActivity;
import mobi.ixvavio.rnd.android.sms.AppSmsManager;
import mobi.ixvavio.rnd.billing.util.IabHelper;
import mobi.ixvavio.rnd.billing.util.Purchase;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server, app, user, launch, await, awaitText, nextStarted and loginApp used throughout come
 * from AppTestBase or its parents, since nothing here declares or imports them.
 */
public class SubscriptionTest extends AppTestBase {

    /**
     * Used both as the receiver's filter and as the action of the faked broadcast, so the two
     * always match.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Both are created again before each test; alice is the user whose subscription varies, and
     * bob is subscribed from the start.
     */
    private Device alice, bob;

    @Before
    public void chatWithBob() throws Exception {
        Field sms = AppSmsManager.class.getDeclaredField("instance"); // keeps the first context it gets
        sms.setAccessible(true);
        // Setting the static field to null makes the next getInstance build an instance on this
        // test's context rather than reuse one from an earlier test.
        sms.set(null, null);
        alice = user("27820000001", "Alice", "female");
        bob = user("27820000002", "Bob", "male");
        // Bob gets no product, only the subscribed mark, so his reply and the conversation exist
        // before any test changes Alice's status.
        server.markSubscribed(bob.phone, null);
        alice.call("send/shoutout", "text", "Anyone around?");
        // The reply to the first shoutout makes the conversation at index 0 that sent() searches.
        bob.call("send/shoutout-reply", "shoutout_id", server.shoutouts().get(0).id, "text", "Hi Alice");
    }

    /** Alice opens her chat with Bob from her chat list. */
    private ChatActivity openChat() throws Exception {
        // Tab 3 is the chat list; once Bob's row shows, clicking it queues a ChatActivity intent,
        // which nextStarted hands to launch.
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        awaitText(main, "Bob");
        ((ListView) main.findViewById(R.id.listViewId)).getChildAt(0).performClick();
        return launch(ChatActivity.class, nextStarted());
    }

    /**
     * Whether the text reaches the server depends on the subscription gate, so callers check with
     * sent or awaitSent afterwards.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.replyBox)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    /**
     * Looks only in the first conversation and matches the whole text exactly; false when no
     * message matches.
     */
    private boolean sent(String text) {
        for (Model.Message message : server.conversations().get(0).messages) {
            if (message.text.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls sent(text) through await until it turns true.
     */
    private void awaitSent(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sent(text);
            }
        });
    }

    /** Waits until a status sync that the app started has set up the subscription again. */
    private void awaitSync() throws Exception {
        // Compares references, so any new Subscription object counts as a sync, even one equal in
        // content; before is captured ahead of the wait so a quick sync is not missed.
        final Subscription before = SubscriptionManager.getInstance(app).getSubscription();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return SubscriptionManager.getInstance(app).getSubscription() != before;
            }
        });
    }

    /**
     * Returns the first logged entry of that kind, or null while none is logged, which lets tests
     * poll for an entry or assert its absence.
     */
    private Model.Entry logged(String kind) {
        for (Model.Entry entry : server.subscriptionLog()) {
            if (entry.kind.equals(kind)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Looks the DialogFragment up by tag and casts its dialog; with no fragment under that tag,
     * getDialog is called on null and the test fails.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String dialogText(FragmentActivity activity, String tag) {
        // String.valueOf turns the CharSequence message into a String for assertEquals; a null
        // message becomes "null".
        return String.valueOf(shadowOf(dialog(activity, tag)).getMessage());
    }

    private static String alertText() {
        // Reads the newest AlertDialog shown anywhere, not one tied to a given activity.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The "dialog" extra of the SubscriptionDialogActivity that the app started next. */
    private int nextDialog() {
        Intent intent = nextStarted();
        assertEquals(SubscriptionDialogActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra gives -1, which matches none of the SHOW_ constants, so a wrong intent
        // fails the caller's assert.
        return intent.getIntExtra("dialog", -1);
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // Null after clearLastSentTextMessageParams until the app sends another SMS.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** An SMS-DELIVER PDU as the radio hands it over: no SMSC, the sender, UCS-2 text. */
    private static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third byte is the number of sender digits, 5 for "31234", not the number of bytes
        // written for them below.
        out.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // An odd digit count is padded with F so the loop always has a pair: "31234" becomes
        // "31234F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its two digits swapped and parsed as hex so the F pad
            // becomes 15: "31234F" gives 0x13, 0x32, 0xF4.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(new byte[]{0x00, 0x08, 0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        // UTF-16BE gives two bytes per character for these texts, so "yes" would give a 6-byte
        // body and a length byte of 6.
        byte[] body = text.getBytes("UTF-16BE");
        // write(int) keeps only the low 8 bits, so the encoded body must stay within 255 bytes.
        out.write(body.length);
        out.write(body);
        return out.toByteArray();
    }

    /** The system hands each SMS to a new receiver; Robolectric keeps one per manifest entry, so it is renewed. */
    private void receiveSms(String from, String text) throws Exception {
        // Every earlier SubscriptionSmsReceiver is unregistered so the broadcast reaches only the
        // new instance.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof SubscriptionSmsReceiver) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        app.registerReceiver(new SubscriptionSmsReceiver(), new IntentFilter(SMS_RECEIVED));
        // The pdus extra holds one PDU here, and the "3gpp" format tells the platform parser which
        // layout the bytes follow.
        app.sendBroadcast(new Intent(SMS_RECEIVED).putExtra("pdus", new Object[]{pdu(from, text)}).putExtra("format", "3gpp"));
        // Idling the main looper runs onReceive and what it posts before the test reads started
        // activities or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginSyncsTheServersStatusAndProductIntoTheModule() throws Exception {
        // The status and product are on the server before login, so the sync that login runs
        // carries both into SubscriptionManager.
        server.markSubscribed(alice.phone, "benten_R2_daily");
        final DoLoginActivity login = launch(DoLoginActivity.class, new Intent());
        // The button gets its listener only once the login screen is ready, so a click before that
        // would do nothing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(R.id.loginOkBtn).hasOnClickListeners();
            }
        });
        ((EditText) login.findViewById(R.id.idLoginPhone)).setText(alice.phone);
        ((EditText) login.findViewById(R.id.idLoginPassword)).setText(alice.password);
        login.findViewById(R.id.loginOkBtn).performClick();
        // peekNextStartedActivity leaves the intent queued, so waiting on it does not consume it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // The product sent by the server decides which module class the manager builds.
        assertTrue(SubscriptionManager.getInstance(app).getModule() instanceof MtnSubscriptionModule);
        assertTrue(SubscriptionManager.getInstance(app).isSubscribed());
        // a new process reads it back from the prefs
        SubscriptionManager.getInstance(app).resetSubscription();
        assertTrue(SubscriptionManager.getInstance(app).getModule() instanceof MtnSubscriptionModule);
        assertEquals(SubscriptionManager.STATUS_SUBBED, SubscriptionManager.getInstance(app).getStatus());
    }

    @Test
    public void operatorSmsBilling() throws Exception {
        // Alice was never marked subscribed, so her first message must be held.
        loginApp(alice);
        send(openChat(), "Hello Bob");
        // The send starts a status sync; once it has run, the text is not on the server and the
        // billing screen is the next intent.
        awaitSync();
        assertFalse(sent("Hello Bob"));
        Intent billing = nextStarted();
        assertEquals(ShowOpBillingSubInfo.class.getName(), billing.getComponent().getClassName());
        ShowOpBillingSubInfo screen = launch(ShowOpBillingSubInfo.class, billing);
        // Tapping activate closes the screen and sends the join SMS, read back below through the
        // shadow SmsManager.
        screen.findViewById(R.id.activateLayout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("44082", lastSms().getDestinationAddress());
        assertEquals("appjoin " + alice.phone, lastSms().getText());

        // the radio reports the SMS sent: the module says so while the status is SmsPending
        lastSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The sent report starts SubscriptionDialogActivity, which shows its message in the dialog
        // fragment under that tag.
        assertEquals("Subscription SMS sent", dialogText(launch(SubscriptionDialogActivity.class, nextStarted()), "subscriptionSmsSentDialog"));

        // the operator asks for confirmation; OK replies "yes" to it
        receiveSms("31234", "Reply YES to confirm your Ixvavio subscription");
        SubscriptionDialogActivity optIn = launch(SubscriptionDialogActivity.class, nextStarted());
        assertEquals("Reply YES to confirm your Ixvavio subscription", dialogText(optIn, "subscriptionOptinDialog"));
        // The positive button replies "yes" to the number the confirmation came from, and the
        // status becomes pending.
        dialog(optIn, "subscriptionOptinDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31234", lastSms().getDestinationAddress());
        assertEquals("yes", lastSms().getText());
        assertEquals(SubscriptionManager.STATUS_PENDING, SubscriptionManager.getInstance(app).getStatus());

        // the operator bills Alice and welcomes her: the status comes from the server, and the reply goes out
        server.markSubscribed(alice.phone, "benten_smesh_R2_daily");
        // The welcome SMS starts the dialog activity again; launching it shows the welcome toast,
        // and the held "Hello Bob" goes out once the status is subscribed.
        receiveSms("31234", "Your Ixvavio wap link is http://ixvavio.example/");
        launch(SubscriptionDialogActivity.class, nextStarted());
        assertTrue(ShadowToast.showedToast("Welcome! You are now subscribed"));
        awaitSent("Hello Bob");
        assertTrue(SubscriptionManager.getInstance(app).isSubscribed());
    }

    @Test
    public void googlePlayAnswersUnpaidUntilTheStoreHoldsAPurchase() throws Exception {
        // Alice has the store product but no subscription, so the gate opens the store screen.
        server.setProduct(alice.phone, "google_play");
        // The payload kept from login must come back both in the purchase and in the server's log
        // entry.
        String payload = loginApp(alice).getPayload();
        send(openChat(), "Hello Bob");
        Intent play = nextStarted();
        assertEquals(ShowGoogleSubInfo.class.getName(), play.getComponent().getClassName());
        ShowGoogleSubInfo screen = launch(ShowGoogleSubInfo.class, play);
        assertEquals("Your subscription is no longer active", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.activateLayout).performClick(); // the stand-in's purchase flow ends cancelled
        assertTrue(screen.isFinishing());
        // A cancelled purchase flow still logs PurchaseFinished, but no google-play-subscribe
        // entry yet.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return logged("PurchaseFinished") != null;
            }
        });
        assertNull(logged("google-play-subscribe"));

        // Alice buys on the store, which confirms the purchase to the server
        IabHelper.addPurchaseForTest(new Purchase(IabHelper.ITEM_TYPE_SUBS, "GPA.1", app.getPackageName(), "ixvavio_sub_2.99", "token-1", payload));
        server.markSubscribed(alice.phone, "google_play");
        // Opening the screen again with the same intent finds the stored purchase and reports its
        // token, order id and payload to the server.
        launch(ShowGoogleSubInfo.class, play);
        awaitSent("Hello Bob");
        Model.Entry subscribe = logged("google-play-subscribe");
        assertEquals("token-1", subscribe.params.get("purchase_token"));
        assertEquals("GPA.1", subscribe.params.get("order_id"));
        assertEquals(payload, subscribe.params.get("payload"));
        assertTrue(ShadowToast.showedToast("You are already subscribed"));
        assertTrue(SubscriptionManager.getInstance(app).isSubscribed());
        // The screen ends by starting the main activity on tab 1.
        assertEquals(1, nextStarted().getIntExtra("showTab", 0));
    }

    @Test
    public void aStoredSendWithoutIdsForATaskNoneTakesCrashesNothing() throws Exception {
        server.markSubscribed(alice.phone, null);
        loginApp(alice);
        // The stored send names a voice note task with empty ids; the sync must finish without
        // sending the text.
        app.saveSendTaskData("SendVoiceNoteTask", "Hello Bob", "", "");
        // The sync is run directly rather than through a chat send, and await waits for it to
        // reach FINISHED.
        final SubscriptionStatusTask sync = new SubscriptionStatusTask(launch(MainFragmentActivity.class, new Intent()));
        sync.execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sync.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        assertFalse(sent("Hello Bob"));
    }

    @Test
    public void freeOfferOnlyRefreshesTheStatus() throws Exception {
        server.setProduct(alice.phone, "free_sub");
        loginApp(alice);
        ChatActivity chat = openChat();
        send(chat, "Hello Bob");
        // The sync runs, but no screen is started and the message stays held until the server
        // holds the free offer.
        awaitSync();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(sent("Hello Bob"));
        assertTrue(SubscriptionManager.getInstance(app).getModule() instanceof FreeSubSubscriptionModule);

        // once the server holds the free offer, the refresh sends the waiting message
        server.markSubscribed(alice.phone, "free_sub");
        send(chat, "Still there?");
        awaitSent("Still there?");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unsubscribeRecordsTheReasonAndLeavesTheMenu() throws Exception {
        server.markSubscribed(alice.phone, "benten_smesh_R2_daily");
        loginApp(alice);
        // Tab 5 holds the unsubscribe link.
        launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 5)).findViewById(R.id.unsubText).performClick();
        UnsubscribeActivity screen = launch(UnsubscribeActivity.class, nextStarted());
        ((Spinner) screen.findViewById(R.id.unSubReasonsSp)).setSelection(2);
        screen.findViewById(R.id.unsubButtonId).performClick();
        assertEquals("Are you sure you want to unsubscribe?", alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server call ends by starting an activity; peeking keeps that intent for launch
        // below.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals("You have been unsubscribed", ShadowToast.getTextOfLatestToast());
        assertEquals("Unsubscribed", server.user(alice.phone).status);
        assertEquals("3", logged("unsubscribe").params.get("reason_id"));
        MainFragmentActivity menu = launch(MainFragmentActivity.class, nextStarted());
        // The menu opened after unsubscribing no longer shows the unsubscribe link.
        assertFalse(menu.findViewById(R.id.unsubText).isShown());
    }

    @Test
    public void gateBranchesPerModule() throws Exception {
        loginApp(alice);
        ChatActivity chat = openChat();
        SubscriptionManager manager = SubscriptionManager.getInstance(app);

        // subscribed, by a date still ahead: the message goes out
        manager.setupSubscription("free_google_play", "2099-01-01 00:00:00", "Unsubscribed");
        server.markSubscribed(alice.phone, "free_google_play");
        send(chat, "paid");
        awaitSent("paid");
        // Unsubscribing on the server makes later sends go through the gate again.
        alice.call("subscription/unsubscribe", "reason_id", "1");

        // SMS modules: pending and an expired SmsPending show the pending screen; NoMatch its own
        manager.setupSubscription("benten_R2_cellc_daily", "", "Pending");
        send(chat, "hi");
        assertEquals(SubscriptionDialogActivity.SHOW_PENDING, nextDialog());
        manager.setupSubscription("benten_R2_cellc_daily", "", "SmsPending");
        send(chat, "hi");
        assertEquals(SubscriptionDialogActivity.SHOW_PENDING, nextDialog());
        manager.setupSubscription("benten_R2_cellc_daily", "", "NoMatch");
        send(chat, "hi");
        assertEquals(SubscriptionDialogActivity.SHOW_NO_MATCH, nextDialog());
        // Sending under NoMatch also leaves the manager's status at STATUS_NO_MATCH.
        assertEquals(SubscriptionManager.STATUS_NO_MATCH, manager.getStatus());

        // SmsPending within its hour: a confirm SMS already in the inbox gives the opt-in
        ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor inbox = new MatrixCursor(new String[]{"body", "address"});
                inbox.addRow(new Object[]{"Reply YES to confirm your Ixvavio subscription", "31234"});
                return inbox;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        manager.setupSubscription("benten_smesh_R2_daily", "", "SmsPending");
        manager.getModule().setSmsPendingExpiry(0);
        send(chat, "hi");
        Intent optIn = nextStarted();
        assertEquals(SubscriptionDialogActivity.SHOW_OPT_IN, optIn.getIntExtra("dialog", -1));
        // The opt-in intent carries the confirm sender as msisdn, so the reply goes back to that
        // number.
        assertEquals("31234", optIn.getStringExtra("msisdn"));

        // Google Play and free modules answer with a dialog on the screen
        manager.setupSubscription("google_play", "", "Pending");
        send(chat, "hi");
        assertEquals("Your subscription is pending", alertText());
        manager.setupSubscription("free_90_days", "", "SmsPending");
        send(chat, "hi");
        assertEquals("Waiting for your subscription SMS", alertText());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachSmsModuleJoinsThroughItsShortCode() throws Exception {
        loginApp(alice);
        // Each pair is a product and its join prefix; an unknown product takes the default
        // "appjoin ".
        String[][] joins = {{"benten_smesh_R2_daily", "appjoin "}, {"benten_R2_cellc_affiliate_daily", "appjoin "},
                {"benten_R2_daily", "appjoin "}, {"unknown_product", "appjoin "}, {"vodacom_er_billing", "joiner "}};
        for (String[] join : joins) {
            // Status Never before each tap, so the join SMS is sent every time.
            SubscriptionManager.getInstance(app).setupSubscription(join[0], "", "Never");
            launch(ShowOpBillingSubInfo.class, new Intent()).findViewById(R.id.activateLayout).performClick();
            assertEquals("44082", lastSms().getDestinationAddress());
            // The product name is the assertion message, naming the row that failed.
            assertEquals(join[0], join[1] + alice.phone, lastSms().getText());
        }
        // ER waits for no SmsPending, so a sent report shows nothing
        assertEquals(SubscriptionManager.STATUS_NEVER, SubscriptionManager.getInstance(app).getStatus());
        // The last SMS belongs to the last row, whose module sets no SmsPending status, so its
        // report starts nothing.
        lastSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // the others do, with what the radio reported
        SubscriptionManager.getInstance(app).setupSubscription("benten_R2_daily", "", "Never");
        launch(ShowOpBillingSubInfo.class, new Intent()).findViewById(R.id.activateLayout).performClick();
        // Joining under these modules sets STATUS_PENDING_SMS, so the sent report is handled.
        assertEquals(SubscriptionManager.STATUS_PENDING_SMS, SubscriptionManager.getInstance(app).getStatus());
        lastSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();
        // RESULT_ERROR_RADIO_OFF is turned into the "no network" text carried in the started
        // intent's message extra.
        assertEquals("SMS could not be sent: no network", nextStarted().getStringExtra("message"));

        // a pending user who taps join again is told so, and no SMS goes
        SubscriptionManager.getInstance(app).setStatus("Pending");
        // Clearing makes a null lastSms prove that the second tap sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        launch(ShowOpBillingSubInfo.class, new Intent()).findViewById(R.id.activateLayout).performClick();
        assertEquals("Your subscription is pending", alertText());
        assertNull(lastSms());
    }
}
