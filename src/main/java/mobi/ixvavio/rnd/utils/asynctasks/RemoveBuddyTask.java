/*
 * Asks the server to remove one buddy by id and reports the outcome in a toast. A long
 * confirmation is shown when no error comes back; otherwise a short message is shown with the
 * error text appended after a space.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class RemoveBuddyTask extends
		AsyncTaskBase<BaseApiResponse> {

	private Context context;
	private String buddyId;
	private final GlobalApp appState;
	
	public RemoveBuddyTask(Context context, String buddyId) {
		super(context);
		this.buddyId = buddyId;
		this.context = context;
        // callApiMethod gets its ApiCallService from this GlobalApp, obtained through the
        // application context of the context passed in.
        appState = (GlobalApp) context.getApplicationContext();
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		ApiCallService apiCallService = appState.getApiCallService();
		return apiCallService.buddyListRemoveBuddy(buddyId);
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.getError() == null) {
			Toast.makeText(context, context.getResources().getString(R.string.buddyRemoveSent), Toast.LENGTH_LONG).show();    	  	
		} else {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.buddyRemoveSentError) + " " + result.getError() , Toast.LENGTH_SHORT)
					.show();
		}
	}

}
