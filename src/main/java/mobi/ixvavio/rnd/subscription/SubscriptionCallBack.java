/*
 * Declares one callback, activateLayout, which receives a Context.
 */
package mobi.ixvavio.rnd.subscription;

import android.content.Context;

public interface SubscriptionCallBack {

    public void activateLayout(Context context);
}
