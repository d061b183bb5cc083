/*
 * Pool factory that builds a new IcsLinearLayout from the stored context, with no attribute set,
 * on every createObject call.
 */
package mobi.ixvavio.rnd.utils.asymmetricgridview.widget;

import android.content.Context;

public class LinearLayoutPoolObjectFactory implements PoolObjectFactory<IcsLinearLayout>{

    private final Context context;

    public LinearLayoutPoolObjectFactory(Context context){
        this.context = context;
    }

    public IcsLinearLayout createObject() {
        return new IcsLinearLayout(context, null);
    }

}
