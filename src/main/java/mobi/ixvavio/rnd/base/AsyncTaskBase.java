/*
 * Base for background API calls. doInBackground runs the subclass's callApiMethod off the UI
 * thread and turns any ApplicationRuntimeException, or a cancel before it starts, into a response
 * that carries the exception. onPostExecute then runs on the UI thread and either shows an error
 * dialog or hands a clean response to callPostExecute. Subclasses can also clear saved send data
 * after success, start the subscription status check, or start a queued send task described by
 * SendTaskData.
 */
package mobi.ixvavio.rnd.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;


import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.SendTaskData;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.asynctasks.SubscriptionStatusTask;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleSendOfflineMessageTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleShoutoutReplyTask;
import mobi.ixvavio.rnd.utils.asynctasks.SimpleStartBuddyConversationTask;

import rnd.utilitylibrary.DialogUtility;

public abstract class AsyncTaskBase<T extends BaseApiResponse> extends AsyncTask<Void, Void, T>{
	
	protected Context context;
	protected Activity activity;
	protected GlobalApp appState;
	protected ApiCallService apiCallService;
	protected ProgressDialog progressDialog;
	
	public AsyncTaskBase(Context context){
		this.context = context;
		appState = (GlobalApp) context.getApplicationContext();
		// The context must be an Activity or this cast throws ClassCastException, and its
		// application context must be a GlobalApp.
		activity = (Activity) context;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected T doInBackground(Void... params) {
		BaseApiResponse baseApiResponse;
		if(!isCancelled()){
			try{
				// The service is fetched here, just before callApiMethod, so subclasses can use
				// apiCallService inside it.
				apiCallService = appState.getApiCallService();
				baseApiResponse = callApiMethod();
			}
			catch(ApplicationRuntimeException ae){
				baseApiResponse = setErrorException(ae);
			}
		}else{
			// A task cancelled before it starts still returns a response, with the message
			// "cancelled".
			baseApiResponse = setErrorException(new ApplicationRuntimeException("cancelled"));
		}
		return (T) baseApiResponse;
	}
	
	@Override
	protected void onPostExecute(T baseApiResponse) {
		// Nothing is shown for a cancelled task. E_NOT_LOGGED_IN gets the not-logged-in dialog,
		// NO_PAYLOAD gets a fixed resource message, and any other exception shows its message as
		// text. callPostExecute runs only when there is no exception.
		if (!isCancelled()) {
			super.onPostExecute(baseApiResponse);
			if (baseApiResponse.getException() != null && "E_NOT_LOGGED_IN".equals(baseApiResponse.getException().getMessage())) {
				Utility.notLoggedInErrorDialog(context);
			} else if (baseApiResponse.getException() != null && "NO_PAYLOAD".equals(baseApiResponse.getException().getMessage())) {
				DialogUtility.showErrorDialog(context, R.string.NO_PAYLOAD, false);
			} else if (baseApiResponse.getException() != null) {
				DialogUtility.showErrorDialog(baseApiResponse.getException().getMessage(), context);
			} else {
				callPostExecute(baseApiResponse);
			}
		}
	}
	
	protected BaseApiResponse setErrorException(ApplicationRuntimeException ae){
		BaseApiResponse baseApiResponse = new BaseApiResponse();
		baseApiResponse.setException(ae);
		return baseApiResponse;
	}
	
	protected void clearSendTaskData(T baseApiResponse){
		// Saved send data is cleared only when the response has neither an exception nor an error
		// set.
		if (baseApiResponse.getException() == null && baseApiResponse.getError() == null) {
			appState.clearSendTaskData();
		}
	}
	
	/**
	 * Runs the subscription status task, without holding up the calling (UI) thread until it
	 * finishes.
	 */
	protected void callUnsubscribedTriggers(AsyncTaskBase<?> sendTask) {
		SubscriptionStatusTask task = new SubscriptionStatusTask(context);
		task.execute();
	}
	
	protected void callAsyncTask(SendTaskData sendTaskData) {
		AsyncTaskBase<BaseApiResponse> sendTask = null;
		// Each task type is recognised under two message type names. The chosen task is started
		// and then registered with SessionManager; a name that none takes starts nothing.
		if(sendTaskData.shouldExecuteSendTask() ){
			String sendTaskMessageType = sendTaskData.getMessageType();
			if("SimpleSendConversationTask".equals(sendTaskMessageType) || "SendConversationMessageTask".equals(sendTaskMessageType))
				sendTask = new SimpleSendConversationTask(context, sendTaskData.getText(), sendTaskData.getId(), sendTaskData.getAttachmentId());
			else if("SimpleShoutoutReplyTask".equals(sendTaskMessageType) || "SendShoutoutReplyTask".equals(sendTaskMessageType))
				sendTask = new SimpleShoutoutReplyTask(context, sendTaskData.getText(), sendTaskData.getId());
			else if("SimpleSendOfflineMessageTask".equals(sendTaskData.getMessageType()) || "SendOfflineMessageTask".equals(sendTaskMessageType))
				sendTask = new SimpleSendOfflineMessageTask(context, sendTaskData.getText(), sendTaskData.getId());
			else if("SimpleStartBuddyConversationTask".equals(sendTaskData.getMessageType()) || "StartBuddyConversationTask".equals(sendTaskMessageType))
				sendTask = new SimpleStartBuddyConversationTask(context, sendTaskData.getText(), sendTaskData.getId(), sendTaskData.getAttachmentId());
			if(sendTask != null){
				sendTask.execute();
				SessionManager.getInstance().addAsyncTask(sendTask);
			}
		}
	}
	
	/**
	 * Runs on the background thread and may throw ApplicationRuntimeException, which becomes the
	 * response's exception.
	 */
	protected abstract T callApiMethod();
	
	/**
	 * Called on the UI thread only for a response with no exception; the error field is not
	 * checked before this call.
	 */
	protected abstract void callPostExecute(T baseApiResponse);
}
