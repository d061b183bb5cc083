package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.content.Intent;

import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

import rnd.utilitylibrary.DialogUtility;

/**
 * Ends the session on the server, then forgets the stored session, credentials and subscription
 * and goes back to the start screen in a fresh task.
 */
public class DoLogoutTask extends AsyncTaskBase<BaseApiResponse> {

	public DoLogoutTask(Context context) {
		super(context);
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		return apiCallService.sessionExpire(appState.getRegistrationId());
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.getError() == null) {
			// The subscription held in memory goes first, while the stored one can still load it.
			SubscriptionManager.getInstance(context).resetSubscription();
			appState.setLoggedIn(false);
			appState.clearCredentials();
			appState.clearSessionStart();
			appState.clearSubscriptionInfo();

			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		} else {
			DialogUtility.showErrorDialog(result.getError(), context);
		}
	}
}
