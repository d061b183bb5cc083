/*
 * Turns a layout stored in the session into a join button: each tap records a "click_join"
 * tracking event, asks the current subscription module to subscribe with the session's request,
 * then closes the hosting activity.
 */
package mobi.ixvavio.rnd.subscription;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.Utility;

public class ActivateSubscription implements SubscriptionCallBack
{
    @Override
    public void activateLayout(final Context context)
    {
        // The layout and request must already be in the session under these keys; context must be
        // an Activity, since the activity is closed whatever subscribe returns.
        RelativeLayout rlContent = SessionManager.getInstance().getSessionValue("layout", RelativeLayout.class);

        final SubscriptionRequest subRequest = SessionManager.getInstance().getSessionValue("request", SubscriptionRequest.class);

        rlContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utility.trackCTS(context, "click_join");

                if(!SubscriptionManager.getInstance(context).getModule().subscribe(context, subRequest))
                {

                }

                ((Activity) context).finish();
            }
        });
    }
}
