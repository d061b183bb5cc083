/*
 * Builds the rows of a buddy list: nickname coloured by gender, country flag, profile summary,
 * profile picture or loading bar, and online indicator. Rows are reused through a ViewHolder
 * stored in the row's tag. Each call fills every view again, so a reused row carries no earlier
 * buddy's data. Items are read from buddyList, the same list handed to ArrayAdapter. The picture
 * is not fetched here; only a drawable already set on the item is shown. The nickname view's tag
 * carries the buddy id, so code holding the row can get the buddy back.
 */
package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.widgets.RecyclingImageView;

public class BuddiesInboxAdapter extends ArrayAdapter<BuddyCarouselItem> {
	private List<BuddyCarouselItem> buddyList;
	private Context context;

	public BuddiesInboxAdapter(Context context, int textViewResourceId, List<BuddyCarouselItem> buddyList) {
		super(context, textViewResourceId, buddyList);
		this.buddyList = buddyList;
		this.context = context;
	}


	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
		
			final ViewHolder holder;
		
			// A row is inflated only when there is none to reuse. Inflating with a null parent
			// means the layout's root parameters are not applied from a parent.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_buddies_inbox, null);

				holder = new ViewHolder();

				holder.name = (TextView) rowView.findViewById(R.id.nameText);
				holder.onlineStatusInd = rowView.findViewById(R.id.onlineStatusInd);
				holder.summaryFlag = (ImageView) rowView.findViewById(R.id.flag);
				holder.profileSummary = (TextView) rowView.findViewById(R.id.summaryText);
				holder.profilePic  =(RecyclingImageView) rowView.findViewById(R.id.profilePic);
				holder.loading = (ProgressBar) rowView.findViewById(R.id.shLoading);

				holder.imageHolder = (android.widget.FrameLayout) rowView.findViewById(R.id.imageHolder);

				
				rowView.setTag(holder);
			} else {
				// A reused row already carries its holder, so no findViewById lookups run again.
				holder = (ViewHolder) rowView.getTag();
			}
				holder.position = position;
				holder.name.setText(buddyList.get(position).getPartner().getNickname());
				// Only the exact value "female" gets the female colour; any other value, null
				// included, gets the male colour.
				if ("female".equals(buddyList.get(position).getPartner().getGender())) {
					holder.name.setTextColor(context.getResources().getColor(R.color.female));
				} else {
					holder.name.setTextColor(context.getResources().getColor(R.color.male));
				}

			setCountryFlag(position, holder);

			holder.profileSummary.setText(buddyList.get(position).getPartner().getProfileSummary());
			
			String senderProfileUrl = buddyList.get(position).getPartner().getProfilePicFullSizeUrl();
			// With a URL, the picture is shown and the loading bar hidden only when the item
			// already holds a drawable. Otherwise the row shows no picture and the loading bar, as a
			// new row does.
			if (!StringUtility.isEmptyOrWhitespace(senderProfileUrl)) {
				if (buddyList.get(position).getProfilePic() != null) {
					holder.profilePic.setImageDrawable(buddyList.get(position).getProfilePic());
					holder.loading.setVisibility(View.GONE);
				} else {
					holder.profilePic.setImageDrawable(null);
					holder.loading.setVisibility(View.VISIBLE);
				}
			} else {
				// With no URL, the default picture is shown at a fixed 50 dp square, and the
				// loading bar is hidden.
				holder.profilePic.setImageResource(R.drawable.profilepic);
				android.widget.FrameLayout.LayoutParams profileParams = new FrameLayout.LayoutParams(GraphicUtility.getDips(50, context), GraphicUtility.getDips(50, context));
				holder.loading.setVisibility(View.GONE);
				holder.profilePic.setLayoutParams(profileParams);
			}

			// Both branches set the background, so a reused row never keeps the indicator of the
			// buddy it showed before.
			if (buddyList.get(position).isOnline()) {
				holder.onlineStatusInd.setBackgroundResource(R.drawable.online_indicator);
			} else {
				holder.onlineStatusInd.setBackgroundResource(R.drawable.offline_indicator);
			}
				holder.name.setTag(buddyList.get(position).getBuddyId());
			return rowView;
	  }

	private void setCountryFlag(int position, ViewHolder holder) {
		// A code of "--" or a blank code is rewritten to "UN" on the item itself, so the change
		// stays in the list. A code that matches no CountryListEnum constant in any case shows the
		// UN flag too.
		if ("--".equals(buddyList.get(position).getPartner().getCountryCode())|| StringUtility.isEmptyOrWhitespace(buddyList.get(position).getPartner().getCountryCode())) {
			buddyList.get(position).getPartner().setCountryCode("UN"); //United Nations
		}
		holder.summaryFlag.setImageResource(CountryListEnum.fromCode(buddyList.get(position).getPartner().getCountryCode()).getCountryFlag());
	}


	/**
	 * Holds the row's views once they are found, so getView looks them up only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
	    public int position;
		public  TextView name;
		public View onlineStatusInd;
		public ImageView summaryFlag;
		public TextView profileSummary;
		public RecyclingImageView profilePic;
		public ProgressBar loading;
		public FrameLayout imageHolder;
	  }

}
