/*
 * Opens a new conversation with a buddy, carrying text and an optional attachment id, as a
 * background API call. callPostExecute treats a null error code as success: it toasts and clears
 * appState's send-task data. It routes E_NOT_SUBSCRIBED to callUnsubscribedTriggers with a
 * same-argument copy of the task, and toasts the looked-up message for every other code.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SimpleStartBuddyConversationTask extends AsyncTaskBase<BaseApiResponse> {
	private Context context;
	private String text;
	private String buddyId;
	private String attachmentId;
	
	public SimpleStartBuddyConversationTask(Context context, String text, String buddyId, String attachmentId) {
		super(context);
		this.context = context;
		this.text = text;
		this.buddyId = buddyId;
		this.attachmentId = attachmentId;
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		// attachmentId is passed on unchanged, so null is sent when the caller has no attachment.
		return apiCallService.sendStartBuddyConversation(text, buddyId, attachmentId);
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.getError() == null) {
			Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT)
					.show();
			appState.clearSendTaskData();
		} else {
			if (result.getError().equals("E_NOT_SUBSCRIBED")) {
				SimpleStartBuddyConversationTask sendTask = new SimpleStartBuddyConversationTask(context, text, buddyId, attachmentId);
				callUnsubscribedTriggers(sendTask);
			} else {
				Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
