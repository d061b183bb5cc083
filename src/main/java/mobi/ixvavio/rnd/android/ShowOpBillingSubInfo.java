/*
 * Runs the same subscription setup as the Google subscription screen, on the same layout. It hides
 * the action bar and builds a subscription request from the stored credentials. It stores that
 * request with the activation layout and context, then sets up the shared subscription module with
 * the license key and an activation callback. It adds no handling of activity results.
 */
package mobi.ixvavio.rnd.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.subscription.ActivateSubscription;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionRequest;

public class ShowOpBillingSubInfo extends BaseSubInfo
{  
	private RelativeLayout     activateLayout;
    private ProgressDialog     progressDialog;
    private LoginCredentials   loginCredentials;
    // Debug tag, for logging
    static final String        TAG        = "IxvavioBilling";
    // Request code for the purchase flow
    static final int           RC_REQUEST = 10001;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because Android accepts window features only before
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.getSupportActionBar().hide();
        setContentView(R.layout.layout_google_sub_info);
        mContext = this;
        loginCredentials = appState.getCredentials();
        activateLayout = (RelativeLayout)findViewById(R.id.activateLayout);
        String base64EncodedPublicKey = loginCredentials.getLicense();
        SubscriptionRequest subscriptionRequest=setupSubscriptionRequest(loginCredentials);  
        storeCallBackVars(activateLayout,mContext, subscriptionRequest);
        ActivateSubscription activateSubscriptionCallBack = new ActivateSubscription();
        SubscriptionManager.getInstance(mContext).getModule().setupSubscriptionModule(mContext, base64EncodedPublicKey, progressDialog, activateSubscriptionCallBack);            
    }
    
    /**
     * Empty: this screen queues no tasks of its own.
     */
    @Override
    protected void cancelTasks()
    {
    }
}
