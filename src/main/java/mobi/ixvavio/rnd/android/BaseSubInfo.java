/*
 * Base activity for subscription screens. It builds a SubscriptionRequest from login credentials
 * and the shared app state, and stores the layout, context and request in the SessionManager so
 * that a later callback can find them. Activity results go to the current subscription module, and
 * then the screen closes.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionRequest;

public class BaseSubInfo extends BaseActivity {


    protected SubscriptionRequest setupSubscriptionRequest(LoginCredentials loginCredentials) {
        SubscriptionRequest subRequest = new SubscriptionRequest();
        subRequest.setMsisdn(loginCredentials.getUsername());
        subRequest.setPayLoad(loginCredentials.getPayload());
        // The app state travels inside the request under the key "appState", so the subscription
        // code can reach it without this activity.
        subRequest.setDataObject("appState", appState);
        return subRequest;
    }

    protected void storeCallBackVars(RelativeLayout activateLayout, Context context, SubscriptionRequest subRequest){
        // The keys "layout", "context" and "request" are fixed, so the reading side must use the
        // same names. A second call overwrites the previous values.
        SessionManager.getInstance().setSessionValue("layout", activateLayout);
        SessionManager.getInstance().setSessionValue("context", context);
        SessionManager.getInstance().setSessionValue("request", subRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handed to the module before finish(), so the screen closes whatever the
        // module does with it.
        SubscriptionManager.getInstance(mContext).getModule().handleActivityResult(requestCode, resultCode, data);
        finish();
    }


    @Override
    protected void cancelTasks() {
        SessionManager.getInstance().cancelAllTasks();
    }
}
