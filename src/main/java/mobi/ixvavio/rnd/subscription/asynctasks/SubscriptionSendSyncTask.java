/*
 * A task whose API step returns null and whose post-execute step is empty, so running it sends no
 * request and changes no state.
 */
package mobi.ixvavio.rnd.subscription.asynctasks;

import android.content.Context;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SubscriptionSendSyncTask extends AsyncTaskBase<BaseApiResponse> {
	/**
	 * Constructor
	 * 
	 * @param context Context of the calling activity
	 */
	public SubscriptionSendSyncTask(Context context) {
		super(context);
	}

	@Override
	protected BaseApiResponse callApiMethod() {
        return null;
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {


	}
}
