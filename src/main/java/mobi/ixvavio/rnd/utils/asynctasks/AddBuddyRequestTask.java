/*
 * Background task that sends a buddy request for a conversation id and reports the outcome in a
 * toast: success as a long toast, failure as a short one with the mapped server error.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class AddBuddyRequestTask extends AsyncTaskBase<BaseApiResponse> {
	
	private String conversationId;
	
	public AddBuddyRequestTask(Context context, String conversationId){
		super(context);
		this.conversationId = conversationId;
	}
	
	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.getError() == null) {
			// Both branches skip the toast once the activity is finishing.
			if(!this.activity.isFinishing()) {
				Toast.makeText(this.context, context.getResources().getString(R.string.buddyRequestSent), Toast.LENGTH_LONG).show();
			}
		} else {
			if(!this.activity.isFinishing()) {
				Toast.makeText(this.context, setErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();	
			}			
		}
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		return this.apiCallService.buddyListAddBuddy(conversationId);
	}

	/**
	 * The server error code is resolved through appState.getErrorMessage, which falls back to
	 * E_GENERAL_ERROR for a code with no string resource in this package.
	 */
	private String setErrorMessage(String error) {
		// Yields the localized failure text, a colon and the mapped error message.
		return (context.getResources().getString(R.string.buddyRequestSentError)) +": "+
				appState.getErrorMessage(error);
	}
}
