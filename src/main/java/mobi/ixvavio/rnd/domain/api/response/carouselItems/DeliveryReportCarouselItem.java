/*
 * Shows a delivery-report card in the carousel with a yellow header holding the partner's profile
 * summary, the time the message was read, the message text and a reply box. addViewData inflates
 * the layout, fills it from the fields set through the setters, wires the reply box and appends
 * the card. A reply from either the keyboard's send action or the send button goes through
 * sendMessage. That method hides the card and hands a send task to SubscriptionManager, choosing a
 * live conversation task when the partner is online and an offline message task otherwise. Tapping
 * the user header opens a menu with one entry, for reporting the user.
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

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.LogUtil;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendOfflineMessageTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleStartBuddyConversationTask;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class DeliveryReportCarouselItem extends AbstractCarouselItem {
	
	/**
	 * Kept as the raw string from the response; isOnline() converts it on each call.
	 */
	private String	 		isOnline;
	private PartnerCarouselItem partner;
	private String	 		messageText;
	private String 			readAt;
	/**
	 * Recipient id passed to both reply tasks and put into the abuse report intent.
	 */
	private String 			buddyId;
	

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case. So "TRUE" gives true, while
	 * "1", "yes" or a null field give false and send replies down the offline path.
	 */
	public boolean isOnline() {
		return Boolean.parseBoolean(isOnline);
	}

	public void setIsOnline(String is_online) {
		this.isOnline = is_online;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public String getReadAt() {
		return readAt;
	}

	public void setReadAt(String readAt) {
		this.readAt = readAt;
	}

	public PartnerCarouselItem getPartner() {
		return partner;
	}

	public void setPartner(PartnerCarouselItem partner) {
		this.partner = partner;
	}

	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab, final PullToRefreshScrollView scrollView){	
		// The superclass runs first; the later this.wrapper.addView call appends to the inherited
		// wrapper field rather than to the parameter.
		super.addViewData(context, wrapper, tab, scrollView);
		// Load the View
		inflatedView = (FrameLayout) View.inflate(context, R.layout.delivery_report_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		
		// Add layout animation
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_controller);
		inflatedView.setLayoutAnimation(controller);	
		
		// Fills the partner's profile summary into the freshly inflated card, passing null for
		// both optional arguments.
		addProfileSummaryHeader(partner, null, inflatedView, context, null); 		
		
		LinearLayout headWrapper = (LinearLayout)inflatedView.findViewById(R.id.headWrapper);
		headWrapper.setBackgroundResource(R.drawable.carouselyellow);
		
		LinearLayout deliveryHolder = (LinearLayout) inflatedView.findViewById(R.id.deliveryHolder);
		deliveryHolder.setBackgroundResource(R.drawable.carouselbg);
		
		TextView deliveryReadAt = (TextView) deliveryHolder.findViewById(R.id.deliveryReadAt);
		deliveryReadAt.setText(readAt);
		
		TextView messageTextTV = (TextView)deliveryHolder.findViewById(R.id.deliveryMessage);
		// The message view gets a fixed width of 215 and margins of 90 on the left and 20 on top,
		// each run through GraphicUtility.getPixels for this context. Its height wraps the text.
		android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(GraphicUtility.getPixels(215, context), LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(GraphicUtility.getPixels(90, context), GraphicUtility.getPixels(20, context), 0, 0);
		messageTextTV.setLayoutParams(llp);
		messageTextTV.setText(messageText);
		
		addReplyBox(context, inflatedView, tab);
		
		this.wrapper.addView(inflatedView);
		
			
	}
	
	/**
	 * appState is set again from the application context on every call. Both the keyboard send
	 * action and the send button call sendMessage with the same field, so the two paths behave
	 * alike.
	 */
	private void addReplyBox(final Context context, final FrameLayout inflatedView, final int tab){
		appState = (GlobalApp) context.getApplicationContext();
		final EditText startConvoET = (EditText) inflatedView.findViewById(R.id.deliveryReply);
		ImageView sendButton = (ImageView) inflatedView.findViewById(R.id.send);
		startConvoET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					sendMessage(context, inflatedView, tab, startConvoET);
				}				
				// Returning false reports the action as unhandled, so the editor's default
				// handling still runs after sendMessage.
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
	
	/**
	 * Empty or whitespace-only text is refused with a toast and the card stays. Otherwise the card
	 * is hidden before the task is chosen, so it leaves the carousel whatever the send outcome. The
	 * online flag picks between a live conversation and an offline message.
	 */
	private void sendMessage(Context context, FrameLayout inflatedView, int tab, EditText editText){
		LogUtil.info("delivery report", "sendMessage");
		String message = (editText.getText().toString());
		if (StringUtility.isEmptyOrWhitespace(message)) {
			Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		inflatedView.setVisibility(View.GONE);
		// The flag is parsed at send time, so a setIsOnline call made after the card is shown
		// still changes which task is used.
		if(isOnline()){
			sendConversationMessage(message);
		} else {
			sendOfflineMessage(message);
		}
		// Reached only after a non-empty message was dispatched; the empty path returns earlier
		// and leaves the keyboard open.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * The task is built here but not executed. Running it is left to SubscriptionManager's
	 * executeSubscriptionTrigger, which also receives the message and buddy id.
	 */
	private void sendConversationMessage(String message){
		final SimpleStartBuddyConversationTask sendReplyTask = new SimpleStartBuddyConversationTask(mContext, message, this.buddyId, null);
		SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, buddyId, null);
	}
	
	/**
	 * Same hand-off as sendConversationMessage, but with the offline message task, whose
	 * constructor takes no fourth argument.
	 */
	private void sendOfflineMessage(String message){
		final SimpleSendOfflineMessageTask sendReplyTask = new SimpleSendOfflineMessageTask(mContext, message, this.buddyId);
		SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, buddyId, null);
	}

	@Override
	public String toString() {
		// buddyId is not included in this string.
		return "DeliveryReportCarouselItem [isOnline=" + isOnline
				+ ", partner=" + partner + ", messageText=" + messageText
				+ ", readAt=" + readAt + "]";
	}

	@Override
	protected void addHeaderMenu(Context context,
			LinearLayout userDetailsWrapper) {
		// The listener goes on the header view that the caller passes in, and each tap builds a
		// fresh dialog.
		userDetailsWrapper.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The list holds only the report entry, so index 0 is the only choice the switch
				// below acts on.
				final List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);
				feedMenuList.add(mContext.getResources().getString(R.string.feedMenuReportUser));
				// mContext is cast to Activity, so it must be one or the tap throws
				// ClassCastException. The finishing state is checked before building and again
				// before showing, and a finishing activity gets no dialog.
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
								// The buddy id is sent under the extra key "shoutoutId".
								intent.putExtra("shoutoutId", buddyId);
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
	
}
