/*
 * Background API call base like AsyncTaskBase but typed on ApiResponse, with no post-execute
 * handling. doInBackground runs callApiMethod and turns an ApplicationRuntimeException, or a
 * cancel before it starts, into a response built by the subclass.
 */
package mobi.ixvavio.rnd.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.api.ApiResponse;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

public abstract class BaseAsyncTask<T extends ApiResponse> extends AsyncTask<Void, Void, T>{
	
	protected Context context;
	protected Activity activity;
	protected GlobalApp appState;
	protected ApiCallService apiCallService;
	protected ProgressDialog progressDialog;
	
	public BaseAsyncTask(Context context){
		this.context = context;
		appState = (GlobalApp) context.getApplicationContext();
		activity = (Activity) context;
	}
	
	@Override
	protected T doInBackground(Void... params) {
		T baseApiResponse;
		if(!isCancelled()){
			try{
				apiCallService = appState.getApiCallService();
				baseApiResponse = callApiMethod();
			}
			catch(ApplicationRuntimeException ae){
				baseApiResponse = setErrorException(ae);
			}
		}else{
			baseApiResponse = setErrorException(new ApplicationRuntimeException("cancelled"));
		}
		return baseApiResponse;
	}
	
	protected abstract T callApiMethod();
	/**
	 * Subclasses build the error response themselves, so the result is always a T and needs no
	 * cast; a cancelled task gets the message "cancelled".
	 */
	protected abstract T setErrorException(ApplicationRuntimeException ae);
}
