package mobi.ixvavio.rnd.utils.asymmetricgridview.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import mobi.ixvavio.rnd.picmanager.PictureListManager;
import mobi.ixvavio.rnd.utils.asymmetricgridview.AsymmetricGridViewAdapterContract;
import mobi.ixvavio.rnd.utils.asymmetricgridview.model.AsymmetricItem;

/**
 * Lays the items of pictureListManager's grid list into the rows of an AsymmetricGridView. Each
 * row is a horizontal layout of columns, each column a vertical layout of items; a row is as tall
 * as the row span of its first item, and items that fit stack in a column of their own width.
 * The list is pictureListManager's own, so changes to it show after recalculateItemsPerRow().
 * getCount() is the number of rows; getItem(int) and getActualView take an item index.
 */
public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends BaseAdapter implements AsymmetricGridViewAdapterContract {

    protected PictureListManager pictureListManager;
    private AsymmetricGridView listView;
    private List<T> items;
    private LinearLayoutPoolObjectFactory linearLayoutFactory;
    private Stack<IcsLinearLayout> linearLayoutPool = new Stack<>();
    /**
     * Rows, each a list of columns, each a list of item indexes from top to bottom.
     */
    private List<List<List<Integer>>> rows = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, PictureListManager pictureListManager) {
        this.listView = listView;
        this.pictureListManager = pictureListManager;
        this.items = (List<T>) pictureListManager.getAsymmPicList();
        linearLayoutFactory = new LinearLayoutPoolObjectFactory(context);
        recalculateItemsPerRow();
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void appendItems(List<T> newItems) {
        items.addAll(newItems);
        recalculateItemsPerRow();
    }

    @Override
    public void recalculateItemsPerRow() {
        rows.clear();
        int numColumns = listView.getNumColumns();
        List<List<Integer>> row = null;
        List<Integer> lastColumn = null;
        int rowHeight = 0;
        int columnsLeft = 0;
        int lastColumnSpan = 0;
        int lastColumnHeight = 0;

        for (int i = 0; i < items.size(); i++) {
            int columnSpan = Math.min(items.get(i).getColumnSpan(), numColumns);
            int rowSpan = items.get(i).getRowSpan();

            if (lastColumn != null && columnSpan == lastColumnSpan && lastColumnHeight + rowSpan <= rowHeight) {
                // Stacks under the item above it in the same column.
                lastColumn.add(i);
                lastColumnHeight += rowSpan;
                continue;
            }
            if (row == null || columnSpan > columnsLeft || rowSpan > rowHeight) {
                row = new ArrayList<>();
                rows.add(row);
                rowHeight = rowSpan;
                columnsLeft = numColumns;
            }
            lastColumn = new ArrayList<>();
            lastColumn.add(i);
            row.add(lastColumn);
            columnsLeft -= columnSpan;
            lastColumnSpan = columnSpan;
            lastColumnHeight = rowSpan;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IcsLinearLayout rowLayout = (IcsLinearLayout) convertView;
        if (rowLayout == null) {
            rowLayout = obtainLinearLayout();
        } else {
            // The columns of a recycled row go back to the pool.
            for (int i = 0; i < rowLayout.getChildCount(); i++) {
                IcsLinearLayout columnLayout = (IcsLinearLayout) rowLayout.getChildAt(i);
                columnLayout.removeAllViews();
                linearLayoutPool.push(columnLayout);
            }
            rowLayout.removeAllViews();
        }
        int spacing = listView.getRequestedHorizontalSpacing();
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setPadding(0, position == 0 ? 0 : spacing, 0, 0);

        for (List<Integer> column : rows.get(position)) {
            IcsLinearLayout columnLayout = obtainLinearLayout();
            columnLayout.setOrientation(LinearLayout.VERTICAL);

            for (final int index : column) {
                T item = items.get(index);
                View cell = getActualView(index, null, columnLayout);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        spannedSize(Math.min(item.getColumnSpan(), listView.getNumColumns())), spannedSize(item.getRowSpan()));
                cellParams.topMargin = columnLayout.getChildCount() == 0 ? 0 : spacing;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.fireOnItemClick(index, v);
                    }
                });
                columnLayout.addView(cell, cellParams);
            }

            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            columnParams.leftMargin = rowLayout.getChildCount() == 0 ? 0 : spacing;
            rowLayout.addView(columnLayout, columnParams);
        }
        return rowLayout;
    }

    /**
     * The size in pixels of a span of square cells, with the spacing between them.
     */
    private int spannedSize(int span) {
        return span * listView.getColumnWidth() + (span - 1) * listView.getRequestedHorizontalSpacing();
    }

    private IcsLinearLayout obtainLinearLayout() {
        return linearLayoutPool.isEmpty() ? linearLayoutFactory.createObject() : linearLayoutPool.pop();
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList("items", new ArrayList<Parcelable>(items));
        return state;
    }

    @Override
    public void restoreState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(getClass().getClassLoader());
        items.clear();
        items.addAll(bundle.<T>getParcelableArrayList("items"));
        recalculateItemsPerRow();
    }
}
