/*
 * Asks the API to cancel the subscription with the given reason id, then refreshes the local
 * state. The caller's progress dialog is dismissed first, but only while the activity is not
 * finishing. On success it clears the stored send data and runs a SubscriptionStatusTask, blocking
 * on get() until it ends. Only then does it toast success and open MainFragmentActivity with
 * showTab 5. If that wait is interrupted or fails, the exception is only printed, and neither the
 * toast nor the navigation happens. On an API error, only the error toast appears.
 */
package mobi.ixvavio.rnd.subscription.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;

public class DoUnsubscribeTask extends AsyncTaskBase<SubscriptionIsSubscribedResponse> {
    private String reasonId;
    private ProgressDialog progressDialog;

    public DoUnsubscribeTask(Context context, String reasonId, ProgressDialog progressDialog) {
        super(context);
        this.reasonId = reasonId;
        this.progressDialog = progressDialog;
    }

    @Override
    protected SubscriptionIsSubscribedResponse callApiMethod() {
        return apiCallService.subscriptionUnsubscribe(reasonId);
    }

    @Override
    protected void callPostExecute(SubscriptionIsSubscribedResponse result) {
        if(!((Activity)context).isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (result.getError() == null) {
            try {

                // Cleared before the status sync, which on success replays a stored send that is
                // flagged to run.
                appState.clearSendTaskData();

                SubscriptionStatusTask statusTask = new SubscriptionStatusTask(context);
                statusTask.execute();
                statusTask.get();
                Toast.makeText(context, R.string.unsubToastSuccess, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(context, MainFragmentActivity.class);
                intent.putExtra("showTab", 5);
                context.startActivity(intent);

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(context, R.string.unsubToastError, Toast.LENGTH_SHORT).show();
        }
    }


}
