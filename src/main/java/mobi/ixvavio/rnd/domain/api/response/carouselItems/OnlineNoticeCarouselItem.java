/*
 * Shows a card announcing that a buddy is online: a green header with the partner's profile
 * summary, the partner's nickname, a fixed notice text and a box for starting a conversation.
 * addViewData inflates and fills the layout, wires the reply box and adds the card to the wrapper
 * passed in. Sending goes through sendMessage, which refuses blank text with a toast. Otherwise it
 * hands a StartBuddyConversationTask, carrying this card's view, wrapper, scroll view and tab, to
 * SubscriptionManager. Tapping the user header opens a menu built with report and add-as-buddy
 * entries.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.asynctasks.StartBuddyConversationTask;

import rnd.utilitylibrary.StringUtility;

public class OnlineNoticeCarouselItem extends AbstractCarouselItem {

	/**
	 * Id of the buddy the conversation is started with, read through getBuddyId in sendMessage.
	 */
	private String buddyId;
	private PartnerCarouselItem partner;
	private String 		 text;
	public String getBuddyId() {
		return buddyId;
	}

	public void setBuddyId(String buddyId) {
		this.buddyId = buddyId;
	}

	public PartnerCarouselItem getPartner() {
		return partner;
	}

	public void setPartner(PartnerCarouselItem partner) {
		this.partner = partner;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "OnlineNoticeCarouselItem [buddyId=" + buddyId + ", partner="
				+ partner + ", text=" + text + "]";
	}

	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab, final PullToRefreshScrollView scrollView) {
		super.addViewData(context, wrapper, tab, scrollView);
		
		// Load the View
		inflatedView = (FrameLayout) View.inflate(context, R.layout.online_notice_view, null);
		inflatedView.setOnTouchListener(gestureListener);

		// Add layout animation
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_controller);
		inflatedView.setLayoutAnimation(controller);		
		
		// Passes mContext and an empty string, where the delivery report card passes the parameter
		// context and null.
		addProfileSummaryHeader(partner, null, inflatedView, mContext, ""); 		
		
		LinearLayout headWrapper = (LinearLayout)inflatedView.findViewById(R.id.headWrapper);
		headWrapper.setBackgroundResource(R.drawable.carouselgreen);	
        
		LinearLayout onlineNoticeHolder = (LinearLayout) inflatedView.findViewById(R.id.onlineNoticeHolder);
		onlineNoticeHolder.setBackgroundResource(R.drawable.carouselbg);
		// Padding of 5 on each side is given in raw pixels, with no conversion.
		onlineNoticeHolder.setPadding(5, 5, 5, 5);
		TextView nickname = (TextView) inflatedView.findViewById(R.id.nicknameId);
		// partner must be set before addViewData, since its nickname is read here without a null
		// check.
		nickname.setText(partner.getNickname());
		TextView noticeText = (TextView) inflatedView.findViewById(R.id.noticeText);
		// The notice comes from a string resource; the text field is not shown by this method.
		noticeText.setText(R.string.onlineNoticeText);
		
		addReplyBox(context, inflatedView, tab);
		
		// Appends to the wrapper parameter, not to the inherited field.
		wrapper.addView(inflatedView);	
	}
	
	/**
	 * The keyboard send action and the send button both call sendMessage with the same field. The
	 * editor listener returns false, so the default action handling still runs.
	 */
	private void addReplyBox(final Context context, final FrameLayout inflatedView, final int tab){
		final EditText startConvoET = (EditText) inflatedView.findViewById(R.id.startBuddyConversation);
		final ImageView sendButton = (ImageView) inflatedView.findViewById(R.id.send);
		startConvoET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					sendMessage(context, inflatedView, tab, startConvoET);
				}				
				return false;
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(context, inflatedView, tab, startConvoET);		
			}
		});
	}
	
	@Override
	protected void addHeaderMenu(Context context, LinearLayout userDetailsWrapper) {
		userDetailsWrapper.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// findViewById also returns the view itself when its id matches, so a header with
				// that id yields its own tag, which is cast to String.
				String shoutoutId = (String) (v.findViewById(R.id.userDetailsWrapper)).getTag();
				final List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);
				feedMenuList.add(mContext.getResources().getString(R.string.feedMenuReportUser));
				feedMenuList.add(mContext.getResources().getString(R.string.feedMenuAddAsBuddy));
				// mContext must be an Activity for this cast. The finishing state is checked
				// before building and again before showing, and a finishing activity gets no
				// dialog.
				if(!((Activity)mContext).isFinishing()){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					// set title
					alertDialogBuilder.setTitle(R.string.feedMenuTitle);
					alertDialogBuilder
					.setItems(feedMenuList.toArray(new CharSequence[feedMenuList.size()]), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0: // report abuse
								Intent intent = new Intent(mContext, ShowHelpAbuseActivity.class);
								// The header's tag, not buddyId, is sent under "shoutoutId".
								intent.putExtra("shoutoutId", shoutoutId);
								mContext.startActivity(intent);
								break;
							}							
						}
					});

					// create alert dialog
					final AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					if(!((Activity)mContext).isFinishing()){
						alertDialog.show();
					}
				}				
			}
		});
	}

	private void sendMessage(Context context, FrameLayout inflatedView, int tab, EditText startConvoET){
		String startconvoText = startConvoET.getText().toString();
		// Blank text gets a toast and no task, and the keyboard stays open. Unlike the delivery
		// report card, this card is not hidden here; the task receives inflatedView, wrapper,
		// scrollView and tab.
		if (!(StringUtility.isEmptyOrWhitespace(startconvoText)))
		{
			// scrollView and wrapper are the inherited fields, since this method has no such
			// parameters.
			StartBuddyConversationTask startBuddyConversationTask = new StartBuddyConversationTask(mContext, inflatedView, wrapper, scrollView, null, startconvoText, getBuddyId(),tab);
			// Execution is left to SubscriptionManager's executeSubscriptionTrigger, which gets
			// the same text and buddy id.
			SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, startBuddyConversationTask, startconvoText, getBuddyId(), null);
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(startConvoET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();                  
		}
	}
	
}
