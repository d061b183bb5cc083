/*
 * Chat screen for an existing conversation. It finds the conversation by the "conversation_id"
 * extra, or by the session's "conversation" value when the intent has no extras, and closes if
 * neither source yields one. When an id is given but no cached item exists, FetchConversationsTask
 * loads the conversation list and builds the screen afterwards. setupVars copies the partner
 * details and messages into the base class fields, and it must run before the title bar, message
 * and reply box builders that read them. A later fetch without reload only refills the adapter.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleCloseConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendConversationTask;

import rnd.utilitylibrary.DialogUtility;

public class ChatActivity extends BaseCurrentChatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate( savedInstanceState);

        Bundle data = getIntent().getExtras();

        if(data != null) {
            conversationId = data.getString("conversation_id");
            // The session caches each conversation under its own id, so a missing entry means the
            // data must be fetched.
            conversation = SessionManager.getInstance().getSessionValue(conversationId, ConversationAdapterItem.class);

            if(conversation == null) {
                // With reload true, the task shows a loader and runs setupVars and the screen
                // builders once the list arrives. Until then the screen is empty.
                callFetchMessagesTask(true);
            }else {
                setupVars();
                addTitleBar();
                addMessages();
                addReplyBox();

                // Accept and decline buttons appear only when the conversation carries a pending
                // contacts request id.
                if(conversation.getContactsRequestId() != null)
                    addBuddyRequestButtons();

            }
        }
        else {
            conversation = SessionManager.getInstance().getSessionValue("conversation", ConversationAdapterItem.class);
            if(conversation != null) {
                conversationId = conversation.getConversationId();
                setupVars();
                addTitleBar();
                addMessages();
                addReplyBox();

                if(conversation.getContactsRequestId() != null)
                    addBuddyRequestButtons();

            }
            else
                finish();
        }
    }

    private void setupVars(){
        nickname = conversation.getPartner().getNickname();
        gender = conversation.getPartner().getGender();
        profileSummary = conversation.getPartner().getProfileSummary();
        partnerCountryCode = conversation.getPartner().getCountryCode();
        profilePicUrl = conversation.getPartner().getProfilePicFullSizeUrl();
        // messages shares the list held by the conversation item rather than a copy made here.
        messages = conversation.getMessages();
        partner = conversation.getPartner();
    }

    @Override
    protected void callCloseChat(String conversationId) {
        // Passes 3 where the buddy screen passes 4.
        new SimpleCloseConversationTask(mContext, conversationId, 3).execute();
    }

    @Override
    protected void sendMessage(String message, String attachmentId) {
        if (hasParams(message, attachmentId)) {

            SimpleSendConversationTask sendReplyTask = new SimpleSendConversationTask(mContext, message, conversation.getConversationId(), attachmentId);
            // As on the buddy screen, the send task is run by the SubscriptionManager, and the
            // message is echoed to the view straight away.
            SubscriptionManager.getInstance(mContext).executeSubscriptionTrigger(mContext, sendReplyTask, message, conversation.getConversationId(), attachmentId);
            addMessageToView(message);
        } else {
            Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void callFetchMessagesTask( boolean reload) {
        FetchConversationsTask fetchTask = new FetchConversationsTask( reload );
        fetchTask.execute();
        // Registering the task with the SessionManager keeps it with the session's other running
        // tasks.
        SessionManager.getInstance().addAsyncTask( fetchTask );
    }




    /**
     * Carries either the conversation list or the caught exception from doInBackground to
     * onPostExecute.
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

    public class FetchConversationsTask extends AsyncTask<Void, Void, ChatActivity.ResponseConversationObject> {

        private boolean reload;

        public FetchConversationsTask(boolean reload) {
            this.reload = reload;
        }
        @Override
        protected ChatActivity.ResponseConversationObject doInBackground(Void... params) {

            ChatActivity.ResponseConversationObject response = new ChatActivity.ResponseConversationObject();
            try {
                // A task cancelled before the network call records a "cancelled" error instead of
                // calling the API. AsyncTask then skips onPostExecute for a cancelled task.
                if(isCancelled()) {
                    throw new ApplicationRuntimeException("cancelled");
                }
                ApiCallService apiCallService = ChatActivity.this.appState.getApiCallService();
                response.setConversations(apiCallService.adpaterConversationList("1"));

            } catch (ApplicationRuntimeException e) {
                response.setErrorException(e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(ChatActivity.ResponseConversationObject response) {
            // showDialog comes from the base class. When it is false, the whole result is dropped,
            // including on success.
            if(!isCancelled() && showDialog){
                super.onPostExecute(response);
                if(response.getErrorException() == null){
                    for(ConversationAdapterItem item : response.getConversations()){
                        // Conversations are matched by id, and the first match wins. If none
                        // matches on a first load, conversation stays null and the else branch
                        // shows a toast and closes the screen.
                        if(item.getConversationId().equals(conversationId)){
                            conversation = item;
                            break;
                        }
                    }

                    if(reload) {
                        // The dismiss is wrapped because the dialog's window may already be
                        // detached. The IllegalArgumentException is logged rather than allowed to
                        // crash the screen.
                        try {
                            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            Utility.logCaughtException(mContext, e, "CurrentChatActivity");
                        }
                        if(conversation != null) {
                            setupVars();

                            addTitleBar();
                            addMessages();
                            addReplyBox();

                            if(conversation.getContactsRequestId() != null)
                                addBuddyRequestButtons();
                        }else{
                            Toast.makeText( mContext, R.string.noMessagesChat, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }else{
                        // The adapter is rebuilt from all of the conversation's messages and not
                        // merged, so messages that were echoed locally but have not yet come back
                        // from the server disappear on refresh.
                        chatMessagesAdapter.clear();
                        for (MessageCarouselItem message : conversation.getMessages())
                            addMessageToAdapter(message);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatMessagesAdapter.notifyDataSetChanged();
                                // Scrolls to the last row. With 12 messages the count is 12, so
                                // position 11 is selected.
                                messageListView.setSelection(chatMessagesAdapter.getCount() - 1);
                            }
                        });

                    }
                }else{
                    // Errors are shown only while the activity is still running and showDialog is
                    // set. A failed first load also drops the loader, and the error closes the
                    // empty screen.
                    if(!isFinishing() && showDialog) {
                        if(reload)
                            progressDialog.dismiss();
                        // The reload flag goes to the dialog helper, so a failed first load is
                        // treated differently from a failed refresh.
                        DialogUtility.showErrorDialog(mContext, appState.getErrorMessage(response.getErrorException().getMessage()), reload, null);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader is not shown when the activity is already finishing, because its window
            // may be going away.
            if(reload && !isFinishing())
                progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.loading), true, true);
        }
    }

}
