package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.util.Log;

import mobi.ixvavio.rnd.api.JsonParser;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SubLogCategory;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class LogSubscriptionDataTask extends AsyncTaskBase<BaseApiResponse>{

	private String productId;
	private SubLogCategory logType;
	private Object subscriptionLog;
	private String appVersion;
	private String logData;

	/**
	 * Logs data related to subscriptions
	 * 
	 * @param context Object's context
	 * @param productId productId subscribed to
	 * @param logType category of the log entry
	 * @param subscriptionLog the json string of this object is sent for logging
	 */
	public LogSubscriptionDataTask(Context context, String productId, SubLogCategory logType, Object subscriptionLog) {
		super(context);
		this.productId = productId;
		this.logType = logType;
		this.subscriptionLog = subscriptionLog;
		
		// The version and the JSON are captured at construction. Later changes to subscriptionLog
		// are not sent.
		appVersion = appState.getVersionName();
		logData = this.getLogData();
	}

	
	@Override
	protected void callPostExecute(BaseApiResponse result) {
		// Only exceptions are logged. An error code without an exception is ignored.
		if(result.getException() != null){
			Log.i("LOGSUB", result.getException().getMessage());
		}
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		// logType must not be null, because its toString names the category sent.
		return apiCallService.subscriptionLogSubData(appVersion, productId, logType.toString(), logData);
	}

	private String getLogData(){
		// A null subscriptionLog is sent as an empty string.
		String s = "";
		if(subscriptionLog != null){
			s = JsonParser.toJsonString(subscriptionLog);
		}
		return s;
	}
}
