/*
 * Runs on a worker thread and passes the "referrer" string extra of each delivered intent to the
 * application object's saveCampaignData.
 */
package mobi.ixvavio.rnd.utils.analytics;

import android.app.IntentService;
import android.content.Intent;

import mobi.ixvavio.rnd.android.GlobalApp;

public class AnalyticsService extends IntentService {
	
	public AnalyticsService() {
		super("AnalyticsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		GlobalApp appState = (GlobalApp)getApplicationContext();

		String referrerString = intent.getExtras().getString("referrer");
		
		appState.saveCampaignData(referrerString);
	}
}
