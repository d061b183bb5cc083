/*
 * Draws each RowItem as a row with an icon and a title, using the given layout, which must hold
 * the menuIcon and menuTitle views. A newly inflated row keeps a ViewHolder as its tag. A recycled
 * row then skips the findViewById lookups and only has its icon and title reset for the new
 * position.
 */
package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.RowItem;

/**
 * Menu rows of an icon and a title, one per RowItem.
 */
public class MenuAdapter extends ArrayAdapter<RowItem> {
	private Context context;
	private int layoutResourceId;

	public MenuAdapter(Context context, int layoutResourceId, List<RowItem> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) rowView.findViewById(R.id.menuIcon);
			holder.title = (TextView) rowView.findViewById(R.id.menuTitle);
			rowView.setTag(holder);
		} else {
			// Recycled rows come from this adapter's own inflation, so their tag is always the
			// ViewHolder set above.
			holder = (ViewHolder) rowView.getTag();
		}
		RowItem item = getItem(position);
		holder.icon.setImageResource(item.getImageId());
		holder.title.setText(item.getTitle());
		return rowView;
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
