/*
 * Activity base whose work runs through run() on a separate thread. An ApplicationRuntimeException
 * from runActivity is posted as an error string to errorHandler. The handler shows a dialog on the
 * thread that created the activity, unless the activity is finishing or the worker thread was
 * interrupted.
 */
package mobi.ixvavio.rnd.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DialogUtility;

public abstract class BaseRunnableActivity extends BaseActivity implements Runnable{
	
	protected ApiCallService apiCallService;
	
	protected Thread thread;
	
	protected abstract void runActivity();
	
	@Override
	public void run() {
		apiCallService = appState.getApiCallService();
		try{
			// Looper.prepare throws if the thread already has a looper, so run must be started on
			// a fresh thread, not on the UI thread.
			Looper.prepare();
			runActivity();
		}catch(ApplicationRuntimeException ae){
			if(!"IGNORE".equals(ae.getMessage())){
				Message message = new Message();
				Bundle bundle = new Bundle();
				// E_NOT_LOGGED_IN is sent as the raw code so the handler can recognise it; other
				// codes are turned into display text by getErrorMessage, and "IGNORE" sends
				// nothing.
				if("E_NOT_LOGGED_IN".equals(ae.getMessage())){
					bundle.putString("error", ae.getMessage());
				}else{
					bundle.putString("error", appState.getErrorMessage(ae.getMessage()));
				}
				message.setData(bundle);
				errorHandler.sendMessage(message);
			}
		}
	}
	
	@Override
	protected void cancelTasks(){
		if(MainActivity.appInitialised){
			errorHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	protected void onPause(){
		if(thread!=null && thread.isAlive() && MainActivity.appInitialised){
			thread.interrupt();
		}
		super.onPause();
	}

	@SuppressLint("HandlerLeak")
	protected final Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String stringResponse = msg.getData().getString("error");
			if (!isFinishing()) {
				if (!thread.isInterrupted()) {
						if ("E_NOT_LOGGED_IN".equals(stringResponse)) {
							Utility.notLoggedInErrorDialog(mContext);
						} else {
							DialogUtility.showErrorDialog(mContext, stringResponse, false, thread);
						}
				}
			}
		}
	};
}
