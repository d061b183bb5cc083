/*
 * Fetches the subscription status with subscriptionSync and stores it through SubscriptionManager.
 * On success it saves the product, subscribed-until value and status, then replays the send kept
 * in app state if that send is flagged to run. On an error it saves the product and status with an
 * empty subscribed-until value. DoUnsubscribeTask runs this task and waits for it to finish.
 */
package mobi.ixvavio.rnd.subscription.asynctasks;

import android.content.Context;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SendTaskData;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

public class SubscriptionStatusTask extends AsyncTaskBase<SubscriptionIsSubscribedResponse> {
    private boolean showProgressDialog;

    public SubscriptionStatusTask(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected SubscriptionIsSubscribedResponse callApiMethod() {
        return apiCallService.subscriptionSync();
    }

    @Override
    protected void callPostExecute(SubscriptionIsSubscribedResponse result) {
        if (showProgressDialog && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result.getError() == null) {
            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), result.getSubscribedUntil(), result.getStatus());
			// The send is replayed only when stored data exists and its shouldExecuteSendTask
			// returns true; otherwise nothing further runs.
			SendTaskData taskData = appState.getSendTaskData();
			if (taskData != null && taskData.shouldExecuteSendTask()) {
				callAsyncTask(taskData);
			}
        } else {
            //will set subscription is not valid

            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), "", result.getStatus());

        }
    }


}
