/*
 * Builds the carousel card for one chat conversation and connects its controls: a profile header,
 * up to four of the latest messages, a reply box, an optional buddy-request prompt, and header
 * menu and close actions. Each addViewData overload inflates conversation_view, stores the body in
 * convoListBody, and renders the messages. It then builds the reply box, adds buddy buttons when
 * contactsRequestId is set, and appends the card to the wrapper. Sending, buddy answers, buddy
 * requests and closing each run as async tasks, and most are registered with the SessionManager
 * singleton. The transient view fields only hold usable views after an addViewData call, because
 * the reply, send and buddy handlers read them.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.AddBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.CloseConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendConversationMessageTask;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

/**
 * One conversation as a carousel item; its data fields are filled from outside this class and its
 * view fields are rebuilt each time a card is rendered.
 */
public class ConversationCarouselItem extends AbstractCarouselItem {
	private PartnerCarouselItem partner;
	private List<MessageCarouselItem> messages;
	private boolean isIntro;
	private String attachmentUrl;
	private String conversationId;
	/**
	 * Holds notice text rather than a flag: any non-blank value means the partner has left, and
	 * addReplyBox shows the text and hides the reply field.
	 */
	private String hasLeftConversation;
	/**
	 * A non-null value is what makes every addViewData overload append the accept/reject
	 * buddy-request buttons.
	 */
	private String contactsRequestId;
	
	/**
	 * Reassigned by each addViewData call; addReplyBox and addBuddyRequestButtons add views to it,
	 * so it must be set before they run.
	 */
	private transient LinearLayout convoListBody;
	/**
	 * Set only by addBuddyRequestButtons; stays null for conversations without a contacts request.
	 */
	private transient TextView buddyRequestText;
	private transient Button acceptBuddyRequestButton;
	private transient Button rejectBuddyRequestButton;
	
	@Override
	public String toString() {
		return "ConversationCarouselItem [attachmentUrl=" + attachmentUrl
				+ ", conversationId=" + conversationId + ", isIntro=" + isIntro
				+ ", partner=" + partner + ", messages=" + messages + "]";
	}

	/**
	 * Identity is the conversation id alone, so two items with different messages or partners but
	 * the same id are equal; null or a different type gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if( o != null && o instanceof ConversationCarouselItem) {
			final ConversationCarouselItem otherItem = (ConversationCarouselItem) o;
			isEqual = (otherItem.getConversationId().equals(getConversationId()));
		}
		return isEqual;
	}
	
	/**
	 * Plain ScrollView overload: the header is always yellow, and on tabs other than 1 the body
	 * starts collapsed with a toggle row. Expanding it marks the latest message as read.
	 */
	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab, final ScrollView scrollView) {
		super.addViewData(context, wrapper, tab, scrollView);
		inflatedView =(FrameLayout)View.inflate(context, R.layout.conversation_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		addProfileSummaryHeader(partner, attachmentUrl, inflatedView, context, conversationId);
		final LinearLayout headWrapper = (LinearLayout) inflatedView.findViewById(R.id.headWrapper);
		headWrapper.setBackgroundResource(R.drawable.carouselyellow);
		convoListBody = (LinearLayout) inflatedView.findViewById(R.id.convoListBody);
		LinearLayout conversationHolderView = (LinearLayout) convoListBody.findViewById(R.id.conversationHolder);
		final LinearLayout closeItem = (LinearLayout) inflatedView.findViewById(R.id.closeItem);
		ImageView expander = (ImageView)closeItem.findViewById(R.id.expanderId);
		
		// On tab 1 the body stays open and the toggle row is hidden; on any other tab the body
		// starts hidden and closeItem toggles it.
		if(tab == 1) { 
			closeItem.setVisibility(View.GONE);
		} 
		else {
			convoListBody.setVisibility(View.GONE);
			closeItem.setVisibility(View.VISIBLE);
			final ImageView expand = expander;
			closeItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					headWrapper.setBackgroundResource(R.drawable.carouselyellow);
					// Collapsing calls Utility.turn with true and expanding calls it with false,
					// so the expander image follows the body state.
					if(convoListBody.getVisibility()==View.VISIBLE){
						convoListBody.setVisibility(View.GONE);
						Utility.turn(expand, true);
					} else { 
						// The size check keeps get(size - 1) from failing on an empty list; the
						// read marker is keyed by conversationId and stores the last message's
						// text.
						if(getMessages().size() >= 1) {
							SessionManager.getInstance().storeMessageAsRead(conversationId, getMessages().get(getMessages().size()-1).getMessageText());
						}
						convoListBody.setVisibility(View.VISIBLE);
						Utility.turn(expand, false);
					} 
				}
			});
		}		
		
		// Order matters: messages go into conversationHolder first, then addReplyBox may append
		// the "left" notice to convoListBody, and the buddy buttons are appended after that.
		addConversationMessages(context, conversationHolderView);
		
		addReplyBox(context, tab, hasLeftConversation);
		
		if(contactsRequestId != null) {
			addBuddyRequestButtons(context, convoListBody);
		}
		
		wrapper.addView(inflatedView);
	}
	
	/**
	 * Same as the first overload, except a new chat gets a green header, which turns yellow on the
	 * first toggle click. This overload does not mark messages as read, and it sets the body
	 * background.
	 */
	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab, final ScrollView scrollView, final boolean newChat) {
		super.addViewData(context, wrapper, tab, scrollView);
		inflatedView =(FrameLayout)View.inflate(context, R.layout.conversation_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		addProfileSummaryHeader(partner, attachmentUrl, inflatedView, context, conversationId);
		final LinearLayout headWrapper = (LinearLayout) inflatedView.findViewById(R.id.headWrapper);
		if(newChat){
			headWrapper.setBackgroundResource(R.drawable.carouselgreen);
		} else {
			headWrapper.setBackgroundResource(R.drawable.carouselyellow);
		}
		convoListBody = (LinearLayout) inflatedView.findViewById(R.id.convoListBody);
		LinearLayout conversationHolderView = (LinearLayout) convoListBody.findViewById(R.id.conversationHolder);
		final LinearLayout closeItem = (LinearLayout) inflatedView.findViewById(R.id.closeItem);
		ImageView expander = (ImageView)closeItem.findViewById(R.id.expanderId);
		
		if(tab == 1) { 
			closeItem.setVisibility(View.GONE);
		} 
		else {
			convoListBody.setVisibility(View.GONE);
			closeItem.setVisibility(View.VISIBLE);
			final ImageView expand = expander;
			closeItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					headWrapper.setBackgroundResource(R.drawable.carouselyellow);
					if(convoListBody.getVisibility()==View.VISIBLE){
						convoListBody.setVisibility(View.GONE);
						Utility.turn(expand, true);
					} else { 
						convoListBody.setVisibility(View.VISIBLE);
						Utility.turn(expand, false);
					} 
				}
			});
		}		
		
		addConversationMessages(context, conversationHolderView);
		
		addReplyBox(context, tab, hasLeftConversation);
		
		if(contactsRequestId != null) {
			addBuddyRequestButtons(context, convoListBody);
		}
		// Unlike the first overload, this one gives the body the carouselbg background after all
		// its content is added.
		convoListBody.setBackgroundResource(R.drawable.carouselbg);
		wrapper.addView(inflatedView);
	}
	
	/**
	 * Pull-to-refresh overload: the header is always yellow, the toggle never resets the header
	 * color or marks messages read, and the body gets the carouselbg background.
	 */
	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab,final PullToRefreshScrollView scrollView) {
		super.addViewData(context, wrapper, tab, scrollView);
		inflatedView =(FrameLayout)View.inflate(context, R.layout.conversation_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		addProfileSummaryHeader(partner, attachmentUrl, inflatedView, context, conversationId);
		final LinearLayout headWrapper = (LinearLayout) inflatedView.findViewById(R.id.headWrapper);
		headWrapper.setBackgroundResource(R.drawable.carouselyellow);
		convoListBody = (LinearLayout) inflatedView.findViewById(R.id.convoListBody);
		LinearLayout conversationHolderView = (LinearLayout) convoListBody.findViewById(R.id.conversationHolder);
		final LinearLayout closeItem = (LinearLayout) inflatedView.findViewById(R.id.closeItem);
		ImageView expander = (ImageView)closeItem.findViewById(R.id.expanderId);
		
		if(tab == 1) { 
			closeItem.setVisibility(View.GONE);
		} 
		else {
			convoListBody.setVisibility(View.GONE);
			closeItem.setVisibility(View.VISIBLE);
			final ImageView expand = expander;
			closeItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(convoListBody.getVisibility()==View.VISIBLE){
						convoListBody.setVisibility(View.GONE);
						Utility.turn(expand, true);
					} else { 
						convoListBody.setVisibility(View.VISIBLE);
						Utility.turn(expand, false);
					} 
				}
			});
		}		
		
		addConversationMessages(context, conversationHolderView);
		
		addReplyBox(context, tab, hasLeftConversation);
		
		if(contactsRequestId != null) {
			addBuddyRequestButtons(context, convoListBody);
		}
		convoListBody.setBackgroundResource(R.drawable.carouselbg);
		wrapper.addView(inflatedView);
	}
	
	/*
	 * Add the messages that belong to this conversation.
	 * At most the 4 latest messages are displayed; if there are more,
	 * an "older chats" button is shown above them.
	 */
	public void addConversationMessages(Context context, LinearLayout conversationHolderView) {
		// Only this many of the newest messages are shown; the rest are reached through
		// ChatActivity.
		final int maxVisibleMessages = 4;
		
		int messageCount = messages.size();
		int renderedCount = 1;
		//check if we need to display everything or if there will be a "older" button
		int limit = 0;
		LayoutInflater inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Example: with 7 messages, limit becomes 3, the older-chats button is added first, and
		// indices 3 to 6 are rendered below it. With 3 messages, limit stays 0 and all three are
		// rendered with no button.
		if(messageCount > maxVisibleMessages) {
			FrameLayout olderChatsView = (FrameLayout)inflater.inflate(R.layout.older_chats_view,null);
			Button olderChatsButton = (Button)olderChatsView.findViewById(R.id.olderChatsButton);
			olderChatsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button opens ChatActivity for this conversation, passing its id as the
					// "conversation_id" extra.
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("conversation_id", conversationId);
					context.startActivity(intent);
					
				}
			});
			limit = messageCount-maxVisibleMessages;
			conversationHolderView.addView(olderChatsView);
		}
		// render the messages from index limit up to the latest one
		for (int i = limit; i < messageCount; i++) {

			MessageCarouselItem message = messages.get(i);
			String messageText = message.getMessageText();
			
			LinearLayout textLayout = (LinearLayout)inflater.inflate(R.layout.view_shoutout_text_test,null);
			// The message text is passed to Utility.getSrc; a non-blank result is treated as an
			// image URL and replaces the text bubble.
			String imageUrl = Utility.getSrc(messageText);
			
			if(!StringUtility.isEmptyOrWhitespace(imageUrl)) {
				// Image messages whose text contains "gift.php" go through the inherited
				// addHtmlMessage. Any other image is loaded by BitmapManager into a 212 by 85 dip
				// view with an 85 dip left margin.
				if(messageText.contains("gift.php")) {
					FrameLayout imageLayout = (FrameLayout)textLayout.findViewById(R.id.loadingImageLayout);
					addHtmlMessage(imageLayout, imageUrl, R.id.shLoading);
				}
				else {
					FrameLayout layout = (FrameLayout)textLayout.findViewById(R.id.loadingImageLayout);
					ImageView imageView = (ImageView)layout.findViewById(R.id.imageViewId);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GraphicUtility.getDips(212,context),GraphicUtility.getDips(85,context));
					params.setMargins(GraphicUtility.getDips(85, context), 0, 0, 0);
					imageView.setVisibility(View.VISIBLE);
					imageView.setLayoutParams(params);
					
					BitmapManager.INSTANCE.loadBitmap(imageUrl, imageView, layout, R.id.shLoading);
					
				}
			} else {
				// When there is neither an image nor text, the empty textLayout is still added, so
				// each index from limit on adds one row.
				if((!StringUtility.isEmptyOrWhitespace(messageText))){
					TextView convoText = (TextView)textLayout.findViewById(R.id.shoutoutTextId);
					convoText.setVisibility(View.VISIBLE);
					convoText.setText(messageText);
					
					// Only the exact sender value "you" gets the "yours" bubble; every other
					// sender, including null, gets the partner's bubble.
					if("you".equals(message.getSender())) {
						convoText.setBackgroundResource(R.drawable.messagebubbleyours);
					} else {
                        convoText.setBackgroundResource(R.drawable.messagebubbletheirs);
                    }
					convoText.setPadding(10, 5, 10, 15);
					int size5 = GraphicUtility.getPixels(5, context);
					// The first message of the whole list, and only when nothing was skipped
					// (limit is 0), gets a fixed 200 width and a 90 left margin. Every other
					// message fills the width with a 5 margin on all sides.
					if(i==0 && limit ==0) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								GraphicUtility.getPixels(200,context),
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(GraphicUtility.getPixels(90, context), size5, size5, size5); //left,top,right, bottom
						params.gravity = Gravity.LEFT;
						convoText.setLayoutParams(params);
					} else { 
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(size5,size5,size5,size5); //left,top,right, bottom
						params.gravity = Gravity.LEFT;
						convoText.setLayoutParams(params);
					}
				}
			}
			
			conversationHolderView.addView(textLayout);
			
			renderedCount++;
		}
	}

	/**
	 * Reads inflatedView and convoListBody, so it must run after addViewData has set both. The
	 * parameter shadows the field of the same name, and callers pass that field.
	 */
	private void addReplyBox(final Context context, final int tab, String hasLeftConversation) {
		final EditText conversationMessEditText = (EditText)inflatedView.findViewById(R.id.sendConversationReply);
		conversationMessEditText.setHint(R.string.replyHint);	
		// if the partner has left the conversation (a notice with text), show that notice and hide the reply box
		if(!StringUtility.isEmptyOrWhitespace(hasLeftConversation)) {
			TextView leftConversation = new TextView(context);
			leftConversation.setText(hasLeftConversation);
			leftConversation.setPadding(5, 5, 5, 5);
			leftConversation.setTextColor(Color.parseColor("#000000"));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 0, 10); //left,top,right, bottom
			leftConversation.setLayoutParams(params);
			convoListBody.addView(leftConversation);
			conversationMessEditText.setVisibility(View.GONE);
		}		
		final RelativeLayout replyLayout = (RelativeLayout)inflatedView.findViewById(R.id.sendLayout);
		
		// Tapping anywhere on the body reveals the send layout, focuses the field and forces the
		// soft keyboard open.
		convoListBody.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyLayout.setVisibility(View.VISIBLE);
				conversationMessEditText.requestFocus();
				conversationMessEditText.setFocusableInTouchMode(true);
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(conversationMessEditText, InputMethodManager.SHOW_FORCED);
			}
		});
		

		ImageView sendButton = (ImageView)inflatedView.findViewById(R.id.send);
		// The send button and the keyboard's send action both route to sendConversationMessage
		// with the field's current text.
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String conversationMessageText = conversationMessEditText.getText().toString();
				sendConversationMessage(tab, conversationMessEditText, conversationMessageText);
			}
		});

		conversationMessEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND) {
					String conversationMessageText = conversationMessEditText.getText().toString();
					sendConversationMessage(tab, conversationMessEditText, conversationMessageText);
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs after a send.
				return false;
			}
		});
	}

	/**
	 * The parameter shadows the inflatedView field, and callers pass convoListBody. Because
	 * attachToRoot is true, inflate returns that parent, so buddyRequestLayout is the parent
	 * itself and the lookups search inside it.
	 */
	private void addBuddyRequestButtons(final Context context, LinearLayout inflatedView) {
		LayoutInflater inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout buddyRequestLayout = (LinearLayout)inflater.inflate(R.layout.view_buddy_request,inflatedView,true);
		buddyRequestText = (TextView)buddyRequestLayout.findViewById(R.id.buddyRequestId);
		// The prompt is the partner's nickname followed by a resource string, so partner must be
		// non-null whenever contactsRequestId is set.
		buddyRequestText.setText(partner.getNickname() + " " + mContext.getString(R.string.buddyRequestText));
		
		acceptBuddyRequestButton = (Button)buddyRequestLayout.findViewById(R.id.acceptButtonId);
		rejectBuddyRequestButton = (Button)buddyRequestLayout.findViewById(R.id.rejectButtonId);
		
		acceptBuddyRequestButton.setText(R.string.buddyRequestAcceptBtn);
		acceptBuddyRequestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accept and reject differ only in the "true" or "false" string given to
				// SendBuddyRequestTask, which also receives the layout and this item. Each task is
				// started and then registered with SessionManager.
				SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "true", buddyRequestLayout, ConversationCarouselItem.this);
				sendBuddyRequestTask.execute();
				SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
			}
		});
		
		rejectBuddyRequestButton.setText(R.string.buddyRequestRejectBtn);
		rejectBuddyRequestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "false", buddyRequestLayout, ConversationCarouselItem.this);
				sendBuddyRequestTask.execute();
				SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
			}
		});
	}
	
	@Override
	protected void addHeaderMenu(final Context context, LinearLayout userDetailsWrapper) {
		userDetailsWrapper.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The report target is read from the tag of the userDetailsWrapper view found
				// within the tapped view.
				final String shoutoutId = (String) v.findViewById(R.id.userDetailsWrapper).getTag();
				List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);
				feedMenuList.add(context.getResources().getString(R.string.feedMenuReportUser));
				feedMenuList.add(context.getResources().getString(R.string.feedMenuAddAsBuddy));
				
				// Casting context to Activity means this menu needs an Activity context.
				// isFinishing is checked before building and again before showing, so no dialog
				// appears over a closing screen.
				if(!((Activity)context).isFinishing()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.feedMenuTitle);
					alertDialogBuilder.setItems(feedMenuList.toArray(new CharSequence[] {}), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case 0:
								Intent intent = new Intent(context,ShowHelpAbuseActivity.class);
								intent.putExtra("shoutoutId", shoutoutId);
								context.startActivity(intent);
								break;
							case 1:
								// The buddy request is keyed by conversationId, not by the
								// partner, and the task is registered with SessionManager after it
								// starts.
								AddBuddyRequestTask addBuddyRequestTask = new AddBuddyRequestTask(mContext, conversationId);
								addBuddyRequestTask.execute();
								SessionManager.getInstance().addAsyncTask(addBuddyRequestTask);
								break;
							} 
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					if(!((Activity)context).isFinishing()) {
						alertDialog.show();
					}
				}
			}
		});
	}
	
	@Override
	protected void closeHeaderAction(final LinearLayout wrapper, final FrameLayout inflatedView, final Context context, final int direction) {
		final AlertDialog.Builder closeConvoAlertDB = new AlertDialog.Builder(context);
		closeConvoAlertDB.setMessage(R.string.closeConversationCheck).setPositiveButton(
				R.string.feedMenuOk,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						inflatedView.setVisibility(View.GONE);
						
						CloseConversationTask closeConversationTask = new CloseConversationTask(mContext, ConversationCarouselItem.this);
						closeConversationTask.execute();
						SessionManager.getInstance().addAsyncTask(closeConversationTask);
					}
		}).setNegativeButton(R.string.feedMenuCancel,new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// cancel
			}
		});
		AlertDialog alertDialog = closeConvoAlertDB.create();
		// The dialog is only shown while the Activity is not finishing; the context must be an
		// Activity or the cast fails.
		if(!((Activity)context).isFinishing()) {
			alertDialog.show();
		}
	}
	
	
	/**
	 * @return the conversationId
	 */
	public String getConversationId() {
		return conversationId;
	}
	
	/**
	 * @return the messages
	 */
	public List<MessageCarouselItem> getMessages() {
		return messages;
	}
	
	/**
	 * Returns the notice text, not a boolean; a non-blank value means the partner has left.
	 */
	public String getHasLeftConversation() {
		return hasLeftConversation;
	}
	
	/**
	 * @return the partner
	 */
	public PartnerCarouselItem getPartner() {
		return partner;
	}
	
	/**
	 * @return the attachmentUrl
	 */
	public String getAttachmentUrl() {
		return attachmentUrl;
	}
	
	/**
	 * @return the contactsRequestId
	 */
	public String getContactsRequestId() {
		return contactsRequestId;
	}
		
	/**
	 * The keyboard is hidden first, whatever the input. Blank or whitespace-only text shows a
	 * toast instead of sending.
	 */
	private void sendConversationMessage(int tab, EditText conversationMessEditText, String conversationMessageText) {
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(conversationMessEditText.getApplicationWindowToken(), 0);
		if(!StringUtility.isEmptyOrWhitespace(conversationMessageText)) {
			// The task gets the inherited inflatedView, wrapper and scrollView plus the tab. It is
			// handed to SubscriptionManager.executeSubscriptionTrigger rather than executed here,
			// so whether and when it runs is decided there.
			final SendConversationMessageTask sendConversationMessageTask = new SendConversationMessageTask(mContext, inflatedView, wrapper, conversationMessageText, conversationId, tab, scrollView);
			SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendConversationMessageTask, conversationMessageText, conversationId, null);
		}
		else {
			Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
		}
	}

}
