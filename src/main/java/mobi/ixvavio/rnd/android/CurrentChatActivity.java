/*
 * Shows one chat conversation: a title bar with the partner's picture, name, flag and summary, the
 * message list, a reply box, and a buddy request bar when the conversation has a contacts request
 * id. onCreate takes the conversation from SessionManager, either by the conversation_id extra or
 * under the key "conversation". When the lookup by id misses, FetchConversationsTask(true) loads
 * the list from the server and builds the same screen when it finishes. While the screen is
 * resumed, a broadcast receiver runs FetchConversationsTask(false) for the shown conversation,
 * which refreshes the messages in place. Sent messages go through SubscriptionManager and are
 * added to the list at once, and tasks registered with SessionManager are cancelled on pause and
 * destroy.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.ChatMessagesAdapter;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.AddBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.CloseConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendConversationTask;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class CurrentChatActivity extends CurrentActivity {

	/**
	 * The conversation on screen, null until the session lookup or the first fetch finds it. The
	 * fetch task replaces it by matching conversationId, and the title bar, reply box, menus and
	 * receiver all read it.
	 */
	private ConversationAdapterItem conversation;
	/**
	 * Built in addMessages over the conversation's message list. A refresh clears and refills this
	 * adapter rather than building a new one.
	 */
	private ChatMessagesAdapter chatMessagesAdapter;
	private ListView messageListView;
	/**
	 * Id used to pick the conversation out of a fetched list. It comes from the launch extra, and
	 * the receiver resets it to the shown conversation's id, so it is also set when the
	 * conversation came from the session key.
	 */
	private String conversationId;
    /**
     * Loader shown by a reloading fetch in onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {

        // mContext is assigned before super.onCreate, so any use of it during the superclass setup
        // already sees this activity.
        mContext = this;

		super.onCreate(savedInstanceState);
		
		// With extras, the conversation is looked up by its id. Without them it must already be in
		// the session under the key "conversation", or the activity closes.
		Bundle extras = getIntent().getExtras();

        if (extras != null) {
			conversationId = extras.getString("conversation_id");
			conversation = SessionManager.getInstance().getSessionValue(conversationId, ConversationAdapterItem.class);

            // A session miss means the list must come from the server. This first load is not
            // registered, so cancelAllTasks does not cancel it, and the screen is built in its
            // onPostExecute.
            if(conversation == null){
                //load conversations from server.
                new FetchConversationsTask(true).execute();
            }else{
                // All three build paths use the same order: title bar, messages, reply box, then
                // the buddy request bar only when a contacts request id is present.
                addTitleBar();
                addMessages();
                addReplyBox();

                if(conversation.getContactsRequestId() != null)
                    addBuddyRequestButtons();
            }
		} else {
			conversation = SessionManager.getInstance().getSessionValue("conversation", ConversationAdapterItem.class);

            if(conversation != null) {
                addTitleBar();
                addMessages();
                addReplyBox();

                if(conversation.getContactsRequestId() != null)
                    addBuddyRequestButtons();
            }else{
                finish();
            }
		}

	}
	
	/**
	 * Sends an analytics event with category noti_action, action noti_press and label view_chat
	 * through the application's tracker.
	 */
	private void trackNotificationClick(){
		
		Tracker tracker = appState.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("noti_action")
				.setAction("noti_press")
				.setLabel("view_chat")
				.build());
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        // Null, empty or whitespace text counts as still in the conversation, as in addTitleBar and
        // addReplyBox.
        if(StringUtility.isEmptyOrWhitespace(conversation.getHasLeftConversation())){
            inflater.inflate(R.menu.chat_menu, menu);
        }else{
            inflater.inflate(R.menu.chat_menu_left_chat, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chatAddBuddy:

                // Registered with SessionManager, so leaving the screen before the request ends
                // cancels it.
                AddBuddyRequestTask addBuddyRequestTask = new AddBuddyRequestTask(mContext, conversation.getConversationId());
                addBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(addBuddyRequestTask);
                return true;

            case R.id.chatReportUser:

                Intent intent = new Intent(mContext, ShowHelpAbuseActivity.class);
                // The report screen receives the conversation id under the extra key "shoutoutId".
                intent.putExtra("shoutoutId",  conversation.getConversationId());
                startActivity(intent);
                return true;

            case R.id.chatClose:

                // The close request runs in the background while the activity finishes at once. It
                // is not registered: cancelAllTasks in the onPause after finish would cancel it.
                CloseConversationTask closeConversationTask = new CloseConversationTask(mContext, conversation);
                closeConversationTask.execute();

                finish();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void addTitleBar() {
		addBackButton();
		addProfilePic(); //sets the profile pix.
		
		TextView name = (TextView) findViewById(R.id.chatNickname);
		name.setText(conversation.getPartner().getNickname());
		// Only the exact string "female" gets the female colour. Null, any other value, or a
		// different case gets the male colour.
		if ("female".equals(conversation.getPartner().getGender())){
			name.setTextColor(mContext.getResources().getColor(R.color.female));
    	} else {
    		name.setTextColor(mContext.getResources().getColor(R.color.male));
    	}
		addCountryFlag();
		
		TextView summary = (TextView) findViewById(R.id.summary);
		summary.setText(conversation.getPartner().getProfileSummary());
		
		// addContextMenu and showMediaMenuButton come from CurrentActivity. The media button is
		// shown only while the leave text is blank.
		addContextMenu();

        if(StringUtility.isEmptyOrWhitespace((conversation.getHasLeftConversation()))){
            showMediaMenuButton.setVisibility(View.VISIBLE);
        }
	}

	private void addBackButton() {
		ImageView backButton = (ImageView) findViewById(R.id.backButton);		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void addBuddyRequestButtons() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout buddyRequestHolder = (LinearLayout) findViewById(R.id.buddyRequestLayout);

        // With attachToRoot true, inflate returns the root, so buddyRequestLayout is the holder
        // itself with the request view added inside it. Both tasks below receive this same layout.
        final LinearLayout buddyRequestLayout = (LinearLayout) inflater.inflate(R.layout.view_buddy_request, buddyRequestHolder, true);

        TextView buddyRequestText = (TextView) buddyRequestLayout.findViewById(R.id.buddyRequestId);
        buddyRequestText.setText(conversation.getPartner().getNickname() + " " + mContext.getString(R.string.buddyRequestText));

        Button acceptBuddyRequestButton = (Button) buddyRequestLayout.findViewById(R.id.acceptButtonId);
        Button rejectBuddyRequestButton = (Button) buddyRequestLayout.findViewById(R.id.rejectButtonId);

        //accept
        acceptBuddyRequestButton.setText(R.string.buddyRequestAcceptBtn);
        acceptBuddyRequestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Accept and reject differ only in the string flag "true" or "false". Each task is
                // registered, so pausing the screen cancels it.
                SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "true", buddyRequestLayout, conversation);
                sendBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
            }
        });

        //reject
        rejectBuddyRequestButton.setText(R.string.buddyRequestRejectBtn);
        rejectBuddyRequestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "false", buddyRequestLayout, conversation);
                sendBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
            }
        });
    }

    private void addProfilePic(){

        ImageView profilePicIV = (ImageView) findViewById(R.id.profilePic);
        FrameLayout profileLayout = (FrameLayout) findViewById(R.id.profileLayout);

        // Query suffix that asks the image server for a crop 42 dp wide and high, converted by
        // getDips for this screen. It is appended to whichever URL is used.
        String evrestParams = "&rmode=crop&w="+String.valueOf(GraphicUtility.getDips(42, mContext))+"&h="+String.valueOf(GraphicUtility.getDips(42, mContext));

        // Picture sources, in order: the partner's full-size profile picture, then the
        // conversation's attachment URL, then the bundled placeholder. Tapping the picture opens
        // the URL without the size suffix.
        if (conversation != null && conversation.getPartner() != null && !StringUtility.isEmptyOrWhitespace(conversation.getPartner().getProfilePicFullSizeUrl())) {
            String url = conversation.getPartner().getProfilePicFullSizeUrl() + evrestParams;

            // A drawable the conversation already holds is reused instead of being downloaded
            // again.
            if (conversation.getProfilePic() != null)
                profilePicIV.setImageDrawable(conversation.getProfilePic());
            else {
                downloadProfileTask(profilePicIV, profileLayout, url);
            }

            profilePicIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { Utility.showImageWebDialog(mContext, conversation.getPartner().getProfilePicFullSizeUrl(), conversation.getPartner().getNickname());}
            });

        } else if (conversation != null && !StringUtility.isEmptyOrWhitespace(conversation.getAttachmentUrl())){
            String url = conversation.getAttachmentUrl()+ evrestParams;
            downloadProfileTask(profilePicIV, profileLayout, url);
            profilePicIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { Utility.showImageWebDialog(mContext, conversation.getAttachmentUrl(), conversation.getPartner().getNickname());}
            });
        } else {
            // The placeholder gets 42 dp square layout params, centred in the frame.
            profilePicIV.setImageResource(R.drawable.profilepic);
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(GraphicUtility.getDips(42, mContext), GraphicUtility.getDips(42, mContext), Gravity.CENTER);
            profilePicIV.setLayoutParams(flParams);
        }

    }
	
	private void addCountryFlag() {

        ImageView flagView = (ImageView) findViewById(R.id.flag);

        // "--" is mapped to "UN" before the lookup, which matches the constant name in any case; a
        // code with no matching constant shows the UN flag.
        if ("--".equals(conversation.getPartner().getCountryCode()))
            conversation.getPartner().setCountryCode("UN");

        // CountryListEnum.fromCode supplies the flag drawable. The "--" rewrite above is stored in
        // the partner object, so later reads also see UN.
        flagView.setImageResource(CountryListEnum.fromCode(conversation.getPartner().getCountryCode()).getCountryFlag());
	}

	private void addMessages() {
	
		// The adapter wraps the list returned by conversation.getMessages().
		chatMessagesAdapter = new ChatMessagesAdapter(mContext, R.id.chatHolder, conversation.getMessages(), conversation.getPartner());
		
		messageListView = (ListView) findViewById(R.id.chatHolder);
        messageListView.setAdapter(chatMessagesAdapter);

        // On the UI thread, runOnUiThread runs the notify at once; from any other thread it is
        // queued.
        runOnUiThread(new Runnable() {
			public void run() {
				chatMessagesAdapter.notifyDataSetChanged();				
			}		
		});
	}

	private void addReplyBox() {

        final EditText reply = (EditText) findViewById(R.id.replyBox);
		ImageView sendButton = (ImageView) findViewById(R.id.send);

        // Non-blank leave text puts the screen in the left state. The text appears in a banner,
        // the close icon ends the conversation, and the reply input is hidden.
        if(!StringUtility.isEmptyOrWhitespace(conversation.getHasLeftConversation())){
            //show the layout
            RelativeLayout leftConversationLayout = (RelativeLayout) findViewById(R.id.leftConversationLayout);
            leftConversationLayout.setVisibility(View.VISIBLE);
            //set the icon image and text
            TextView leftConversation = (TextView) findViewById(R.id.leftConversation);
            leftConversation.setText(conversation.getHasLeftConversation());
            ImageView closeChatButton = (ImageView) findViewById(R.id.closeChat);
            closeChatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    //Close this conversation, unregistered so that the onPause after finish does not cancel it.
                    CloseConversationTask closeConversationTask = new CloseConversationTask(mContext, conversation);
                    closeConversationTask.execute();
                    //Finish this activity.
                    finish();
                }
            });
            //hide the reply text box and the send message button
            reply.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }else{

            reply.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the send IME action is consumed, even when the text is blank and only a
                    // toast shows. Other actions return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        String message = reply.getText().toString();

                        if (StringUtility.isEmptyOrWhitespace(message)) {
                            Toast toast = Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // Text-only send, so the attachment id is null. The keyboard is hidden
                            // and the box cleared only after a non-blank message has been handed
                            // on.
                            sendMessage(message, null);

                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            reply.setText("");
                        }

                        handled = true;
                    }
                    return handled;
                }
            });

            // The send icon follows the same steps as the IME send action.
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String message = reply.getText().toString();

                    if (StringUtility.isEmptyOrWhitespace(message)) {
                        Toast toast = Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        sendMessage(message, null);

                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        reply.setText("");
                    }
                }
            });
        }//if this convesation session is active.
	}

    @Override
    protected void sendMessage(String message, String attachmentId){

        // When hasParams from CurrentActivity rejects the message and attachment pair, the same
        // empty-text toast as the reply box shows.
        if(hasParams(message, attachmentId)) {
            // The task is not executed here. It goes to
            // SubscriptionManager.executeSubscriptionTrigger along with the message, conversation
            // id and attachment id, and the message is added to the list right after, without
            // waiting for a send result.
            SimpleSendConversationTask sendReplyTask = new SimpleSendConversationTask(mContext, message, conversation.getConversationId(), attachmentId);
            SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask,message, conversation.getConversationId(), attachmentId);
            addMessageToView(message);
        } else{
            Toast toast = Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void addMessageToView(String message) {
	
		// addSentMessage from CurrentActivity builds the outgoing item from the text.
		MessageCarouselItem messageItem = addSentMessage(message);
		addMessageToAdapter(messageItem);
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				chatMessagesAdapter.notifyDataSetChanged();
				// Selecting position count - 1 scrolls to the newest message; with 5 rows that is
				// row 4.
				messageListView.setSelection(chatMessagesAdapter.getCount() - 1);
			}
		});
		
	}

	/**
	 * Used by the send path and by the refresh in FetchConversationsTask, both of which notify the
	 * adapter and scroll afterwards.
	 */
	private void addMessageToAdapter(MessageCarouselItem messageItem) {
		
		if (chatMessagesAdapter == null) {

			List<MessageCarouselItem> messages = new ArrayList<MessageCarouselItem>();
			messages.add(messageItem);
			
			chatMessagesAdapter = new ChatMessagesAdapter(mContext, R.id.chatHolder, messages, conversation.getPartner());
		}
		
		chatMessagesAdapter.add(messageItem);	
	}

	protected void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause keeps the pair balanced, so broadcasts
        // arrive only while the screen is in front.
        this.registerReceiver(receiver, new IntentFilter(
                "notification.service.receive"));
    }

    protected void onPause() {
        this.unregisterReceiver(receiver);

        // Cancels every task registered through SessionManager.addAsyncTask, such as buddy
        // requests and refresh fetches.
        SessionManager.getInstance().cancelAllTasks();
        super.onPause();
    }

    protected void onDestroy() {
        SessionManager.getInstance().cancelAllTasks();
        super.onDestroy();
    }

    /**
     * Reacts to notification broadcasts. A broadcast whose conversation_id equals the shown
     * conversation's id starts a refresh fetch, other ids are ignored, and a screen with neither a
     * conversation nor an id closes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (conversation != null) {
                    // Keeps conversationId in step with the shown conversation, so the fetch can
                    // match it even when the conversation came from the session key and no id
                    // extra was given.
                    conversationId = conversation.getConversationId();
                    String broadcastConversationId = extras.getString("conversation_id");

                    if (broadcastConversationId.equals(conversation.getConversationId())) {
                        // reload false refreshes the existing adapter instead of rebuilding the
                        // screen. The task is registered, so pausing cancels it.
                        FetchConversationsTask fetchTask = new FetchConversationsTask(false);
                        fetchTask.execute();
                        SessionManager.getInstance().addAsyncTask(fetchTask);
                    }
                } else if (conversationId == null) {
                    // Closes only when no first load by id is under way.
                    finish();
                }
            }
        }
    };

    /**
     * Result holder for FetchConversationsTask: the list on success, or the caught exception,
     * which onPostExecute checks first.
     */
    public class ResponseConversationObject {
        private List<ConversationAdapterItem> conversations;
        private Throwable errorException;

        public List<ConversationAdapterItem> getConversations() {
            return conversations;
        }

        public void setConversations(List<ConversationAdapterItem> conversations) {
            this.conversations = conversations;
        }

        public Throwable getErrorException() {
            return errorException;
        }

        public void setErrorException(Throwable errorException) {
            this.errorException = errorException;
        }

    }

    /**
     * Loads the conversation list and picks the one whose id equals conversationId. With reload
     * true it shows a loader and builds the whole screen, closing with a toast when the id is not
     * in the list. With reload false it refills the existing adapter.
     */
    public class FetchConversationsTask extends AsyncTask<Void, Void, ResponseConversationObject> {

        private boolean reload;

        public FetchConversationsTask(boolean reload){
            this.reload = reload;
        }


        @Override
        protected ResponseConversationObject doInBackground(Void... params) {

            ResponseConversationObject response = new ResponseConversationObject();

            try {

                // A task cancelled before it starts skips the server call and reports a cancel
                // error instead.
                if (isCancelled()){
                    throw new ApplicationRuntimeException("cancelled");
                }

                // Only ApplicationRuntimeException becomes an error result; this block does not
                // catch any other exception.
                response.setConversations(appState.getApiCallService().adpaterConversationList("1"));

            } catch (ApplicationRuntimeException e){
                response.setErrorException(e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(ResponseConversationObject response) {

            // showDialog comes from CurrentActivity. When it is false, or the task was cancelled,
            // the result is dropped and the views are left untouched.
            if(isCancelled() ||  !showDialog){
                return;
            }

            super.onPostExecute(response);

            if(response.getErrorException() == null) {
                // Example: for ids a, b and c with conversationId b, conversation becomes the
                // second item. With no match, conversation keeps its previous value, which is null
                // on a first load and leads to the toast and finish below.
                for(ConversationAdapterItem item : response.getConversations()){
                    if(item.getConversationId().equals(conversationId)){
                        conversation = item;
                        break;
                    }
                }

                //then just reuse the Activity
                if(reload) {

                    // dismiss runs only when the activity is not finishing and the loader is
                    // showing, and an IllegalArgumentException from it is logged instead of ending
                    // the callback.
                    try {
                        if ((!isFinishing()) && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        Utility.logCaughtException(mContext, e, "CurrentChatActivity");
                    }

                    if(conversation != null) {
                        addTitleBar();
                        addMessages();
                        addReplyBox();

                        if(conversation.getContactsRequestId() != null)
                            addBuddyRequestButtons();
                    }else{
                        Toast.makeText(mContext, R.string.noMessagesChat, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }else{
                    //else just add the messages to the adapter, instead of re-loading the listview adapter (refresh the listview).

                    chatMessagesAdapter.clear();

                    // The adapter was cleared just above and is refilled from the newly matched
                    // conversation. The receiver starts this path only once a conversation is set,
                    // so addMessages has already built the adapter.
                    for(MessageCarouselItem message : conversation.getMessages()){
                        addMessageToAdapter(message);
                    }

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            chatMessagesAdapter.notifyDataSetChanged();
                            messageListView.setSelection(chatMessagesAdapter.getCount() - 1);
                        }
                    });

                }


            }else {
                // A failed first load also drops the loader, and the error closes the empty screen.
                if (!isFinishing() && showDialog) {
                    if(reload)
                        progressDialog.dismiss();
                    DialogUtility.showErrorDialog(mContext, appState.getErrorMessage(response.getErrorException().getMessage()), reload, null);
                }
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();

            if(reload) {
                if (!isFinishing()) {
                    // An indeterminate, cancelable loader with an empty title. It is stored so
                    // that onPostExecute can dismiss it, and it is not shown while the activity is
                    // finishing.
                    progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.loading), true, true);
                }
            }
        }
    }

}
