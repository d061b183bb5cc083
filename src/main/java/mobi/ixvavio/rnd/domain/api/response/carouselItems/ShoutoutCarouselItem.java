/*
 * Renders a shoutout feed entry as a carousel card and lets a logged-in user reply to it.
 * addViewData inflates the card, shows the message either as HTML (when Utility.getSrc finds
 * content in it) or as a plain text bubble, then wires the reply box. Sending a reply hands a
 * SendShoutoutReplyTask to the SubscriptionManager trigger together with the reply text and
 * shoutoutId. The task hides the card before the API call, refreshes the feed on success,
 * refreshes the subscription status and resends on E_NOT_SUBSCRIBED, and otherwise shows the card
 * again with an error dialog.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.GetFeedTask;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class ShoutoutCarouselItem extends AbstractCarouselItem {

	/**
	 * Raw message; it both feeds Utility.getSrc to choose the HTML branch and is the plain bubble
	 * text when that branch is not taken.
	 */
	private String messageText;
	private String attachmentUrl;
	/**
	 * Passed to the profile header, unlike attachmentUrl, which the view code here does not read.
	 */
	private String attachmentUrlFullSize;
	private long expiresAt;
	private boolean haveAttachment;
	/**
	 * Supplies the sender details to the profile summary header.
	 */
	private PartnerCarouselItem partner;
	/**
	 * Identifies the shoutout for the reply API call, for the subscription trigger and for the
	 * report intent.
	 */
	private String shoutoutId;


	@Override
	public String toString() {
		return "ShoutoutCarouselItem [messageText=" + messageText + ", attachmentUrl=" + attachmentUrl
				+ ", attachmentUrlFullSize=" + attachmentUrlFullSize + ", expiresAt=" + expiresAt
				+ ", haveAttachment=" + haveAttachment + ", partner=" + partner + ", shoutoutId=" + shoutoutId + "]";
	}

	public ShoutoutCarouselItem() {
	}

	public void addItemHeader() {
	}

	/**
	 * Builds the card view and appends it to the wrapper; it must run before any reply listener
	 * fires, because those listeners read appState and the views found here.
	 */
	@Override
	public void addViewData(final Context context, LinearLayout wrapper, int tab, PullToRefreshScrollView scrollView) {
		// Set before the superclass call so appState is ready when the login checks in the reply
		// listeners run.
		appState = (GlobalApp) context.getApplicationContext();
		super.addViewData(context, wrapper, tab, scrollView);
		inflatedView = (FrameLayout) View.inflate(context, R.layout.shoutout_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_controller);
		inflatedView.setLayoutAnimation(controller);

		// The header receives shoutoutId as well, and addHeaderMenu later reads an id from the
		// userDetailsWrapper tag.
		addProfileSummaryHeader(partner, attachmentUrlFullSize, inflatedView, context, shoutoutId);
		((LinearLayout) inflatedView.findViewById(R.id.headWrapper)).setBackgroundResource(R.drawable.carouselorange);
		LinearLayout shoutoutHolderView = (LinearLayout) inflatedView.findViewById(R.id.shoutoutHolder);
		LinearLayout holderView = (LinearLayout) View.inflate(context, R.layout.view_shoutout_text_test, null);
		// These bubble parameters are applied only in the plain-text branch; the HTML branch uses
		// its own pimpParams.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GraphicUtility.getPixels(215, mContext), LinearLayout.LayoutParams.WRAP_CONTENT);
		// One value reused for three margins and the vertical padding, so the bubble and the HTML
		// block share spacing.
		int size = GraphicUtility.getDips(5, mContext);
		layoutParams.setMargins(GraphicUtility.getPixels(90, mContext), size, size, size);
		layoutParams.gravity = Gravity.LEFT;
		// The holder gets fresh match-parent parameters, so the bubble parameters above never
		// reach the holder itself.
		holderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		String pimpedShoutout = Utility.getSrc(messageText);
		// A null, empty or blank result from getSrc falls through to the plain text bubble.
		if (!StringUtility.isEmptyOrWhitespace(pimpedShoutout)) {
			FrameLayout imageLayout = (FrameLayout) holderView.findViewById(R.id.loadingImageLayout);
			LinearLayout.LayoutParams pimpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pimpParams.setMargins(GraphicUtility.getPixels(40, mContext), size, size, size);
			imageLayout.setLayoutParams(pimpParams);
			// R.id.shLoading is the loading indicator inside imageLayout that addHtmlMessage works
			// with.
			addHtmlMessage(imageLayout, pimpedShoutout, R.id.shLoading);
		} else {
			TextView textShoutout = (TextView) holderView.findViewById(R.id.shoutoutTextId);
			textShoutout.setVisibility(View.VISIBLE);
			textShoutout.setText(messageText);
			textShoutout.setBackgroundResource(R.drawable.shoutoutbubble);

			textShoutout.setLayoutParams(layoutParams);
			textShoutout.setPadding(GraphicUtility.getPixels(25, mContext), size, GraphicUtility.getPixels(25, mContext), size);
		}
		// shoutoutHolderView is also the tap target that opens the reply box, so tapping anywhere
		// on the message shows the input.
		shoutoutHolderView.addView(holderView);
		((LinearLayout) inflatedView.findViewById(R.id.carouselBackground))
				.setBackgroundResource(R.drawable.carouselbg);
		// Receives inflatedView as the card the send task hides, so the reply box must be wired
		// after inflation.
		addReplyBox(context, inflatedView, shoutoutId, shoutoutHolderView);
		// add the view to the overall wrapper instance
		this.wrapper.addView(inflatedView);

	}

	/**
	 * Wires three listeners: the send icon, a tap on the message that reveals and focuses the
	 * input, and a focus listener that hides the input again when focus leaves.
	 */
	private void addReplyBox(final Context context, final FrameLayout shoutoutView, final String shoutoutId,
			LinearLayout shoutout) {
		final EditText shoutoutReplyET = (EditText) inflatedView.findViewById(R.id.send_shoutout_reply);
		final RelativeLayout replyLayout = (RelativeLayout) inflatedView.findViewById(R.id.sendLayout);
		ImageView sendReply = (ImageView) inflatedView.findViewById(R.id.send);
		sendReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order of checks: not logged in shows the login dialog, blank text shows a toast,
				// and only then is a task built and passed to the SubscriptionManager.
				String shoutoutReplyText = shoutoutReplyET.getText().toString();
				if (appState.isLoggedIn()) {
					if (!StringUtility.isEmptyOrWhitespace(shoutoutReplyText)) {
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(shoutoutReplyET.getApplicationWindowToken(), 0);
						SendShoutoutReplyTask sendShoutoutReplyTask = new SendShoutoutReplyTask(scrollView, shoutoutReplyText, shoutoutView);
						SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendShoutoutReplyTask,
								shoutoutReplyText, shoutoutId, null);
					} else {
						Toast.makeText(context, R.string.toast_empty, Toast.LENGTH_SHORT).show();
					}
				} else {
					Utility.notLoggedInErrorDialog(mContext);
				}
				// Runs on every path, so the keyboard is dismissed even when the reply was
				// rejected.
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(shoutoutReplyET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Each tap installs a new editor action listener, replacing the one from the previous tap
		// rather than adding another.
		shoutout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyLayout.setVisibility(View.VISIBLE);
				shoutoutReplyET.requestFocus();
				shoutoutReplyET.setFocusableInTouchMode(true);
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED raises the keyboard right away, since focus alone may not.
				imm.showSoftInput(shoutoutReplyET, InputMethodManager.SHOW_FORCED);

				shoutoutReplyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
						// Only the IME send action triggers a reply; other editor actions fall
						// through to return false.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							String shoutoutReplyText = shoutoutReplyET.getText().toString();
							if (appState.isLoggedIn()) {
								if (!StringUtility.isEmptyOrWhitespace(shoutoutReplyText)) {
									InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(shoutoutReplyET.getApplicationWindowToken(), 0);
									SendShoutoutReplyTask sendShoutoutReplyTask = new SendShoutoutReplyTask(scrollView, shoutoutReplyText, shoutoutView);
									SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendShoutoutReplyTask,
											shoutoutReplyText, shoutoutId, null);
								} else {
									Toast.makeText(context, R.string.toast_empty, Toast.LENGTH_SHORT).show();
								}
							} else {
								Utility.notLoggedInErrorDialog(mContext);
							}
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(shoutoutReplyET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						// Returning false leaves the editor action unconsumed, so the input
						// method's default handling still runs.
						return false;
					}
				});
			}
		});

		shoutoutReplyET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus reveals the reply row; losing it hides the row and the keyboard,
				// which collapses the box when the user taps elsewhere.
				if (hasFocus) {
					replyLayout.setVisibility(View.VISIBLE);
				} else {
					replyLayout.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(shoutoutReplyET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				}
			}
		});

	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public PartnerCarouselItem getPartner() {
		return partner;
	}

	public void setPartner(PartnerCarouselItem partner) {
		this.partner = partner;
	}

	/**
	 * Tapping the user details opens a one-item menu whose only entry starts the abuse report
	 * screen for this shoutout.
	 */
	@Override
	protected void addHeaderMenu(final Context context, LinearLayout userDetailsWrapper) {
		userDetailsWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// findViewById also matches the clicked view itself, so the id comes from the tag
				// on userDetailsWrapper.
				final String shoutoutId = (String) v.findViewById(R.id.userDetailsWrapper).getTag();

				final List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);
				feedMenuList.add(context.getResources().getString(R.string.feedMenuReportUser));

				// mContext is cast to Activity, so a context that is not an Activity throws here;
				// the finishing check avoids showing a dialog on a closing screen.
				if (!((Activity) mContext).isFinishing()) {
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.feedMenuTitle);
					alertDialogBuilder.setItems(feedMenuList.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Index 0 is the single entry added to feedMenuList, so the default
							// branch cannot be reached with the current list.
							case 0: {// Report User
								Intent intent = new Intent(context, ShowHelpAbuseActivity.class);
								intent.putExtra("shoutoutId", shoutoutId);
								context.startActivity(intent);
								break;
							}
							default:
								break;
							}
						}
					});
					final AlertDialog alertDialog = alertDialogBuilder.create();
					// Checked again after create() so the dialog is not shown if the activity
					// started finishing meanwhile.
					if (!((Activity) mContext).isFinishing()) {
						alertDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Sends one reply for the enclosing shoutout and holds the text and card so it can rebuild
	 * itself for a resend.
	 */
	private class SendShoutoutReplyTask extends AsyncTaskBase<BaseApiResponse> {

		private String text;
		private PullToRefreshScrollView scrollView;
		private FrameLayout shoutoutView;

		public SendShoutoutReplyTask(PullToRefreshScrollView scrollView, String text, FrameLayout shoutoutView) {
			super(mContext);
			this.text = text;
			this.scrollView = scrollView;
			this.shoutoutView = shoutoutView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Closes this item in the session and hides the card before the network call, so the
			// card disappears at once.
			SessionManager.getInstance().closeFeedItem(ShoutoutCarouselItem.this);
			shoutoutView.setVisibility(View.GONE);
		}

		@Override
		protected BaseApiResponse callApiMethod() {
			// Uses the outer item's shoutoutId, not a value captured in the task.
			return apiCallService.sendShoutoutReply(text, ShoutoutCarouselItem.this.shoutoutId);
		}

		@Override
		protected void callPostExecute(BaseApiResponse result) {
			// Three outcomes: success, E_NOT_SUBSCRIBED, and any other error.
			if (result.getSuccess()) {
				Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT).show();
				// refresh the feed to get the new data from the server
				GetFeedTask getFeedTask = new GetFeedTask(ShoutoutCarouselItem.this.mContext, "2", ShoutoutCarouselItem.this.wrapper, scrollView);
				// The refresh task is registered with the SessionManager after it starts.
				getFeedTask.execute();
				SessionManager.getInstance().addAsyncTask(getFeedTask);
			} else {
				// check for error
				if ("E_NOT_SUBSCRIBED".equals(result.getError())) {

					// make call to refresh subscription status
					SubscriptionStatusTask statusTask;
					// On E_NOT_SUBSCRIBED the subscription status is refreshed first. The retry
					// runs once that task has stored the new status, without holding up the UI
					// thread. The shoutout view stays hidden while the retry goes out.
					statusTask = new SubscriptionStatusTask(context) {
						@Override
						protected void callPostExecute(SubscriptionIsSubscribedResponse status) {
							// The superclass handler runs first so the new status is in place
							// before the resend.
							super.callPostExecute(status);
							// A fresh task with the same text and card goes through the
							// subscription trigger again, rather than calling the API directly.
							SendShoutoutReplyTask sendReplyTask = new SendShoutoutReplyTask(scrollView, text, shoutoutView);
							SubscriptionManager.getInstance(context).executeSubscriptionTrigger(context, sendReplyTask, text, ShoutoutCarouselItem.this.shoutoutId, null);
						}
					};
					statusTask.execute();
				} else {
					// On any other error the hidden card is shown again and the server's error
					// value is shown in a dialog.
					shoutoutView.setVisibility(View.VISIBLE);
					DialogUtility.showErrorDialog(result.getError(), ShoutoutCarouselItem.this.mContext);
				}
			}
		}

	}

}
