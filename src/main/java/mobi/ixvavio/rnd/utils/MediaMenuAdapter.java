package mobi.ixvavio.rnd.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.RowItem;

/**
 * The chat screens' media menu: a MenuAdapter built from parallel arrays of labels and icons,
 * which must be the same length.
 */
public class MediaMenuAdapter extends MenuAdapter {

	public MediaMenuAdapter(Context context, String[] text, int[] icon) {
		super(context, R.layout.menulist_item_row, toRowItems(text, icon));
	}

	private static List<RowItem> toRowItems(String[] text, int[] icon) {
		List<RowItem> items = new ArrayList<RowItem>();
		for (int i = 0; i < text.length; i++) {
			items.add(new RowItem(icon[i], text[i]));
		}
		return items;
	}
}
