/*
 * Creates fresh views of type T for a pool to hand out.
 */
package mobi.ixvavio.rnd.utils.asymmetricgridview.widget;

import android.view.View;

public interface PoolObjectFactory<T extends View> {
    public T createObject();
}
