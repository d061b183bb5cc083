/*
 * Base activity that hides the soft keyboard on entry, locks the screen to portrait, reports
 * screen views to the analytics tracker and tells GlobalApp when it resumes or pauses. Each pause
 * also calls the subclass's cancelTasks, so background work is stopped whenever the activity
 * leaves the foreground.
 */
package mobi.ixvavio.rnd.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.utils.MyTypefaceSpan;

public abstract class BaseActivity extends ActionBarActivity{
	
	/**
	 * Static, so it is shared by all activities and set again by each onCreate.
	 */
	protected static GlobalApp appState;
	
	protected Context mContext;
	
	protected abstract void cancelTasks();
	
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		appState = (GlobalApp) this.getApplication();
		getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected SpannableString setActionBarTitle(int stringResource){
		String name = getResources().getString(stringResource);
		SpannableString spannableString = new SpannableString(name);
		spannableString.setSpan(new MyTypefaceSpan(mContext, "PoetsenOne-Regular"), 0, spannableString.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		GlobalApp.activityResumed();
	}

	@Override
	protected void onPause(){
		super.onPause();
		GlobalApp.activityPaused();
		cancelTasks();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// MainActivity is left out of screen tracking; every other activity sends its simple class
		// name as the screen name on each start.
		if(!(this instanceof MainActivity)){
			// Send Screentracker
			Tracker t = appState.getTracker();
			t.setScreenName(this.getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
}
