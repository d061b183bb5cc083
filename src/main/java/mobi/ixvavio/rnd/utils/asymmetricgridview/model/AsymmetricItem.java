/*
 * Parcelable grid item that reports how many columns and rows it occupies.
 */
package mobi.ixvavio.rnd.utils.asymmetricgridview.model;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable{
    public int getColumnSpan();
    public int getRowSpan();
}
