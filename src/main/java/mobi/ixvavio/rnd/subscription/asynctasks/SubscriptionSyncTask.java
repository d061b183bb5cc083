/*
 * Makes the same subscriptionSync call as SubscriptionStatusTask and handles the answer step for
 * step in the same way. On success the returned product, subscribed-until value and status go to
 * SubscriptionManager, and a stored send flagged to run is replayed. On an error the product and
 * status are stored with an empty subscribed-until value, and no send is replayed. The two task
 * classes are separate types with identical behaviour.
 */
package mobi.ixvavio.rnd.subscription.asynctasks;

import android.content.Context;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SendTaskData;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

public class SubscriptionSyncTask extends AsyncTaskBase<SubscriptionIsSubscribedResponse> {

    private boolean showProgressDialog;

    public SubscriptionSyncTask(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void callPostExecute(SubscriptionIsSubscribedResponse result) {
        if (showProgressDialog && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result.getError() == null) {
            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), result.getSubscribedUntil(), result.getStatus());
            // Replays only when the app state holds send data and that data reports it should run.
            SendTaskData taskData = appState.getSendTaskData();
            if (taskData != null && taskData.shouldExecuteSendTask()) {
                callAsyncTask(taskData);
            }
        } else {
            //will set subscription is not valid

            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), "", result.getStatus());

        }
    }

    @Override
    protected SubscriptionIsSubscribedResponse callApiMethod() {
        return apiCallService.subscriptionSync();
    }

}
