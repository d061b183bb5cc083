/*
 * Shows the conversation with one buddy, read from the session under "buddyItem", and lets the
 * user reply to it. onCreate merges the buddy's online and offline messages into one list, then
 * builds the title bar, the message list and the reply box, all from the shared buddy field. A
 * reply goes to the online or the offline send task depending on whether the buddy is online, and
 * only offline replies are added to the list at once. While the screen is in front, a broadcast
 * for this buddy starts FetchConversationsTask. That task reloads the buddy list, swaps in the
 * entry with the same nickname and refills the adapter.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.BuddyMessagesAdapter;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.RemoveBuddyTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendOfflineMessageTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleStartBuddyConversationTask;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class CurrentBuddyActivity extends CurrentActivity{
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extras = intent.getExtras();
			if(extras != null && buddy != null){
				// Refreshes only for broadcasts about the buddy shown here, when there is one. The
				// receiver is registered only between onResume and onPause, so updates that arrive
				// while the screen is hidden are not applied.
				if(extras.getString("nickname").equals(buddy.getPartner().getNickname())){
					// False refills only the message list, without a progress dialog or rebuilding
					// the title bar and reply box.
					new FetchConversationsTask(false).execute();
				}
			}
			
			
		}
	};
	
	/**
	 * Replaced by FetchConversationsTask with the fetched entry of the same nickname. It is null
	 * when the session holds none, in which case onCreate builds no views and the receiver ignores
	 * broadcasts.
	 */
	private BuddyCarouselItem buddy;
	private BuddyMessagesAdapter buddyMessagesAdapter;
	/**
	 * Kept apart from buddy so a refresh can find the buddy again by nickname in the fetched list.
	 */
	private String buddyNickname;
	private ListView messageListView;
	/**
	 * Null when the buddy had neither message list at start; addMessageToAdapter then creates it
	 * with the first message.
	 */
	private List<MessageCarouselItem> messages;
	/**
	 * Assigned only when the screen starts without messages, which is also the only case where the
	 * adapter stays null, so addMessageToAdapter can hide it later.
	 */
	private TextView noMessagesText;
	
	/**
	 * Shown only by a reloading FetchConversationsTask and dismissed when that task finishes.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is already set while the superclass onCreate runs.
		this.mContext = this;
		super.onCreate(savedInstanceState);
		
		buddy = SessionManager.getInstance().getSessionValue("buddyItem", BuddyCarouselItem.class);
		
		if(buddy != null){
			
			buddyNickname = buddy.getPartner().getNickname();
			// If both lists are null, messages stays null and addMessages shows the empty-state
			// text; empty but non-null lists give an empty list and an adapter instead. With 3
			// online and 2 offline messages the list holds 5, online ones first.
			if(buddy.getMessages() != null || buddy.getOfflineMessages() != null){
				
				messages = new ArrayList<MessageCarouselItem>();
				
				if(buddy.getMessages() != null){
					for(MessageCarouselItem item : buddy.getMessages()){
						messages.add(item);
					}
				}
				
				if(buddy.getOfflineMessages() != null){
					for(MessageCarouselItem item : buddy.getOfflineMessages()){
						messages.add(item);
					}
				}				
			}
			
			// addMessages must look up the list view before any message can be added, and all
			// three steps read buddy, so they run only when it is set.
			addTitleBar();
			addMessages();
			addReplyBox();
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buddy_menu, menu);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal;
		Intent intent;
		
		switch(item.getItemId()){
		// Starts the removal and registers the task with the session, then opens the main screen
		// on tab 4 straight away without waiting for the result; this screen is not finished.
		case R.id.removeBuddy:
			RemoveBuddyTask removeBuddyTask = new RemoveBuddyTask(mContext, buddy.getBuddyId());
			removeBuddyTask.execute();
			SessionManager.getInstance().addAsyncTask(removeBuddyTask);
			
			Intent intentBuddies = new Intent(mContext, MainFragmentActivity.class);
			intentBuddies.putExtra("showTab", 4);
			startActivity(intentBuddies);
			retVal = true;
			break;
		case R.id.chatReportUser:
			intent = new Intent(mContext, ShowHelpAbuseActivity.class);
			intent.putExtra("shoutoutId", buddy.getBuddyId());
			startActivity(intent);
			retVal = true;
			break;
		default:
			// Items not handled here are passed on to the superclass.
			retVal = super.onContextItemSelected(item);
			break;
		}
		return retVal;
	}
	
	private void addTitleBar(){
		final String nickname = buddy.getPartner().getNickname();
		addBackButton();
		addProfilePic(nickname);
		TextView name = (TextView)findViewById(R.id.chatNickname);
		name.setText(nickname);
		
		// Any gender other than exactly "female", including null, gets the male colour; calling
		// equals on the literal needs no null check.
		if("female".equals(buddy.getPartner().getGender())){
			name.setTextColor(mContext.getResources().getColor(R.color.female));
		} else {
			name.setTextColor(mContext.getResources().getColor(R.color.male));
		}
		
		addCountryFlag(buddy.getPartner());
		
		TextView summary = (TextView)findViewById(R.id.summary);
		summary.setText(buddy.getPartner().getProfileSummary());
		
		addContextMenu();
	}
	
	private void addBackButton(){
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		
		backButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void addProfilePic(final String nickname){
		ImageView profilePicIV = (ImageView)findViewById(R.id.profilePic);
		FrameLayout profileLayout = (FrameLayout)findViewById(R.id.profileLayout);				
		
		// Query suffix for the picture URL, asking for a crop whose width and height are both the
		// value GraphicUtility.getDips returns for 42, the same size the placeholder gets below.
		final String evrestParams = "&rmode=crop&w=" +
				String.valueOf(GraphicUtility.getDips(42, mContext)) + "&h=" +
				String.valueOf(GraphicUtility.getDips(42, mContext));
		
		if(!StringUtility.isEmptyOrWhitespace(buddy.getPartner().getProfilePicFullSizeUrl())){	
			
			final String url = buddy.getPartner().getProfilePicFullSizeUrl() + evrestParams;
					
			// A drawable already held on the buddy item is reused; the cropped image is downloaded
			// into the view only when there is none.
			if(buddy.getProfilePic() != null){
				profilePicIV.setImageDrawable(buddy.getProfilePic());
			} else {
				downloadProfileTask(profilePicIV, profileLayout, url);
			}
			
			profilePicIV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tap opens the full-size URL without the crop suffix.
					Utility.showImageWebDialog(mContext, buddy.getPartner().getProfilePicFullSizeUrl(), nickname);
				}
			});
		} else {			
			
			// Without a picture URL the placeholder is shown at the explicit 42 size, and no tap
			// handler is set.
			profilePicIV.setImageResource(R.drawable.profilepic);
			FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
					GraphicUtility.getDips(42, mContext), GraphicUtility.getDips(42, mContext));
			
			profilePicIV.setLayoutParams(flParams);			
		}
	}
	
	private void addMessages(){	
		messageListView = (ListView)findViewById(R.id.chatHolder);
		// A null list, not an empty one, selects the empty-state text.
		if(messages != null){
			buddyMessagesAdapter = new BuddyMessagesAdapter(mContext, 
					R.id.chatHolder, messages, 
					buddy.getPartner().getProfilePicFullSizeUrl());
			messageListView.setAdapter(buddyMessagesAdapter);
		} else {
			noMessagesText = (TextView)findViewById(R.id.noMessagesText);
			noMessagesText.setVisibility(View.VISIBLE);
		}
	}	
	
	private void addReplyBox(){
		final EditText reply = (EditText)findViewById(R.id.replyBox);
		ImageView sendButton = (ImageView)findViewById(R.id.send);
		
		// The online state fixes the hint and the media button only here, while both send handlers
		// read buddy.isOnline() again at each send, so they follow a buddy swapped in by a
		// refresh.
		if(buddy.isOnline()){
			reply.setHint(R.string.replyHint);
			showMediaMenuButton.setVisibility(View.VISIBLE);
		} else {
			reply.setHint(R.string.replyOfflineHint);
		}		
		
		reply.setOnEditorActionListener(new OnEditorActionListener() {
					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Unlike the send button, the keyboard send action hides the keyboard and clears
				// the box even when the text is empty.
				if (actionId == EditorInfo.IME_ACTION_SEND) {

					String message = reply.getText().toString();
					
										
					if(!StringUtility.isEmptyOrWhitespace(message)){
						if(buddy.isOnline()){
							sendMessage(message, null);
						} else {
							sendOfflineMessage(message);
						}
					} else {
						Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
					}

					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				    
				    reply.setText("");
				}
				
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
		
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				
				String message = reply.getText().toString();				
				
				if(StringUtility.isEmptyOrWhitespace(message)){
					Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
				} else {
					if(buddy.isOnline()){
						sendMessage(message, null);
					} else {
						sendOfflineMessage(message);
					}					
	                
				    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				    
				    reply.setText("");
				}
			}
		});	
		
	}
	
	@Override
	protected void sendMessage(String message, String attachmentId){
		// hasParams decides from the text and the optional attachment id whether there is anything
		// to send. The task is not executed here but handed to SubscriptionManager together with
		// the same values.
		if(hasParams(message, attachmentId)){
			SimpleStartBuddyConversationTask sendReplyTask = new SimpleStartBuddyConversationTask(mContext, message, buddy.getBuddyId(), attachmentId);
			
			SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, buddy.getBuddyId(), attachmentId);
		} else {
			Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Unlike sendMessage, the text is added to the list as soon as the task is handed over,
	 * without waiting for the server.
	 */
	private void sendOfflineMessage(String message){
		
		SimpleSendOfflineMessageTask sendReplyTask = new SimpleSendOfflineMessageTask(mContext, message, buddy.getBuddyId());
		
		SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, buddy.getBuddyId(), null);
		
		addMessageToView(message);
	}
	
	private void addMessageToView(String message){
		// addSentMessage builds the item for the sent text. The adapter is then notified and the
		// list scrolled to its last row, so with 5 rows it goes to position 4.
		MessageCarouselItem messageItem = addSentMessage(message);
		
		addMessageToAdapter(messageItem);
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buddyMessagesAdapter.notifyDataSetChanged();
				messageListView.setSelection(buddyMessagesAdapter.getCount() - 1);
			}
		});
	}
	
	private void addMessageToAdapter(MessageCarouselItem messageItem){
		// Creates the list and adapter lazily when the screen started with no messages, and puts
		// the list in place of the empty-state text; the message goes in through the adapter below.
		if(buddyMessagesAdapter == null){					
			messages = new ArrayList<MessageCarouselItem>();
			
			buddyMessagesAdapter = new BuddyMessagesAdapter(mContext, 
					R.id.chatHolder, messages, 
					buddy.getPartner().getProfilePicFullSizeUrl());
			messageListView.setAdapter(buddyMessagesAdapter);
			// Relies on noMessagesText, which addMessages assigns in exactly the case where the
			// adapter stays null.
			noMessagesText.setVisibility(View.GONE);
		}
		
		buddyMessagesAdapter.add(messageItem);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only broadcasts with this action reach the receiver, and only until onPause unregisters
		// it.
		registerReceiver(receiver, new IntentFilter("notification.service.receive"));
	}
	
	@Override
	protected void onPause() {
		// Unregistered before super.onPause to match the registration in onResume; unregistering a
		// receiver that is not registered throws.
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	/**
	 * Carries the outcome of one fetch from the background thread to onPostExecute: either the
	 * buddy list or the caught exception, and onPostExecute checks the exception first.
	 */
	public class ResponseBuddyObject{
		
		private List<BuddyCarouselItem> buddies;
		private Throwable errorException;
		
		public List<BuddyCarouselItem> getBuddies(){
			return this.buddies;
		}
		public void setBuddies(List<BuddyCarouselItem> buddies){
			this.buddies = buddies;
		}
		
		public Throwable getErrorException(){
			return this.errorException;
		}
		public void setErrorException(Throwable errorException){
			this.errorException = errorException;
		}
		
		public ResponseBuddyObject(){}
	}
	
	public class FetchConversationsTask extends AsyncTask<Void, Void, ResponseBuddyObject>{

		/**
		 * True rebuilds the whole screen behind a progress dialog; false, as the receiver uses it,
		 * only refills the messages.
		 */
		private boolean reload;
		
		public FetchConversationsTask(boolean reload){
			this.reload = reload;
		}
		
		@Override
		protected ResponseBuddyObject doInBackground(Void... params) {
			try{
				
				ApiCallService apiCallService = appState.getApiCallService();
				
				ResponseBuddyObject result = new ResponseBuddyObject();
				result.setBuddies(apiCallService.buddyListGetList("1"));				
				
				return result;
			} catch (ApplicationRuntimeException ex){
				ResponseBuddyObject result = new ResponseBuddyObject();
				result.setErrorException(ex);
				
				return result;
			}
		}
		
		@Override
		protected void onPostExecute(ResponseBuddyObject response) {
			// A cancelled task changes nothing.
			if(isCancelled()){				
			} else {
				super.onPostExecute(response);
				
				if(response.getErrorException() == null){

					// Takes the first entry whose partner nickname equals the remembered one. With
					// no match, buddy keeps its previous value rather than becoming null.
					for(BuddyCarouselItem item : response.getBuddies()){
						if(item.getPartner().getNickname().equals(buddyNickname)){
							buddy = item;
							break;
						}						
					}
				
					if(reload){
						// The dialog was shown as cancelable, so it is dismissed only if it is
						// still showing and the activity is not finishing.
						if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			        	 	progressDialog.dismiss();
						}
						
						// buddy is null here only if it was null before and the fetch found no
						// match, so the screen closes after a toast.
						if(buddy != null){						
							addTitleBar();
							addMessages();
							addReplyBox();
						} else {
							Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						
						// Refills in the same order as onCreate: online messages first, then
						// offline ones. A screen that started without messages has no adapter
						// until the first of them.
						if(buddyMessagesAdapter != null)
							buddyMessagesAdapter.clear();						
						
						// With both lists empty and no adapter yet, nothing is created and the
						// empty-state text stays visible.
						if(buddy.getMessages() != null && !buddy.getMessages().isEmpty()){
							for(MessageCarouselItem message : buddy.getMessages()){
								addMessageToAdapter(message);
							}
						}
						if(buddy.getOfflineMessages() != null && !buddy.getOfflineMessages().isEmpty()){
							for(MessageCarouselItem message : buddy.getOfflineMessages()){
								addMessageToAdapter(message);
							}
						}
										    			
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter is still null when the refreshed buddy has no
								// messages and the screen began without any.
								if(buddyMessagesAdapter != null)
									buddyMessagesAdapter.notifyDataSetChanged();
							}
						});
						
					}
					
				} else {
					// On error the exception message is shown in a dialog, and the buddy and the
					// list stay as they were.
					DialogUtility.showErrorDialog(response.getErrorException().getMessage(), mContext);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a reload shows the dialog, which is indeterminate and cancelable; it is kept in
			// the field so onPostExecute can dismiss it.
			if(reload){
				progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.loading),
					true, true);
			}
			
		}
	}
	
}
