/*
 * Prepares the subscription screen. On creation it hides the action bar and reads the stored login
 * credentials. It builds a subscription request through the inherited helper and stores it with
 * the activation layout and context. Then it sets up the shared subscription module with the
 * license key and an ActivateSubscription callback. Results returned to this activity go to that
 * same module, and then the screen closes.
 */
package mobi.ixvavio.rnd.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.subscription.ActivateSubscription;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionRequest;

public class ShowGoogleSubInfo extends BaseSubInfo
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
        // The feature must be requested before setContentView, because Android rejects feature
        // requests once content is added. The bar is then hidden at once.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every request code and result is forwarded, and finish() runs whatever the module does
        // with it.
        SubscriptionManager.getInstance(mContext).getModule().handleActivityResult(requestCode, resultCode, data);
        finish();
    }

}
