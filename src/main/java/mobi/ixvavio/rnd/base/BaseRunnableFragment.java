/*
 * Fragment counterpart of the runnable activity base. run() executes runActivity on a worker
 * thread and posts any ApplicationRuntimeException as an error string to errorHandler. The handler
 * shows a dialog unless the activity is finishing or the thread was interrupted. Pausing
 * interrupts the thread and clears pending messages, and a failed profile check also interrupts
 * it.
 */
package mobi.ixvavio.rnd.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DialogUtility;

public abstract class BaseRunnableFragment extends BaseFragment implements Runnable{
	
	protected Thread thread;
	protected ProgressDialog progressDialog;
	
	protected abstract void runActivity();
	
	@Override
	public void run() {
		try{
			Looper.prepare();
			runActivity();
		}catch(ApplicationRuntimeException ae){
			if(!"IGNORE".equals(ae.getMessage())){
				Message message = new Message();
				Bundle bundle = new Bundle();
				// As in the activity base, E_NOT_LOGGED_IN stays raw for the handler's check,
				// other codes become display text, and "IGNORE" posts nothing.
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
	protected void cancelTasks() {
		if(MainActivity.appInitialised){
			errorHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@SuppressLint("HandlerLeak")
	protected final Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();
			String stringResponse = b.getString("error");
			// mContext must be an Activity, or this cast throws ClassCastException.
			if (!((Activity) mContext).isFinishing()) {
				if (!thread.isInterrupted()) {
						if ("E_NOT_LOGGED_IN".equals(stringResponse)) {
							Utility.notLoggedInErrorDialog(mContext);
						} else {
							DialogUtility.showErrorDialog(mContext, stringResponse, getFinishActivity(b), thread);
						}
				}
			}
		}
	};
	
	/**
	 * run puts no finishActivity key, so its messages read false here, the Bundle default.
	 */
	private boolean getFinishActivity(Bundle b){
		return b.getBoolean("finishActivity");
	}
	
	@Override
	public void onPause(){
		if(thread!=null && thread.isAlive()){
			thread.interrupt();
		}
		super.onPause();
		cancelTasks();
	}
	
	@Override
	public void onDestroy(){
		cancelTasks();
		super.onDestroy();
	}
	
	@Override
	protected boolean checkForProfile(){
		if(super.checkForProfile()){
			return true;
		}else{
			if(thread!=null && thread.isAlive()){
				thread.interrupt();
			}
			return false;
		}
	}
}
