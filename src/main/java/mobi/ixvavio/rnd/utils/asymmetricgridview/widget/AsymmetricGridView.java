package mobi.ixvavio.rnd.utils.asymmetricgridview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import mobi.ixvavio.rnd.utils.asymmetricgridview.AsymmetricGridViewAdapterContract;

/**
 * A grid of items that span several columns and rows. Each list row is built by the adapter from
 * the items' spans, so the adapter must implement AsymmetricGridViewAdapterContract. Item clicks
 * report the item index, not the row.
 */
public class AsymmetricGridView extends ListView {

    private int requestedColumnCount = 1;
    private int requestedHorizontalSpacing;
    private OnItemClickListener onItemClickListener;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows are spaced by the adapter, with the same spacing as the columns.
        setDivider(null);
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int requestedHorizontalSpacing) {
        this.requestedHorizontalSpacing = requestedHorizontalSpacing;
    }

    public int getRequestedHorizontalSpacing() {
        return requestedHorizontalSpacing;
    }

    public int getNumColumns() {
        return requestedColumnCount;
    }

    /**
     * The width of one column: the inner width, less the spacing between the columns, shared
     * equally. Rows are built during layout, when the width is known.
     */
    public int getColumnWidth() {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return (availableWidth - requestedHorizontalSpacing * (requestedColumnCount - 1)) / requestedColumnCount;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The column count may have been set after the adapter was built.
        ((AsymmetricGridViewAdapterContract) adapter).recalculateItemsPerRow();
        super.setAdapter(adapter);
    }

    /**
     * The listener gets the item index as position; the list rows themselves are not clicked.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    void fireOnItemClick(int index, View view) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, index, index);
        }
    }
}
