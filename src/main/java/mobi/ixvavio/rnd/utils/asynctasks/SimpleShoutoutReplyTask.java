/*
 * Posts a text reply to a shoutout in the background. On a null error code it toasts success and
 * clears appState's send-task data. On E_NOT_SUBSCRIBED it passes a new task with the same text
 * and shoutout id to callUnsubscribedTriggers, and any other code is toasted through appState's
 * error-message lookup.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SimpleShoutoutReplyTask extends AsyncTaskBase<BaseApiResponse> {
	private Context context;
	private String text;
	private String shoutoutId;
	
	public SimpleShoutoutReplyTask(Context context, String text, String shoutoutId) {
		super(context);
		this.context = context;
		this.text = text;
		this.shoutoutId = shoutoutId;
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		return apiCallService.sendShoutoutReply(text, shoutoutId);
	}
	
	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.getError() == null) {
			Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT)
					.show();
			appState.clearSendTaskData();
		} else {
			// getError() is known to be non-null here, so calling equals on it cannot throw.
			if (result.getError().equals("E_NOT_SUBSCRIBED")) {
				SimpleShoutoutReplyTask sendTask = new SimpleShoutoutReplyTask(context, text, shoutoutId);
				callUnsubscribedTriggers(sendTask);
			} else {
				Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
