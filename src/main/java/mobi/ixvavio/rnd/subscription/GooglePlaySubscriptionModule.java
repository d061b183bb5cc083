/*
 * Subscribes the user through Google Play in-app billing and hands each purchase to
 * DoGooglePlaySyncTask. Setup builds an IabHelper from the license key and starts it
 * asynchronously; once ready it queries inventory and activates the join layout, and an
 * already-owned subscription is stored in GlobalApp and synced. subscribe launches the purchase
 * flow with the request's payload. The result reaches mPurchaseFinishedListener only after
 * handleActivityResult passes the activity result to the helper. mHelper, mContext and appState
 * are shared by these callbacks, and subscribe reports E_SUB_NOT_SUPPORTED until setup has created
 * mHelper.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowGoogleSubInfo;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.billing.util.IabHelper;
import mobi.ixvavio.rnd.billing.util.IabResult;
import mobi.ixvavio.rnd.billing.util.Inventory;
import mobi.ixvavio.rnd.billing.util.Purchase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.SubLogCategory;
import mobi.ixvavio.rnd.subscription.asynctasks.DoGooglePlaySyncTask;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.LogSubscriptionDataTask;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class GooglePlaySubscriptionModule extends BaseSubscriptionModule
{
    /**
     * Play product identifier used for the purchase flow, the inventory lookup, the sync task and
     * every LogSubscriptionDataTask entry in this class.
     */
    private static final String productId = "ixvavio_sub_2.99";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Debug tag, for logging
    static final String TAG = "IxvavioBilling";

    // The helper object
    private IabHelper mHelper;
    /**
     * Set only in setupBillingHelper and read by both listeners and retryMessage, so it is null
     * until setupSubscriptionModule has run with a non-blank license.
     */
    private Context mContext;

    // Global app reference for purchase data
    private GlobalApp appState;

    protected GooglePlaySubscriptionModule(String product)
    {
        super(product);
    }

    @Override
    public boolean subscribe(Context context, SubscriptionRequest request)
    {
        // True only when launchPurchaseFlow returned without throwing; every other path returns
        // false after logging and telling the user.
        boolean result = false;

        // retrieve the reference to global app and store it in appState variable.
        appState = request.getDataObject("appState", GlobalApp.class);

        // The ClickedJoin entry is logged before any check, so every tap is recorded whatever
        // happens next.
        LogSubscriptionDataTask dump = new LogSubscriptionDataTask(context, productId, SubLogCategory.ClickedJoin, null);
        dump.execute();
        SessionManager.getInstance().addAsyncTask(dump);

        // Covers both a helper that was never created and one reporting no subscription support;
        // both show the same dialog and log E_SUB_NOT_SUPPORTED=true.
        if (mHelper == null || !mHelper.subscriptionsSupported())
        {
            DialogUtility.showErrorDialog("E_SUB_NOT_SUPPORTED", context);
            HashMap<String, String> logData = new HashMap<String, String>();
            logData.put("E_SUB_NOT_SUPPORTED", "true");
            LogSubscriptionDataTask logSubData = new LogSubscriptionDataTask(context, productId, SubLogCategory.ClickedJoin, logData);
            logSubData.execute();
            SessionManager.getInstance().addAsyncTask(logSubData);
        }
        else
        {
            // check that we have the developer payload
            String apiPayload = request.getPayLoad();
            // The request's payload is sent to Play as the developer payload. A blank payload
            // starts no purchase, logs "no ApiPayload" and shows a retry dialog.
            if (!StringUtility.isEmptyOrWhitespace(apiPayload))
            {
                try
                {
                    // The context must be a ShowGoogleSubInfo activity for this cast. The purchase
                    // outcome arrives later in mPurchaseFinishedListener, tied to RC_REQUEST.
                    mHelper.launchPurchaseFlow((ShowGoogleSubInfo) context, productId, IabHelper.ITEM_TYPE_SUBS,
                                               RC_REQUEST, mPurchaseFinishedListener, apiPayload);
                    result = true;
                }
                catch (IllegalStateException e)
                {
                    // The helper throws IllegalStateException while another of its async
                    // operations is running. After the toast and logging, flagEndAsync clears that
                    // in-progress marker so a later tap can launch the flow again.
                    Toast.makeText(context, R.string.googlePlayRetry, Toast.LENGTH_SHORT).show();

                    Utility.logCaughtException(context, e, "ShowCTS launchPurchaseFlow");
                    mHelper.flagEndAsync();

                    HashMap<String, String> logData = new HashMap<String, String>();
                    logData.put("IllegalStateException", "true");
                    LogSubscriptionDataTask logSubData = new LogSubscriptionDataTask(context, productId, SubLogCategory.ClickedJoin, logData);
                    logSubData.execute();
                    SessionManager.getInstance().addAsyncTask(logSubData);
                }
            }
            else
            {
                HashMap<String, String> logData = new HashMap<String, String>();
                logData.put("no ApiPayload", "true");
                LogSubscriptionDataTask logSubData = new LogSubscriptionDataTask(context, productId, SubLogCategory.ClickedJoin, logData);
                logSubData.execute();
                SessionManager.getInstance().addAsyncTask(logSubData);

                DialogUtility.showErrorDialog(context, R.string.googlePlayRetry, true);
            }
        }

        return result;
    }

    @Override
    public void handleIncomingSms(Context context, String sender, String message, boolean subscriptionSms)
    {

    }

    @Override
    public void setupSubscriptionModule(Context context, String license, ProgressDialog dialog, ActivateSubscription activateSub)
    {
        // A blank license skips billing setup entirely: the user sees a retry dialog, "empty
        // license" is logged, and activateLayout is never called, so the join layout stays
        // inactive.
        if (!StringUtility.isEmptyOrWhitespace(license))
        {
            setupBillingHelper(context, license, dialog, activateSub);
        }
        else
        {
            DialogUtility.showErrorDialog(context, R.string.googlePlayRetry, true);
            LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(context, productId, SubLogCategory.ShowCts, "empty license");
            logSub.execute();
            SessionManager.getInstance().addAsyncTask(logSub);
        }
    }

    private void setupBillingHelper(final Context context, String base64EncodedPublicKey, final ProgressDialog dialog, final ActivateSubscription activateSub)
    {
        // mContext is stored before the helper starts, because the setup, inventory and purchase
        // callbacks and retryMessage all read it.
        mContext = context;
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // disable debug logging
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                // On a failed setup the helper is left unusable, the error is logged via
                // retryMessage, and activateLayout is not called.
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    mHelper.logDebug("Problem setting up In-app Billing: " + (result == null ? "" : result.getMessage()));
                    retryMessage(result.getMessage());
                }
                else
                {
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    mHelper.logDebug("Setup successful. Querying inventory.");
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(productId);
                    try
                    {
                        // The join layout is activated right after the inventory query is started,
                        // without waiting for its result. If either call throws, retryMessage
                        // reports it and the layout stays inactive.
                        mHelper.queryInventoryAsync(false, mGotInventoryListener);
                        activateSub.activateLayout(context);
                    }
                    catch (IllegalStateException e)
                    {
                        retryMessage(e.getMessage());
                    }
                    catch (NullPointerException e)
                    {
                        retryMessage(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Called when the inventory query completes. A failure logs the error and shows a retry toast.
     * An owned subscription is saved to GlobalApp, synced with the googleAlreadySubbed text and
     * logged in detail. No owned subscription logs subbed=false and shows googleUnsubbed.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure())
            {
                HashMap<String, String> logData = new HashMap<String, String>();
                logData.put("error", result.getMessage());
                LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.QueryInventory, logData);
                logSub.execute();
                SessionManager.getInstance().addAsyncTask(logSub);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.googlePlayRetry), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // does the user already own this subscription?
                Purchase subPurchase = inventory.getPurchase(productId);

                // A purchase without an order id is handled as not owned.
                if (subPurchase != null && subPurchase.getOrderId() != null)
                {
                    //Store data in global app
                    storePurchaseData(subPurchase.getToken(), subPurchase.getDeveloperPayload(), subPurchase.getOrderId());

                    // Storing first means a later ITEM_ALREADY_OWNED reply from the purchase flow
                    // can resync from the same fields.
                    syncPurchaseWithIxvavio(mContext, subPurchase.getToken(), subPurchase.getDeveloperPayload(), subPurchase.getOrderId(), mContext.getResources().getString(R.string.googleAlreadySubbed));

                    logSubscriptionData(subPurchase);
                }
                else
                {
                    HashMap<String, String> logData = new HashMap<String, String>();
                    logData.put("subbed", "false");
                    LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.QueryInventory, logData);
                    logSub.execute();
                    SessionManager.getInstance().addAsyncTask(logSub);

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.googleUnsubbed), Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    /**
     * Logs the message under "IABSetup" in the ShowCts category and shows a retry toast. HashMap
     * accepts a null message from an exception. This log task is not added to the session manager.
     */
    private void retryMessage(String errorMessage)
    {
        HashMap<String, String> logData = new HashMap<String, String>();
        logData.put("IABSetup", errorMessage);
        LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.ShowCts, logData);
        logSub.execute();

        Toast.makeText(mContext, mContext.getResources().getString(R.string.googlePlayRetry), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call starts a new DoGooglePlaySyncTask with productId and registers it with the
     * session, so repeated calls start repeated syncs.
     */
    public void syncPurchaseWithIxvavio(Context context, String purchaseToken, String developerPayload, String orderId, String optInMessage)
    {
        DoGooglePlaySyncTask syncTask = new DoGooglePlaySyncTask(context, purchaseToken, developerPayload, orderId, optInMessage, productId);
        syncTask.execute();
        SessionManager.getInstance().addAsyncTask(syncTask);
    }

    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Every purchase result, success or failure, is first logged with no extra data.
            LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.PurchaseFinished, null);
            logSub.execute();
            SessionManager.getInstance().addAsyncTask(logSub);

            // On failure the response code and message are logged. Only ITEM_ALREADY_OWNED leads
            // to recovery; any other failure ends after logging, with no flagEndAsync call here.
            if (result.isFailure())
            {
                mHelper.logDebug("purchase failed " + result.getMessage() + " " + result.getResponse());

                HashMap<String, String> logData = new HashMap<String, String>();
                logData.put("response", String.valueOf(result.getResponse()));
                logData.put("message", result.getMessage());
                LogSubscriptionDataTask purchaseDumpLog = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.PurchaseFinished, logData);
                purchaseDumpLog.execute();

                // Example: the inventory query at setup found an owned subscription and
                // storePurchaseData saved its token, payload and order id. The user taps join
                // anyway, Play answers ITEM_ALREADY_OWNED, and the sync is retried with those
                // saved fields and Play's message. If any field is null, googlePlayError is shown
                // instead.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                    // fetch stored data on user's previous purchase
                    String purchaseToken = appState.getPurchaseDataField("purchaseToken");
                    String payload = appState.getPurchaseDataField("payload");
                    String orderId = appState.getPurchaseDataField("orderId");

                    // if the global object has no data, display an error to user to retry
                    if (purchaseToken != null && payload != null && orderId != null)
                    {
                        // try to resync with ixvavio
                        syncPurchaseWithIxvavio(mContext, purchaseToken, payload, orderId, result.getMessage());
                    }
                    else
                    {
                        DialogUtility.showErrorDialog(mContext, R.string.googlePlayError, true);
                    }
                }
            }
            else
            {
                // Store the purchase details for future transactions
                storePurchaseData(purchase.getToken(), purchase.getDeveloperPayload(), purchase.getOrderId());

                // POST data to ixvavio
                syncPurchaseWithIxvavio(mContext, purchase.getToken(), purchase.getDeveloperPayload(), purchase.getOrderId(), mContext.getResources().getString(R.string.E_SUB_1005));

                // The purchase is stored before syncing so a later ITEM_ALREADY_OWNED reply can
                // reuse it. The success entry is logged after the sync task has started.
                HashMap<String, String> logData = new HashMap<String, String>();
                logData.put("success", "true");
                LogSubscriptionDataTask logSubDT = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.PurchaseFinished, logData);
                logSubDT.execute();
                SessionManager.getInstance().addAsyncTask(logSubDT);

                // kill incomplete async
                mHelper.flagEndAsync();
            }
        }
    };

    /**
     * Store purchase data such as order number, developer payload etc globally.
     *
     * @param purchaseToken       - purchase token
     * @param developerPayload    - developer payload
     * @param transactionIdentity - orderId
     */
    private void storePurchaseData(String purchaseToken, String developerPayload, String transactionIdentity)
    {
        // Replaces appState, which subscribe may have taken from the request, with the
        // application-wide GlobalApp. The listener's later reads then see this stored data.
        appState = ((GlobalApp) GlobalApp.context());
        // store the data into the global app
        appState.setPurchaseData(purchaseToken, developerPayload, transactionIdentity);
    }

    /**
     * Logs item type, order id, package name, sku, payload and token of an owned purchase in the
     * QueryInventory category.
     */
    private void logSubscriptionData(Purchase subPurchase)
    {
        HashMap<String, String> logData = new HashMap<String, String>();
        logData.put("itemType", subPurchase.getItemType());
        logData.put("orderId", subPurchase.getOrderId());
        logData.put("packageName", subPurchase.getPackageName());
        logData.put("sku", subPurchase.getSku());
        logData.put("payload", subPurchase.getDeveloperPayload());
        logData.put("token", subPurchase.getToken());
        LogSubscriptionDataTask dumpLog = new LogSubscriptionDataTask(mContext, productId, SubLogCategory.QueryInventory, logData);
        dumpLog.execute();
        SessionManager.getInstance().addAsyncTask(dumpLog);
    }

    /**
     * Returns false for any body, so the base class's error-marker check never applies to Play
     * subscriptions.
     */
    @Override
    public boolean isSubscriptionSms(String smsBody)
    {
        return false;
    }

    /**
     * Runs the caller's status task rather than a new one, then registers it with the session.
     */
    @Override
    public void handleSubscribed(Context context, AsyncTaskBase<?> checkStatus)
    {
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handlePending(Context context)
    {
        DialogUtility.showErrorDialog(context, R.string.subscribePending, false, R.string.optInDialogTitle);

        //On error let's do another status check.
        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handleSmsPending(Context context)
    {
        // Shows subscribePending, the same text as handlePending, then starts another status
        // check.
        DialogUtility.showErrorDialog(context, R.string.subscribePending, false, R.string.optInDialogTitle);

        //On error let's do another status check.
        SubscriptionStatusTask checkStatus = new SubscriptionStatusTask(context);
        checkStatus.execute();
        SessionManager.getInstance().addAsyncTask(checkStatus);
    }

    @Override
    public void handleNotSubscribed(Context context)
    {
        // Opens ShowGoogleSubInfo, the activity type that subscribe casts its context to when
        // launching the purchase flow.
        Intent subIntent = new Intent(context, ShowGoogleSubInfo.class);
        context.startActivity(subIntent);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            mHelper.logDebug("onActivityResult handled by IABUtil.");
        }
    }
}
