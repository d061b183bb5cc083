/*
 * Process-wide access point for one Subscription, held in a static field that the lazily created
 * singleton and every instance method share. getInstance(Context) fills that field from the
 * GlobalApp copy, or else runs SubscriptionStatusTask and waits for it; getInstance with a
 * response builds a new Subscription from the response fields and stores it on GlobalApp.
 * executeSubscriptionTrigger reads the status and hands control to the product's module, which
 * carries the SMS, pending and billing behaviour.
 */
package mobi.ixvavio.rnd.subscription;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;

import rnd.utilitylibrary.StringUtility;

public class SubscriptionManager {

    public static final int STATUS_SUBBED = 1;
    public static final int STATUS_NEVER = 2;
    public static final int STATUS_PENDING = 3;
    public static final int STATUS_NO_MATCH = 4;
    public static final int STATUS_UNSUBBED = 5;
    public static final int STATUS_PENDING_SMS = 6;

    /**
     * Null until loaded or built; resetSubscription clears it, and the next getInstance(Context)
     * reloads it from GlobalApp.
     */
    private static Subscription subscription;

    public static SubscriptionManager getInstance(Context context) {

        // loadSubscriptionSharedPrefs assigns the field as a side effect, so this test
        // short-circuits once the field is set. Otherwise the status task runs and get() blocks
        // the calling thread until the task ends; interruption or failure is only printed, and the
        // singleton is returned even if the field is still null.
        if(subscription != null || loadSubscriptionSharedPrefs(context)) {
            //already loaded
        } else {

            try {
                final SubscriptionStatusTask statusTask = new SubscriptionStatusTask(context);
                statusTask.execute();
                statusTask.get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return SubscriptionManagerHolder.INSTANCE;
    }

    /**
     * Creates a subscription if one doesn't exist, otherwise returns an instance
     * @param context The context
     * @param subscriptionResponse The response parameters used to create a module
     * @return A SubscriptionManager instance
     */
    public static SubscriptionManager getInstance(Context context, SubscriptionIsSubscribedResponse subscriptionResponse) {

        if(subscription == null) {

            // The Subscription must exist before the setters below, which write into it, and the
            // module must be set before setOffer, which calls getModule().
            subscription = new Subscription();

            setSubscribedUntil(subscriptionResponse.getSubscribedUntil());
            subscription.setStatus(convertStatus(subscriptionResponse.getStatus()));
            subscription.setModule(SubscriptionModuleFactory.getSubscriptionModule(subscriptionResponse.getProduct()));
            setOffer(subscriptionResponse.getOffer());

            GlobalApp app = ((GlobalApp) context.getApplicationContext());
            // Stores it on the application object so that later getInstance(Context) calls can
            // restore it.
            app.setSubscription(subscription);

            if(subscription == null) {
                throw new ApplicationRuntimeException("no subscription");
            }
            return SubscriptionManagerHolder.INSTANCE;
        }
        else {
            // Here the field is non-null, so getInstance(null) never touches the null context and
            // only returns the singleton; the response is ignored.
            return getInstance(null);
        }
    }

    //load the subscription held by the application, returns whether one exists
    private static boolean loadSubscriptionSharedPrefs(Context context) {

        GlobalApp app = ((GlobalApp)context.getApplicationContext());
        subscription = app.getSubscription();

        return (subscription != null);
    }

    public Subscription getSubscription(){ return subscription;}

    public boolean isSubscribed() {
        boolean isSubscribed = false;
        if(subscription != null) {
            Date currentDate = new Date();
            Date subbedUntil = new Date(subscription.getSubscribedUntil());
            String currentDateInFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
            String subbedUntilInFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(subbedUntil);
            // Either test is enough: a subscribedUntil later than now counts as subscribed even
            // when the status is Unsubscribed, and STATUS_SUBBED counts even after that time has
            // passed.
            if(subbedUntil.after(currentDate) || subscription.getStatus() == STATUS_SUBBED) {
                isSubscribed = true;
            }
        }
        return isSubscribed;
    }

    public boolean isSubscriptionSet() {
        return (subscription != null);
    }

    public BaseSubscriptionModule getModule(){
        return subscription != null ? subscription.getModule() : null;
    }

    public Subscription setupSubscription(String product, String subscribedUntil, String status){

        subscription = new Subscription();

        setSubscriptionModule(product);
        setSubscribedUntil(subscribedUntil);
        setStatus(status);

        return subscription;
    }

    public void setSubscriptionModule(String product) {
        subscription.setModule(SubscriptionModuleFactory.getSubscriptionModule(product));
    }

    public static void setSubscribedUntil(String subscribedUntil){

        // Parses the text as yyyy-MM-dd HH:mm:ss in UTC into epoch milliseconds; blank or
        // unparseable input leaves the previous subscribedUntil untouched. Because the method is
        // static, the field must already be set.
        if(!StringUtility.isEmptyOrWhitespace(subscribedUntil)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                long longDate = formatter.parse(subscribedUntil).getTime();
                subscription.setSubscribedUntil(longDate);

            } catch(ParseException pe) {
                //unparseable date - just pass through
            } catch(Exception e) {
                //general exception in parsing - just pass through
            }
        }
    }

    public void setStatus(String status){
        subscription.setStatus(convertStatus(status));
    }

    //converts a status string to its status constant, -1 if unknown
    private static int convertStatus(String status) {
        // Exact, case-sensitive matches, each tested on its own; null or any other text gives -1,
        // e.g. "pending" in lower case gives -1 while "Pending" gives 3.
        int statusInt = -1;

        if("SmsPending".equals(status)) {
            statusInt = STATUS_PENDING_SMS;
        }
        if("Pending".equals(status))
        { statusInt = STATUS_PENDING; }
        if("Subscribed".equals(status))
        { statusInt = STATUS_SUBBED; }
        if("Unsubscribed".equals(status))
        { statusInt = STATUS_UNSUBBED; }
        if("Never".equals(status))
        { statusInt = STATUS_NEVER; }
        if("NoMatch".equals(status))
        { statusInt = STATUS_NO_MATCH; }

        return statusInt;
    }

    private static void setOffer(String offer) {
        subscription.getModule().setOffer(offer);
    }

    public int getStatus() {
        // With no subscription loaded the call throws, and the catch turns that into
        // STATUS_SUBBED.
        try {
            return subscription.getStatus();
        }
        catch(Exception e) {
            //exception thrown return default status subbed
            return STATUS_SUBBED;
        }
    }

	/*
    * execute subscription trigger - this is the central point for subscription handling.
    */
    public void executeSubscriptionTrigger(Context context, AsyncTaskBase<?> asyncTask, String text, String id, String attachmentId) {

        //save data (sendTask, message, recipient)
        GlobalApp appState = ((GlobalApp)context.getApplicationContext());
        // The task's type, text, id and attachment id are stored on the application before any
        // status branch runs, including the branches that do not send.
        appState.saveSendTaskData(parseMessageType(asyncTask), text, id, attachmentId);

        //check subscription status, pending or unsubbed do not send the message else send.
        if(getStatus() == STATUS_PENDING) {
            // Branch order matters: Pending, SmsPending and NoMatch are checked before
            // isSubscribed, so a Pending status with a future subscribedUntil goes to
            // handlePending and the task is not executed.
            subscription.getModule().handlePending(context);
        } else if(getStatus() == STATUS_PENDING_SMS) {
            subscription.getModule().handleSmsPending(context);
        } else if(getStatus() == STATUS_NO_MATCH) {
            subscription.getModule().handleNoMatchMessage(context);
        } else if(isSubscribed()) {
            subscription.getModule().handleSubscribed(context, asyncTask);
        } else {
            subscription.getModule().handleNotSubscribed(context);
        }
    }



    /**
     * Same status dispatch without a task; a subscribed user falls through with no action.
     */
    public void executeSubscriptionTrigger(Context context) {

        if(getStatus() == STATUS_PENDING) {
            subscription.getModule().handlePending(context);
        } else if(getStatus() == STATUS_PENDING_SMS) {
            //check the messages in the inbox for confirm and reply
            subscription.getModule().handleSmsPending(context);
        } else if(getStatus() == STATUS_NO_MATCH) {
            subscription.getModule().handleNoMatchMessage(context);
        } else if(!isSubscribed()) {
            subscription.getModule().handleNotSubscribed(context);
        }

    }


    private String parseMessageType(AsyncTaskBase<?> asyncTask) {
        //take the simple class name, or the inner class name for nested tasks
        String[] splitString = asyncTask.getClass().getName().split("\\.");
        int length = splitString.length;
        String messageType = splitString[length - 1];
        if (messageType.contains("$")) {
            messageType = messageType.split("\\$")[1];
        }
        return messageType;
    }

    public void resetSubscription() {
        subscription = null;
    }

    /**
     * Holds the singleton instance.
     */
    private static class SubscriptionManagerHolder {

        /**
         * Created on first access to the holder class; JVM class initialisation makes this lazy
         * and thread-safe.
         */
        private static final SubscriptionManager INSTANCE = new SubscriptionManager();
    }

}
