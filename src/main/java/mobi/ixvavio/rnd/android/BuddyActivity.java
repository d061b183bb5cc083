/*
 * Chat screen for a buddy whose carousel item was stored in the SessionManager under "buddyItem".
 * It copies the partner's details and the merged online and offline messages into the fields of
 * the shared chat base class, then draws the title bar, the messages and the reply box. Sending
 * goes through the SubscriptionManager and is echoed locally at once. FetchConversationsTask loads
 * the buddy list again and swaps in the item whose nickname matches. It then either rebuilds the
 * whole screen or only refills the message adapter, depending on its reload flag.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleCloseConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleStartBuddyConversationTask;

import rnd.utilitylibrary.DialogUtility;

public class BuddyActivity extends BaseCurrentChatActivity {

    /**
     * Replaced by the matching entry each time FetchConversationsTask succeeds, so it always holds
     * the latest copy fetched from the server.
     */
    private BuddyCarouselItem buddy;
    /**
     * Kept apart from nickname because it is the key used to find this buddy again in a freshly
     * fetched list.
     */
    private String buddyNickname;
    private TextView noMessagesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is set before super.onCreate, so it is already in place if the base onCreate
        // uses it.
        mContext = this;
        super.onCreate( savedInstanceState);

        // The item must have been put in the session before this activity starts, because every
        // following line dereferences it.
        this.buddy = SessionManager.getInstance().getSessionValue("buddyItem", BuddyCarouselItem.class);

        gender = buddy.getPartner().getGender();
        buddyNickname = buddy.getPartner().getNickname();
        nickname = buddyNickname;
        profileSummary = buddy.getPartner().getProfileSummary();
        partnerCountryCode = buddy.getPartner().getCountryCode();
        profilePicUrl = buddy.getPartner().getProfilePicFullSizeUrl();
        partner = buddy.getPartner();
        conversationId = buddy.getConversationId();

        // The list is rebuilt only when at least one source exists. Online messages come first and
        // offline ones are appended after them, so 3 online and 2 offline messages give a list of
        // 5 with the offline two last. When both are null, messages keeps whatever value it had.
        if(buddy.getMessages() != null || buddy.getOfflineMessages() != null) {
            messages = new ArrayList<>();
            if (buddy.getMessages() != null) {
                for (MessageCarouselItem message : buddy.getMessages()) {
                    messages.add(message);
                }
            }
            if (buddy.getOfflineMessages() != null) {
                for (MessageCarouselItem message : buddy.getOfflineMessages()) {
                    messages.add(message);
                }
            }
        }

        addTitleBar();
        addMessages();
        addReplyBox();
    }

    @Override
    protected void addMessages() {
        // A null or empty list shows the placeholder text instead of the chat list, and the base
        // rendering is skipped.
        if(messages == null || messages.size() < 1){
            noMessagesText = (TextView)findViewById(R.id.noMessagesText);
            noMessagesText.setVisibility(View.VISIBLE);
        }else
            super.addMessages();
    }

    /**
     * Carries either the fetched list or the caught exception from the background thread to
     * onPostExecute. A success sets only buddies, and a caught error sets only errorException.
     */
    public class ResponseBuddyObject{
        private List<BuddyCarouselItem> buddies;
        private Throwable errorException;

        public List<BuddyCarouselItem> getBuddies() {
            return buddies;
        }

        public void setBuddies(List<BuddyCarouselItem> buddies) {
            this.buddies = buddies;
        }

        public Throwable getErrorException() {
            return errorException;
        }

        public void setErrorException(Throwable errorException) {
            this.errorException = errorException;
        }
    }

    @Override
    protected void callCloseChat(String conversationId) {
        // Passes 4 where the plain chat screen passes 3.
        new SimpleCloseConversationTask(mContext, conversationId, 4).execute();
    }

    @Override
    protected void sendMessage(String message, String attachmentId){
        if(hasParams(message, attachmentId)) {

            // The task is not executed here. It is handed, together with the same message, buddy
            // id and attachment, to the SubscriptionManager, which decides how to run it.
            SimpleStartBuddyConversationTask sendReplyTask = new SimpleStartBuddyConversationTask(mContext, message, buddy.getBuddyId(), attachmentId);
            SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, buddy.getBuddyId(), attachmentId);

            // The first message sent from an empty conversation hides the placeholder and reveals
            // the chat list before the message is appended.
            if(noMessagesText != null && noMessagesText.getVisibility() == View.VISIBLE) {
                noMessagesText.setVisibility(View.GONE);
                messageListView = (ListView) findViewById(R.id.chatHolder);
                messageListView.setVisibility(View.VISIBLE);
            }

            // The message is added to the view right away, without waiting for the server to
            // answer.
            addMessageToView(message);
        }else {
            Toast.makeText( mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void callFetchMessagesTask(boolean reload) {
        // The task is built with reload false, so no loader is shown and only the message adapter
        // is refilled.
        FetchConversationsTask fetchTask = new FetchConversationsTask(false);
        fetchTask.execute();
    }

    @Override
    protected void addReplyBox() {
        super.addReplyBox();
        // An offline buddy only changes the hint; the reply box stays usable.
        if(!buddy.isOnline())
            reply.setHint(nickname + " is offline");
    }

    public class FetchConversationsTask extends AsyncTask<Void, Void, BuddyActivity.ResponseBuddyObject> {

        private boolean reload;

        public FetchConversationsTask(boolean reload){
            this.reload = reload;
        }

        @Override
        protected BuddyActivity.ResponseBuddyObject doInBackground(Void... params) {
            BuddyActivity.ResponseBuddyObject response;

            try{
                ApiCallService apiCallService = BuddyActivity.this.appState.getApiCallService();
                response = new BuddyActivity.ResponseBuddyObject();
                // Only ApplicationRuntimeException is turned into an error result; other
                // exceptions leave doInBackground.
                response.setBuddies(apiCallService.buddyListGetList("1"));
            }catch(ApplicationRuntimeException e){
                response = new BuddyActivity.ResponseBuddyObject();
                response.setErrorException(e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(BuddyActivity.ResponseBuddyObject response) {
            // A cancelled task does nothing, so results never reach a screen that has cancelled
            // its tasks.
            if(!isCancelled()) {
                super.onPostExecute(response);
                if(response.getErrorException() == null){
                    // The first entry whose partner nickname equals buddyNickname replaces buddy.
                    // If none matches, the previous buddy object is kept.
                    for(BuddyCarouselItem item : response.getBuddies()){
                        if(item.getPartner().getNickname().equals(buddyNickname)){
                            buddy = item;
                            break;
                        }
                    }

                    if(reload) {
                        // The loader is dismissed only while the activity is alive and the dialog
                        // still shows, so a closing screen does not touch its window.
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if(buddy != null) {
                            addTitleBar();
                            addMessages();
                            addReplyBox();
                        }else{
                            Toast.makeText( mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }else{
                        // The refresh clears the adapter and adds only buddy.getMessages().
                        // Offline messages from the first load are not added back.
                        chatMessagesAdapter.clear();
                        if(buddy.getMessages() != null && !buddy.getMessages().isEmpty()) {
                            for (MessageCarouselItem message : buddy.getMessages())
                                addMessageToAdapter(message);
                        }
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatMessagesAdapter.notifyDataSetChanged();
                            }

                        });
                    }
                }else{
                    DialogUtility.showErrorDialog(response.getErrorException().getMessage(), mContext);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader is indeterminate and can be cancelled, and only a full reload shows it.
            if(reload)
                progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.loading), true, true);
        }
    }
}
