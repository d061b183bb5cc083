/*
 * Base for the cards shown in the feed carousel. A subclass calls an addViewData overload to store
 * the context and wrapper, assigns inflatedView, and fills the header with
 * addProfileSummaryHeader, supplying its own addHeaderMenu. Tapping the cross, or a horizontal
 * fling when the pull-to-refresh overload set up gestures, goes to closeHeaderAction: the card
 * slides out and is hidden, SessionManager drops the item and a GetFeedTask is started on the same
 * wrapper. The transient fields are view state kept out of serialization, leaving type and
 * itemPosition as the item's data.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.GetFeedTask;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public abstract class AbstractCarouselItem {

	/**
	 * Direction codes for closeAnimation: left slides to -1000 and right slides to +1000.
	 */
	protected static final int SLIDE_OUT_LEFT = 1;
	protected static final int SLIDE_OUT_RIGHT = 2;
	protected transient LinearLayout wrapper;
	protected transient GestureDetector mDetector;
	protected transient View.OnTouchListener gestureListener;
	protected transient FrameLayout inflatedView;
	protected transient Context mContext;
	protected transient PullToRefreshScrollView scrollView;
	protected transient ScrollView scrollViewNormal;
	private String type;
	private int itemPosition;
	protected transient GlobalApp appState;

	/**
	 * Only this overload builds the gesture detector and the touch listener. The ScrollView
	 * overloads leave gestureListener null, so their cards cannot be flung away.
	 */
	public void addViewData(Context context, LinearLayout wrapper, int tab, PullToRefreshScrollView scrollView) {
		this.wrapper = wrapper;
		this.mContext = context;
		this.scrollView = scrollView;
		this.mDetector = new GestureDetector(mContext, new MyGestureDetector(mContext));
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event is passed to the detector. Its result decides whether the view
				// keeps receiving the rest of the gesture.
				return mDetector.onTouchEvent(event);
			}
		};
	}
	
	public void addViewData(Context context, LinearLayout wrapper, int tab, ScrollView scrollView) {
		this.wrapper = wrapper;
		this.mContext = context;
		this.scrollViewNormal = scrollView;
	}

	/**
	 * Sets the default profile picture as an 80 by 80 placeholder on the shared BitmapManager
	 * before the load, so a pending image shows it.
	 */
	protected void addProfilePic(ImageView profilePicId, String fileInfo, FrameLayout inflatedView, Context context,
			int progressView) {
		BitmapManager.INSTANCE.setPlaceHolder(context.getResources(), R.drawable.profilepic, 80, 80);
		BitmapManager.INSTANCE.loadBitmap(fileInfo, profilePicId, inflatedView, progressView);
	}

	public int getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(int itemPosition) {
		this.itemPosition = itemPosition;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Picks the header picture in order: the partner's full-size picture, then attachmentUrl
	 * unless it is blank or the string "false", then the bundled default. Flag, summary, nickname,
	 * colour, menu and cross are set up whatever the picture source.
	 */
	protected void addProfileSummaryHeader(final PartnerCarouselItem partner, final String attachmentUrl, final FrameLayout inflatedView, final Context context, String conversationId) {

		if (!StringUtility.isEmptyOrWhitespace(partner.getProfilePicFullSizeUrl())) {
			// The crop parameters start with "&", so the base URL must already hold a query
			// string. If getDips returns 160, the suffix is "&rmode=crop&w=160&h=160".
			String evrestParams = "&rmode=crop&w=" + String.valueOf(GraphicUtility.getDips(80, mContext)) + "&h="
					+ String.valueOf(GraphicUtility.getDips(80, mContext));
			String profilePicUrl = partner.getProfilePicFullSizeUrl() + evrestParams;
			addProfilePic((ImageView) inflatedView.findViewById(R.id.profilePic), profilePicUrl, inflatedView, context,
					R.id.shLoading);
			ImageView profilePic = (ImageView) inflatedView.findViewById(R.id.profilePic);
			profilePic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap opens the uncropped full-size URL, not the cropped one that was
					// loaded.
					Utility.showImageWebDialog(context, partner.getProfilePicFullSizeUrl(), partner.getNickname());
				}
			});
		} else if (!StringUtility.isEmptyOrWhitespace(attachmentUrl) && !"false".equals(attachmentUrl)) {
			String evrestParams = "&rmode=crop&w=" + String.valueOf(GraphicUtility.getDips(80, mContext)) + "&h="
					+ String.valueOf(GraphicUtility.getDips(80, mContext));
			addProfilePic((ImageView) inflatedView.findViewById(R.id.profilePic), attachmentUrl + evrestParams, inflatedView, context, R.id.shLoading);
			ImageView profilePic = (ImageView) inflatedView.findViewById(R.id.profilePic);
			profilePic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utility.showImageWebDialog(context, attachmentUrl, partner.getNickname());
				}
			});
		} else {
			// With no URL, the default drawable is shown at 80 by 80 dips at the top, with no
			// async load.
			ImageView profilePic = (ImageView) inflatedView.findViewById(R.id.profilePic);
			profilePic.setImageResource(R.drawable.profilepic);
			FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(GraphicUtility.getDips(80, context),
					GraphicUtility.getDips(80, context), Gravity.TOP);
			profilePic.setLayoutParams(flParams);
		}

		// This may change the partner's country code from "--" to "UN".
		setCountryFlag(partner, inflatedView);

		((TextView) inflatedView.findViewById(R.id.profileSummary)).setText(partner.getProfileSummary());

		// Long nicknames are shortened on lower-density screens
		if (GlobalApp.deviceDensity(mContext) < DisplayMetrics.DENSITY_XXHIGH && partner.getNickname().length() > 15) {
			((TextView) inflatedView.findViewById(R.id.nickname)).setText(partner.getNickname().substring(0, 12).concat("..."));
		} else {
			((TextView) inflatedView.findViewById(R.id.nickname)).setText(partner.getNickname());
		}

		// The match is exact and case-sensitive, so any other value, including null, gets the male
		// colour.
		if ("female".equals(partner.getGender())) {
			((TextView) inflatedView.findViewById(R.id.nickname)).setTextColor(inflatedView.getResources().getColor(R.color.female));
		} else {
			((TextView) inflatedView.findViewById(R.id.nickname)).setTextColor(inflatedView.getResources().getColor(R.color.male));
		}

		// The conversation id is put on the wrapper's tag before addHeaderMenu runs, so a subclass
		// menu can read it from the view.
		inflatedView.findViewById(R.id.userDetailsWrapper).setTag(conversationId);
		LinearLayout userDetailsWrapper = (LinearLayout) inflatedView.findViewById(R.id.userDetailsWrapper);

		addHeaderMenu(context, userDetailsWrapper);

		ImageView cross = (ImageView) inflatedView.findViewById(R.id.crossId);
		cross.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cross always slides the card out to the right.
				closeHeaderAction(wrapper, inflatedView, context, SLIDE_OUT_RIGHT);
			}
		});
	}

	/**
	 * Starts the slide-out, removes this item from SessionManager, then starts a feed fetch on the
	 * same wrapper. The task is registered with SessionManager after execute.
	 */
	protected void closeHeaderAction(LinearLayout wrapper, FrameLayout inflatedView, Context context, int type) {

		closeAnimation(type);

		SessionManager.getInstance().closeFeedItem(this);

		GetFeedTask getFeedTask = new GetFeedTask(context, "2", wrapper);
		getFeedTask.execute();
		SessionManager.getInstance().addAsyncTask(getFeedTask);
	}

	protected abstract void addHeaderMenu(final Context context, final LinearLayout userDetailsWrapper);

	/**
	 * Any type other than the two codes leaves both offsets at 0, so the card does not move but is
	 * still hidden after 300 ms.
	 */
	protected void closeAnimation(int type) {
		int startSlide = 0, finsihSlide = 0;
		switch (type) {
		case SLIDE_OUT_LEFT:
			startSlide = 0;
			finsihSlide = -1000;
			break;
		case SLIDE_OUT_RIGHT:
			startSlide = 0;
			finsihSlide = 1000;
			break;

		}

		// The offsets are absolute, so the card travels 1000 units left or right whatever its
		// width.
		TranslateAnimation slideOut = new TranslateAnimation(startSlide, finsihSlide, 0, 0);

		slideOut.setDuration(300L);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation m_anim) {

			}
			
			public void onAnimationRepeat(Animation arg0) {
			}
			
			// GONE rather than INVISIBLE, so the closed card stops taking up space in the wrapper.
			public void onAnimationEnd(Animation animation) {
				inflatedView.setVisibility(View.GONE);
			}
		});
		// Animates the field inflatedView, not a parameter, so a subclass must assign it before
		// any close.
		inflatedView.startAnimation(slideOut);

	}

	/**
	 * Changes the partner object itself, so later reads of its country code see "UN" instead of
	 * "--".
	 */
	protected void setCountryFlag(PartnerCarouselItem partner, FrameLayout infView) {
		ImageView flagView = (ImageView) infView.findViewById(R.id.flagHolder);
		// "--" is rewritten to "UN" before the enum lookup. A missing code, or one with no
		// matching constant, shows the UN flag too.
		if ("--".equals(partner.getCountryCode())) {
			partner.setCountryCode("UN");
		}
		flagView.setImageResource(CountryListEnum.fromCode(partner.getCountryCode()).getCountryFlag());
	}

	/**
	 * Acts like the plain ScrollView overload; newChat and tab are not used here.
	 */
	public void addViewData(Context context, LinearLayout wrapper, int tab, ScrollView scrollView, boolean newChat) {
		this.wrapper = wrapper;
		this.mContext = context;
		this.scrollViewNormal = scrollView;
	}

	/**
	 * The image view is made visible before the async load so the bitmap or its progress indicator
	 * can show.
	 */
	protected void addHtmlMessage(FrameLayout layout, String url, int progressBar) {
		ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewId);
		imageView.setVisibility(View.VISIBLE);
		BitmapManager.INSTANCE.loadBitmap(url, imageView, layout, progressBar);
	}

	/**
	 * Inner, non-static class, so a fling calls the enclosing card's closeHeaderAction with that
	 * card's wrapper and inflatedView.
	 */
	protected class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * The three thresholds compare raw MotionEvent coordinates and velocities, in pixels and
		 * pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private Context mContext;
		
		public MyGestureDetector(Context context) {
			this.mContext = context;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			super.onDown(e);
			
			// Returning true from onDown is what lets GestureDetector go on to report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = true;
			// More than 250 of vertical drift means the gesture is not a swipe, so vertical
			// scrolling cannot close the card. For example, x from 300 to 150 with y drift 40 and
			// velocityX -900 passes all three checks: 150 > 120 and 900 > 200, so the card slides
			// left.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				result = false;
			} else if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				closeHeaderAction(wrapper, inflatedView, mContext, SLIDE_OUT_LEFT);
				result = true;
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				closeHeaderAction(wrapper, inflatedView, mContext, SLIDE_OUT_RIGHT);
				result = true;
			}
			// Stays true when the motion was too short or too slow; it is false only for the
			// vertical-drift case.
			return result;
		}
	}
}
