/*
 * Abstract base for subscription back ends. It holds the product, offer, opt-in message and
 * SMS-pending deadline, and declares the hooks each back end supplies for subscribing, incoming
 * SMS, status outcomes and activity results. Subclasses share its plain int status codes. The
 * default setup only activates the join layout. Shared helpers record the NoMatch status and open
 * SubscriptionDialogActivity for the no-match or welcome screens.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import mobi.ixvavio.rnd.base.AsyncTaskBase;

public abstract class BaseSubscriptionModule
{
    /**
     * Negative, so it stays apart from the zero-based message codes below.
     */
    public static final int UNSUBBED = -2;

    /**
     * Result codes returned by the SMS modules' parseSmsMessage, e.g. CONFIRM when a confirmation
     * text is found.
     */
    public static final int CONFIRM = 0;
    public static final int WELCOME = 1;
    public static final int NOMATCH = 2;
    public static final int SMSPENDING = 3;
    public static final int SMSSENT = 4;

    protected String product;
    protected String offer;
    protected String optInDialogMessage;
    protected long smsPendingExpiry;
    /**
     * Minutes added to the current time by setSmsPendingExpiry when it is given zero.
     */
    protected int expiryInterval = 60;

    protected BaseSubscriptionModule(String product)
    {
        this.product = product;
    }

    public String getProduct()
    {
        return product;
    }

    public String getOffer()
    {
        return offer;
    }

    public void setOffer(String offer)
    {
        this.offer = offer;
    }

    public String getOptInDialogMessage()
    {
        return optInDialogMessage;
    }

    public void setOptInDialogMessage(String optInDialogMessage)
    {
        this.optInDialogMessage = optInDialogMessage;
    }

    public long getSmsPendingExpiry()
    {
        return smsPendingExpiry;
    }

    /**
     * Zero means "derive from now": with the default 60 minutes, 60 * 60 * 1000 = 3,600,000 ms are
     * added to the current time in milliseconds. Any non-zero value is stored unchanged.
     */
    public void setSmsPendingExpiry(long smsPendingExpiry)
    {
        if (smsPendingExpiry == 0)
        {
            Date expiry = new Date();
            expiry.setTime(System.currentTimeMillis() + (expiryInterval * 60 * 1000));
            this.smsPendingExpiry = expiry.getTime();
        }
        else
        {
            this.smsPendingExpiry = smsPendingExpiry;
        }
    }

    /**
     * The default ignores license and dialog and only activates the join layout. The Google Play
     * module overrides this to set up billing first, and the free modules override it to do
     * nothing.
     */
    public void setupSubscriptionModule(Context context, String license, ProgressDialog dialog, ActivateSubscription activateSub)
    {
        activateSub.activateLayout(context);
    }

    public abstract boolean subscribe(Context context, SubscriptionRequest request);

    public abstract void handleIncomingSms(Context context, String sender, String message, boolean subscriptionSms);

    public boolean isSubscriptionSms(String smsBody)
    {
        // Any body containing this marker counts as a subscription SMS. A null body throws from
        // contains, so callers must pass a string.
        if (smsBody.contains("Ixvavio Subscription Error"))
        {
            return true;
        }

        return false;
    }

    protected void handleNoMatchMessage(Context context)
    {
        // Records the NoMatch status before showing dialog selector 4. FLAG_ACTIVITY_NEW_TASK lets
        // the dialog start from a context that is not an Activity.
        SubscriptionManager.getInstance(context).setStatus("NoMatch");

        Intent nomatchIntent = new Intent(context, SubscriptionDialogActivity.class);
        nomatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nomatchIntent.putExtra("dialog", 4);
        context.startActivity(nomatchIntent);
    }

    protected void handleWelcomeMessage(Context context)
    {
        // Same pattern as the no-match case, with dialog selector 3 and no status change.
        Intent welcomeIntent = new Intent(context, SubscriptionDialogActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        welcomeIntent.putExtra("dialog", 3);
        context.startActivity(welcomeIntent);
    }

    public abstract void handleSubscribed(Context context, AsyncTaskBase<?> checkStatus);

    public abstract void handlePending(Context context);

    public abstract void handleSmsPending(Context context);

    public abstract void handleNotSubscribed(Context context);

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
}
