/*
 * Sends a Google Play purchase's token, payload and order id to the subscription API and acts on
 * the answer in callPostExecute. On an error it logs the error through a LogSubscriptionDataTask
 * and shows a dialog. It still stores the returned product and status, with an empty
 * subscribed-until value. On success it toasts the caller's message, stores the product with its
 * subscribed-until value, may replay a waiting send, and opens MainFragmentActivity. The context
 * is cast to Activity when complaining, so callers pass an Activity.
 */
package mobi.ixvavio.rnd.subscription.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SendTaskData;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.SubLogCategory;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.LogUtil;
import mobi.ixvavio.rnd.utils.asynctasks.LogSubscriptionDataTask;

import rnd.utilitylibrary.DialogUtility;

/**
 * Sends a Google Play purchase to the API. Once the API answers, it stores the subscription
 * locally and replays any message send that was waiting in the app state.
 */
public class DoGooglePlaySyncTask extends AsyncTaskBase<SubscriptionIsSubscribedResponse> {
    private static final String TAG = "billing";

    private String purchaseToken;
    private String payload;
    private String orderId;
    private Context context;

    /**
     * Sent only with the error log; the API call itself uses the token, payload and order id.
     */
    private String productId;

    /**
     * Text of the success toast. complain declares a local of the same name, which hides this
     * field inside that method.
     */
    private String message;

    public DoGooglePlaySyncTask(Context context, String purchaseToken, String payload, String orderId, String message , String productId) {
        super(context);
        this.context = context;
        this.purchaseToken = purchaseToken;
        this.payload = payload;
        this.orderId = orderId;
        this.message = message;
        this.productId = productId;
    }

    @Override
    protected SubscriptionIsSubscribedResponse callApiMethod() {
        return apiCallService.subscriptionGooglePlaySubscribe(purchaseToken, payload, orderId);
    }

    /**
     * Looks up the error text with hyphens turned into underscores, so a key "E-SOME-KEY" is
     * looked up as "E_SOME_KEY". When no text is found, the raw key itself is shown.
     */
    private void complain(String messageKey) {
        String message = appState.getErrorMessage(messageKey.replace("-", "_"));
        if (message == null) {
            message = messageKey;
        }

        // No dialog is built for an activity that is already closing.
        if(!((Activity) context).isFinishing()) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
            myAlertDialog.setTitle(R.string.errorTitle);
            myAlertDialog.setMessage(message);

            // Pressing OK finishes the activity, so the failed screen closes with the dialog.
            myAlertDialog.setNeutralButton(R.string.errorOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) context).finish();
                }
            });

            if(!((Activity)context).isFinishing()){
                myAlertDialog.show();
            }
        }

    }

    @Override
    protected void callPostExecute(SubscriptionIsSubscribedResponse result) {
        if (result.getError()!=null) {
            Map<String,String> logData = new HashMap<>();
            logData.put("message",result.getError());
            // The log task is started and then registered with the SessionManager.
            LogSubscriptionDataTask logSub=new LogSubscriptionDataTask(context,productId, SubLogCategory.ApiError,logData);
            logSub.execute();
            SessionManager.getInstance().addAsyncTask(logSub);
            // E_INVALID_PARAMS gets the fixed Google Play error dialog. Every other code gets its
            // looked-up text and is also written to the billing log.
            if ("E_INVALID_PARAMS".equals(result.getError())) {
                DialogUtility.showErrorDialog(context, R.string.googlePlayError, true);
            } else {
                complain(result.getError());
                LogUtil.info(TAG, result.getError());
            }

            // Runs for every error: the product and status from the response are stored, and the
            // empty string stands in for the subscribed-until value.
            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), "", result.getStatus());
        } else {
            LogUtil.info(TAG, "from api subscribedUntil " + result.getSubscribedUntil());


            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            SubscriptionManager.getInstance(context).setupSubscription(result.getProduct(), result.getSubscribedUntil(), result.getStatus());


            // A message whose send waited on this purchase is replayed from the app state, as the
            // status tasks do.
            SendTaskData taskData = appState.getSendTaskData();
            if (taskData != null && taskData.shouldExecuteSendTask()) {
                callAsyncTask(taskData);
            }

            // The extra showTab is set to 1 for MainFragmentActivity.
            Intent intent = new Intent(context, MainFragmentActivity.class);
            intent.putExtra("showTab", 1);
            context.startActivity(intent);

        }
    }

}
