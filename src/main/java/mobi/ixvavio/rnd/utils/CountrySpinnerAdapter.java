/*
 * Builds spinner rows for every country constant, showing its flag and name. The closed spinner
 * and its drop-down list both go through getCountryView, so they look the same. A row view handed
 * back by the list is reused, and only a missing one is inflated from the layout passed to the
 * constructor, which must contain the countryFlag and countryName views.
 */
package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.CountryListEnum;

/**
 * Country spinner rows: flag and name. The items are CountryListEnum.values() in declaration
 * order, so a position is the constant's ordinal, and the selected item's toString() is its
 * two-letter code (e.g. "ZA").
 */
public class CountrySpinnerAdapter extends ArrayAdapter<CountryListEnum> {
	private Context context;
	private int layoutResourceId;

	public CountrySpinnerAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId, CountryListEnum.values());
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCountryView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCountryView(position, convertView, parent);
	}

	private View getCountryView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutResourceId, parent, false);
		}
		// A reused row still shows the country it was last bound to, so both the flag and the name
		// are set again for every position; skipping either would leave the old country's value on
		// screen.
		CountryListEnum country = getItem(position);
		((ImageView) rowView.findViewById(R.id.countryFlag)).setImageResource(country.getCountryFlag());
		((TextView) rowView.findViewById(R.id.countryName)).setText(country.getCountryName());
		return rowView;
	}
}
