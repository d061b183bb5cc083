/*
 * Subscription module for free tiers that never sells anything. Instead it starts a
 * SubscriptionStatusTask check in answer to subscribe and to the pending, SMS-pending and
 * not-subscribed outcomes. Every one of these tasks except the one from subscribe is registered
 * with the session manager. Setup, incoming SMS and activity results do nothing, so setup never
 * activates the join layout here.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;

import rnd.utilitylibrary.DialogUtility;

public class FreeBaseSubscriptionModule extends BaseSubscriptionModule
{
    protected FreeBaseSubscriptionModule(String product)
    {
        super(product);
    }

    @Override
    public boolean subscribe(Context context, SubscriptionRequest request)
    {
        // The check starts and false is always returned. Unlike the other status tasks in this
        // class, this one is not added to the session manager.
        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        return false;
    }

    @Override
    public void handleIncomingSms(Context context, String sender, String message, boolean subscriptionSms)
    {

    }

    /**
     * Overrides the base default, so activateLayout is never called for free modules.
     */
    @Override
    public void setupSubscriptionModule(Context context, String license, ProgressDialog dialog, ActivateSubscription activateSub)
    {

    }

    @Override
    public void handleSubscribed(Context context, AsyncTaskBase<?> checkStatus)
    {
        // Runs the caller's task rather than a new one, then registers it with the session.
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handlePending(Context context)
    {
        // Shows the pending notice without closing, then starts a fresh status check.
        DialogUtility.showErrorDialog(context, R.string.subscribePending, false, R.string.optInDialogTitle);

        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handleSmsPending(Context context)
    {
        // Same flow as handlePending, with the SMS-pending text.
        DialogUtility.showErrorDialog(context, R.string.subscribeSmsPending, false, R.string.optInDialogTitle);

        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handleNotSubscribed(Context context)
    {
        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
}
