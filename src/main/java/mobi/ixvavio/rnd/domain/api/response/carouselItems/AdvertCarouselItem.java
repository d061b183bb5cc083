package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.utils.Utility;

/**
 * Advert card. It has no profile header, so addHeaderMenu does nothing.
 */
public class AdvertCarouselItem extends AbstractCarouselItem {
	private String advert_type;
	private String href;
	private String banner;
	private String text;
	private transient Bitmap bannerBitmap;

	/**
	 * @return the advert_type
	 */
	public String getAdvert_type() {
		return advert_type;
	}

	/**
	 * @param advert_type
	 *            the advert_type to set
	 */
	public void setAdvert_type(String advert_type) {
		this.advert_type = advert_type;
	}

	/**
	 * @return the href
	 */
	public String getHref() {
		return href;
	}

	/**
	 * @param href
	 *            the href to set
	 */
	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * @return the banner
	 */
	public String getBanner() {
		return banner;
	}

	/**
	 * @param banner
	 *            the banner to set
	 */
	public void setBanner(String banner) {
		this.banner = banner;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void addViewData(Context context, LinearLayout wrapper, int tab, PullToRefreshScrollView scrollView) {
		// The super call must come first: it builds gestureListener and sets mContext, which are
		// both used below.
		super.addViewData(context, wrapper, tab, scrollView);
		// Inflated without a parent and added to wrapper only at the end.
		inflatedView = (FrameLayout) View.inflate(context, R.layout.advert_view, null);
		
		inflatedView.setOnTouchListener(gestureListener);

		((LinearLayout) inflatedView.findViewById(R.id.headWrapper)).setBackgroundResource(R.drawable.carouselgrey);

		TextView advertLink = new TextView(context);
		advertLink.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		advertLink.setBackgroundResource(R.drawable.carouselbg);
		// advert_type must be non-null. Any value other than "text" is treated as a banner image.
		if (advert_type.equals("text")) {
			advertLink.setText(Html.fromHtml("<a href=\"" + href + "\" >" + text + "</a>"));
		} else {
			final String markup = "<a href=\"" + href + "\" ><img src=\"" + banner + "\" /></a>";
			final TextView bannerLink = advertLink;
			advertLink.setText(Html.fromHtml(markup, new Html.ImageGetter() {
				// Until the banner is loaded off the UI thread there is no drawable, which shows the
				// generic box; once loaded, the markup is parsed again with it.
				public Drawable getDrawable(String source) {
					if (bannerBitmap != null) {
						Drawable drawable = new BitmapDrawable(mContext.getResources(), bannerBitmap);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						return drawable;
					}
					final Html.ImageGetter getter = this;
					final String url = source;
					new AsyncTask<Void, Void, Bitmap>() {
						protected Bitmap doInBackground(Void... params) {
							try (InputStream in = (InputStream) new URL(url).getContent()) {
								return BitmapFactory.decodeStream(in);
							} catch (IOException e) {
								return null;
							}
						}

						protected void onPostExecute(Bitmap bitmap) {
							if (bitmap != null) {
								bannerBitmap = bitmap;
								bannerLink.setText(Html.fromHtml(markup, getter, null));
							}
						}
					}.execute();
					return null;
				}
			}, null));

			// Only the banner branch gets link movement handling. A tap on the banner's link opens
			// href through the link, which leaves the link selected; the click listener below
			// opens href for any other tap.
			advertLink.setMovementMethod(LinkMovementMethod.getInstance());
		}
		advertLink.setClickable(true);

		advertLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens href in the web dialog, titled with the advert header string, unless the
				// tap selected the banner's link, which has opened href already.
				if (((TextView) v).getSelectionEnd() <= ((TextView) v).getSelectionStart()) {
					Utility.showImageWebDialog(mContext, href, mContext.getResources().getString(R.string.advertHeadText));
				}

			}
		});


		inflatedView.addView(advertLink);
		wrapper.addView(inflatedView);

		

	}

	@Override
	protected void addHeaderMenu(Context context, LinearLayout userDetailsWrapper) {
		
	}

}
