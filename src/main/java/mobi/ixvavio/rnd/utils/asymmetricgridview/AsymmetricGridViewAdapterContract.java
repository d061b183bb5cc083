package mobi.ixvavio.rnd.utils.asymmetricgridview;

import android.os.Parcelable;

/**
 * Defines some custom methods the adapter from AsymmetricGridView must implement, but this methods
 * are not mandatory as the ones in ListAdapter
 */
public interface AsymmetricGridViewAdapterContract {
    /**
     * Recalculate how many items are shown per row for you to position the extra items accordingly
     */
    public void recalculateItemsPerRow();

    /**
     * This is to useful to save the adapter state
     * @return Current adapter state
     */
    public Parcelable saveState();

    /**
     * This is to useful to restore the adapter state
     * @param state Adapter state to restore
     */
    public void restoreState(Parcelable state);

}
