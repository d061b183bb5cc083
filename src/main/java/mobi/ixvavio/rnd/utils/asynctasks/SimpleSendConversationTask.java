/*
 * Sends a chat message, with an optional attachment id, into an existing conversation off the UI
 * thread and reports the outcome. The base class runs callApiMethod and passes its response to
 * callPostExecute. That method shows a success toast and clears appState's send-task data, or
 * hands a retry task to the unsubscribed handling, or toasts the mapped error text.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SimpleSendConversationTask extends AsyncTaskBase<BaseApiResponse> {
	private Context context;
	private String text;
	private String conversationId;
	private String attachmentId;
	
	public SimpleSendConversationTask(Context context, String text, String conversationId, String attachmentId) {
		super(context);
		this.context = context;
		this.text = text;
		this.conversationId = conversationId;
		this.attachmentId = attachmentId;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected BaseApiResponse callApiMethod() {
		return apiCallService.sendConversationMessage(text, conversationId, attachmentId);
	}
	
	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if(result.getError() == null) {
			Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT).show();
			appState.clearSendTaskData();
		} else {
			if (result.getError().equals("E_NOT_SUBSCRIBED")) {
				// The handler gets a fresh instance with the same three values rather than this
				// one, which has already run.
				SimpleSendConversationTask sendReplyTask = new SimpleSendConversationTask(context, text, conversationId, attachmentId);
				callUnsubscribedTriggers(sendReplyTask);
			} else {
				Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
