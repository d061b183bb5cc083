/*
 * Renders one buddy as an expandable carousel card. addViewData inflates the buddy layout, fills
 * and colours the header, then appends the message bubbles, the offline message bubbles and a
 * reply box into a body that starts hidden and toggles on tap. The reply box sends text with
 * StartBuddyConversationTask when the buddy is online and with SendOfflineMessageTask otherwise,
 * and registers each task with SessionManager. The header menu and the close action both lead to a
 * confirmation dialog that starts RemoveBuddyTask. The private helpers read view fields that
 * addViewData sets, so it must run first.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.RemoveBuddyTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendOfflineMessageTask;
import mobi.ixvavio.rnd.utils.asynctasks.StartBuddyConversationTask;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class BuddyCarouselItem extends AbstractCarouselItem {

	/**
	 * Online state picks the reply hint, the header background and which send task the reply box
	 * starts.
	 */
	private boolean isOnline;
	private PartnerCarouselItem partner;
	private String buddyId;
	/**
	 * Either list may be null: the count getters then return 0 and the matching add method draws
	 * nothing.
	 */
	private List<MessageCarouselItem> offlineMessages;
	private List<MessageCarouselItem> messages;
	private String conversationId;
	/**
	 * Transient, like buddyListViewHolder, so these view-bound objects stay out of the serialized
	 * form.
	 */
	private transient BitmapDrawable profilePic;
	
	/**
	 * Set in addViewData and read later by addReplyBox and the expand/collapse click listener.
	 */
	private transient LinearLayout buddyListViewHolder;
	/**
	 * The value that GraphicUtility.getPixels returns for 5, recomputed in addReplyBox and
	 * addOfflineMessages; addMessages uses its own local instead.
	 */
	private int size5;
	
	
	
	public PartnerCarouselItem getPartner() {
		return partner;
	}
	public void setPartner(PartnerCarouselItem partner) {
		this.partner = partner;
	}
	
	public String getBuddyId() {
		return buddyId;
	}
	public void setBuddyId(String buddyId) {
		this.buddyId = buddyId;
	}
	public int getMessageCount() {
		return this.messages !=null ? this.messages.size() : 0;
	}
	
	public List<MessageCarouselItem> getOfflineMessages() {
		return this.offlineMessages;
	}
	public List<MessageCarouselItem> getMessages() {
		return this.messages;
	}
	
	public int getOfflineMessageCount() {
		return this.offlineMessages != null ? this.offlineMessages.size() : 0;
	}
	public BitmapDrawable getProfilePic() {
		return profilePic;
	}
	public void setProfilePic(BitmapDrawable profilePic) {
		this.profilePic = profilePic;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public String getConversationId() {
		return conversationId;
	}
	@Override
	public String toString() {
		return "BuddyCarouselItem [isOnline=" + isOnline + ", partner=" + partner + ", buddyId=" + buddyId
				+ ", offlineMessages=" + offlineMessages + ", messages=" + messages + ", conversationId="
				+ conversationId + ", profilePic=" + profilePic + ", buddyListViewHolder=" + buddyListViewHolder
				+ ", size5=" + size5 + "]";
	}
	
	
	
	/**
	 * Requires buddyListViewHolder and the inherited mContext, so it may only run after
	 * addViewData has assigned the holder.
	 */
	private void addReplyBox() {
		size5 = GraphicUtility.getPixels(5, mContext);
		final EditText conversationMessEditText = (EditText) this.buddyListViewHolder.findViewById(R.id.sendConversationReply);
	
			if(this.isOnline) {
				conversationMessEditText.setHint(R.string.replyHint);
			} else {
				conversationMessEditText.setHint(R.string.replyOfflineHint);
			}
			
			// With no messages of either kind, the box gets the same first-bubble layout as
			// addMessages (width 210, left margin 90, both converted by getPixels), so it lines up
			// where the first bubble would be.
			if(this.offlineMessages == null && this.messages == null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GraphicUtility.getPixels(210, this.mContext), LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(GraphicUtility.getPixels(90, this.mContext), GraphicUtility.getPixels(5, this.mContext), size5, size5);
				params.gravity = Gravity.LEFT;
				conversationMessEditText.setLayoutParams(params);
			}
			
			conversationMessEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Other editor actions are ignored.
					if(actionId == EditorInfo.IME_ACTION_SEND) {
						String conversationMessageText = conversationMessEditText.getText().toString();
						// Empty or whitespace-only text starts no task and only shows a toast.
						if(!StringUtility.isEmptyOrWhitespace(conversationMessageText)) {
							if(isOnline) {
								StartBuddyConversationTask startBuddyConversationTask =  new StartBuddyConversationTask(
										mContext,
										inflatedView,
										wrapper,
										scrollView,
										null,
										conversationMessageText,
										buddyId,
										4);
								startBuddyConversationTask.execute();
								// The task is registered with SessionManager after it has started.
								SessionManager.getInstance().addAsyncTask(startBuddyConversationTask);
							} else {
								SendOfflineMessageTask sendOfflineMessageTask = new SendOfflineMessageTask(mContext, inflatedView, wrapper, conversationMessageText, buddyId, 4, scrollView);
								sendOfflineMessageTask.execute();
								SessionManager.getInstance().addAsyncTask(sendOfflineMessageTask);
							}
						} 
						else {
							Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
						}
						// The keyboard is hidden after both sent and rejected input.
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(conversationMessEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					
					// Returning false marks the action as not consumed, so the framework's default
					// handling still runs.
					return false;
				}
			});
		
		
		
	}
	
	/**
	 * Adds one inflated bubble per message, in list order. The counter x marks the first bubble.
	 * For 3 messages, bubble 1 is 210 wide with a left margin of 90, and bubbles 2 and 3 are
	 * MATCH_PARENT with a right margin of 10.
	 */
	public void addMessages(Context context, LinearLayout conversationHolderView) {
		if(messages !=null) {
			int x = 1;
			LinearLayout textLayout;
			TextView convoText;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(MessageCarouselItem message : this.messages) {
				textLayout = (LinearLayout)inflater.inflate(R.layout.view_shoutout_text_test, null);
				convoText = (TextView) textLayout.findViewById(R.id.shoutoutTextId);
				convoText.setVisibility(View.VISIBLE);
				convoText.setText(message.getMessageText());
				// The constant comes first, so a null sender does not throw and gets the "theirs"
				// bubble.
				if("you".equals(message.getSender())) {
					convoText.setBackgroundResource(R.drawable.messagebubbleyours);
				} else {
					convoText.setBackgroundResource(R.drawable.messagebubbletheirs);
				}
				
				// This local is separate from the size5 field, which this method leaves unchanged.
				int size5 = GraphicUtility.getPixels(5, context);
				
				if(x == 1) {
					LinearLayout.LayoutParams  messageLayoutParams = new LinearLayout.LayoutParams(GraphicUtility.getPixels(210, context), LinearLayout.LayoutParams.WRAP_CONTENT);
					messageLayoutParams.setMargins(GraphicUtility.getPixels(90, context), size5, GraphicUtility.getPixels(10, context), size5);
					messageLayoutParams.gravity = Gravity.LEFT;
					convoText.setLayoutParams(messageLayoutParams);
				} else {
					LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					messageLayoutParams.setMargins(0, 0, GraphicUtility.getPixels(10, context),0);
					messageLayoutParams.gravity = Gravity.LEFT;
					convoText.setLayoutParams(messageLayoutParams);
				}
				
				
				conversationHolderView.addView(textLayout);
				x++;
					
			}
		}
	}
	
	/**
	 * Each offline message adds two views, the bubble layout and a grey status line below it.
	 * Unlike addMessages, the layout params go on the outer textLayout, not on the inner TextView.
	 */
	public void addOfflineMessages(Context context, LinearLayout conversationHolderview) {
		size5 = GraphicUtility.getPixels(5, context);
		if(this.offlineMessages != null ) {
			int x = 1;
			LinearLayout textLayout;
			TextView convoText, statusText;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(MessageCarouselItem message : this.offlineMessages) {
				textLayout = (LinearLayout)inflater.inflate(R.layout.view_shoutout_text_test, null);
				convoText = (TextView) textLayout.findViewById(R.id.shoutoutTextId);
				convoText.setVisibility(View.VISIBLE);
				convoText.setText(message.getMessageText());
				if("you".equals(message.getSender())) {
					convoText.setBackgroundResource(R.drawable.messagebubbleyours);
				} else {
					convoText.setBackgroundResource(R.drawable.messagebubbletheirs);
				}
				
				
				// These padding values are raw pixels and are not passed through getPixels.
				convoText.setPadding(10, 5, 10, 15);
				
				LinearLayout.LayoutParams messageLayoutParams, statusLayoutParams;
				// The first bubble and its status share the fixed 210 width and 90 left margin.
				// Later ones fill the width and are indented by size5.
				if(x == 1) {
					
					messageLayoutParams = new LinearLayout.LayoutParams(GraphicUtility.getPixels(210, context), LinearLayout.LayoutParams.WRAP_CONTENT);
					statusLayoutParams = new LinearLayout.LayoutParams(GraphicUtility.getPixels(210, context), LinearLayout.LayoutParams.WRAP_CONTENT);
					
					statusLayoutParams.setMargins(GraphicUtility.getPixels(90, context), 0,  0,  size5);
					messageLayoutParams.setMargins(GraphicUtility.getPixels(90, context), 0, 0, size5);
					statusLayoutParams.gravity = Gravity.LEFT;
					messageLayoutParams.gravity = Gravity.LEFT;
				}
				
				else {
					messageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					statusLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					statusLayoutParams.setMargins(size5, 0, 0, 0);
					messageLayoutParams.setMargins(size5, 0, GraphicUtility.getPixels(10, context), size5);
				}
				
				x++;
				
				statusText = new TextView(context);
				statusText.setLayoutParams(statusLayoutParams);
				// Own messages show getMessageStatus under the bubble, and the other side's show
				// getMessageSent.
				if("you".equals(message.getSender())) {
					statusText.setText(message.getMessageStatus());
				} else {
					statusText.setText(message.getMessageSent());
				}
				
				textLayout.setLayoutParams(messageLayoutParams);
				
				textLayout.setPadding(size5, 0, 0, 0);
				statusText.setPadding(size5, 0, 0, 0);
				statusText.setTextColor(Color.parseColor("#666666"));
				// The bubble is added before its status so each status line sits directly below
				// its message.
				conversationHolderview.addView(textLayout);
				conversationHolderview.addView(statusText);
			}
		}
		
	}
	
	/** Method to add item data to a blank view to be presented. */
	@Override
	public void addViewData(Context context, LinearLayout wrapper, int tab, ScrollView scrollView) {
		// Call to super
		super.addViewData(context, wrapper, tab, scrollView);
		
		// Fills the inherited inflatedView and attaches the inherited gestureListener. partner
		// must be non-null, because the header call below reads its profile picture URL.
		inflatedView = (FrameLayout) View.inflate(context, R.layout.buddy_list_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		
		// Add in user details
		addProfileSummaryHeader(partner, partner.getProfilePicUrl(), inflatedView, context, buddyId);
		
		LinearLayout headWrapper = (LinearLayout)inflatedView.findViewById(R.id.headWrapper);
		ImageView crossView = (ImageView)headWrapper.findViewById(R.id.crossId);
		crossView.setImageResource(R.drawable.close);
		// The header background shows presence: the green drawable when online, the grey one
		// otherwise.
		if(this.isOnline){
			headWrapper.setBackgroundResource(R.drawable.carouselgreen);
		}
		else{
			headWrapper.setBackgroundResource(R.drawable.carouselgrey);
		}
		
		// Assigned before addReplyBox, which looks up the reply field inside this holder.
		this.buddyListViewHolder = (LinearLayout) inflatedView.findViewById(R.id.buddyListBody);
		buddyListViewHolder.setBackgroundResource(R.drawable.carouselbg);
		LinearLayout conversationHolderView = (LinearLayout) buddyListViewHolder.findViewById(R.id.conversationHolder);
		// Regular messages go in first and offline messages after them, into the same
		// conversationHolder, so offline ones appear below.
		this.addMessages(context, conversationHolderView);
		this.addOfflineMessages(context, conversationHolderView);
		this.addReplyBox();
		
		wrapper.addView(inflatedView);
		
		// The body is hidden only after being added to the wrapper, so the card starts collapsed
		// and the first tap on closeItem expands it.
		buddyListViewHolder.setVisibility(View.GONE);
		View closeItem = inflatedView.findViewById(R.id.closeItem);
		final ImageView expander = (ImageView) closeItem.findViewById(R.id.expanderId);
		
		closeItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the body. Utility.turn receives true when collapsing and false when
				// expanding, to rotate the expander arrow to match.
				if(buddyListViewHolder.getVisibility() == View.VISIBLE) {
					buddyListViewHolder.setVisibility(View.GONE);
					Utility.turn(expander, true);
				
				} else {
					buddyListViewHolder.setVisibility(View.VISIBLE);
					Utility.turn(expander, false);
				}
			}
		});
		
	}
	
	/**
	 * Tapping the user details opens a two-item menu. The item index picks the action: 0 opens
	 * ShowHelpAbuseActivity and 1 asks before removing the buddy.
	 */
	@Override
	protected void addHeaderMenu(final Context context, final LinearLayout userDetailsWrapper) {
		userDetailsWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is read from the tag of the userDetailsWrapper inside the tapped view and
				// is passed as the "shoutoutId" extra.
				final String shoutoutId = (String)v.findViewById(R.id.userDetailsWrapper).getTag();
				List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);
				feedMenuList.add(context.getResources().getString(R.string.feedMenuReportUser));
				feedMenuList.add(context.getResources().getString(R.string.feedMenuRemoveBuddy));
				// Both this context and the inherited mContext are cast to Activity, so both must
				// be Activity instances or the cast throws.
				if(!((Activity)context).isFinishing()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.feedMenuTitle);
					alertDialogBuilder.setItems(feedMenuList.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case 0:
									Intent intent = new Intent(context, ShowHelpAbuseActivity.class);
									intent.putExtra("shoutoutId", shoutoutId);
									context.startActivity(intent);
									break;
									
								case 1:
										AlertDialog.Builder buddyAlertDB = new AlertDialog.Builder(context);
										buddyAlertDB.setMessage(R.string.removeBuddyCheck).setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int id) {
												// Removal uses the inherited mContext and this
												// item's buddyId; the card itself is not hidden on
												// this path.
												RemoveBuddyTask removeBuddyTask = new RemoveBuddyTask(mContext, buddyId);
												removeBuddyTask.execute();
												SessionManager.getInstance().addAsyncTask(removeBuddyTask);
												
											}
											
										}).setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int id) {
												// Does nothing; the dialog dismisses itself when a
												// button is pressed.
												return;
												
											}
										});
										AlertDialog alertDialog = buddyAlertDB.create();
										//check on going activity instance
										if(!((Activity)mContext).isFinishing()) {
											alertDialog.show();
										}
										
									break;
							}
						
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					//check on going activity instance
					if(!((Activity)mContext).isFinishing()) {
						alertDialog.show();
					}
				}
			}
		});
		
	}
	/**
	 * Asks for confirmation before removing the buddy. On OK it starts RemoveBuddyTask and hides
	 * the card at once, without waiting for the task's result. Cancel leaves everything unchanged.
	 */
	@Override
	protected void closeHeaderAction(LinearLayout wrapper, final FrameLayout inflatedView, final Context context, int direction) {
			AlertDialog.Builder buddyAlertDB = new AlertDialog.Builder(context);
			buddyAlertDB.setMessage(R.string.removeBuddyCheck).setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					RemoveBuddyTask removeBuddyTask = new RemoveBuddyTask(mContext, buddyId);
					removeBuddyTask.execute();
					SessionManager.getInstance().addAsyncTask(removeBuddyTask);
					inflatedView.setVisibility(View.GONE);
				}
				
			}).setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					return;
					
				}
			});
			AlertDialog alertDialog = buddyAlertDB.create();
			if(!((Activity)context).isFinishing()) {
				alertDialog.show();
			}
		
	}
}
