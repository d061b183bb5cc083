/*
 * Base fragment that locks its activity to portrait, sets the activity title from actionBarTitle
 * on each resume and calls the subclass's cancelTasks on each pause. initialise fills appState and
 * apiCallService from mContext and sends a screen view. checkForProfile sends the user to profile
 * setup when no profile exists.
 */
package mobi.ixvavio.rnd.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.ProfileActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.ProfileDetails;

import rnd.utilitylibrary.StringUtility;

public abstract class BaseFragment extends Fragment{
	
	protected LinearLayout wrapper;
	protected SpannableString actionBarTitle;
	protected Context mContext;
	protected ApiCallService apiCallService;
	protected GlobalApp appState;
	protected LinearLayout inflatedView;
	protected abstract void cancelTasks();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * mContext must be set by the subclass before this runs, since appState and apiCallService are
	 * taken from it.
	 */
	protected void initialise(){
		appState = (GlobalApp) mContext.getApplicationContext();
		apiCallService = appState.getApiCallService();
		
		Tracker t = appState.getTracker();
		t.setScreenName(this.getClass().getSimpleName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	protected boolean checkForProfile(){
		boolean success = false;
		ProfileDetails profileDetails = appState.getSavedProfileDetails();
		// Without a profile, pending tasks are cancelled and ProfileActivity opens with
		// profileType "0" when the startChatting property is true, else "1". The method then
		// returns false; it returns true only when a profile is set.
		if (!profileDetails.isProfileSet()) {
			cancelTasks();
			Toast.makeText(mContext, R.string.noProfileSetMessage, Toast.LENGTH_LONG).show();
			Intent profileIntent = new Intent(mContext, ProfileActivity.class);
			if(AppProperties.getInstance(mContext).getProperty("startChatting", false) ){
				profileIntent.putExtra("profileType", "0");
			} else {
				profileIntent.putExtra("profileType", "1");
			}
			startActivity(profileIntent);
		} else{
			success = true;
		}
		return success;
	}
	
	protected SpannableString setActionBarTitle(int stringResource){
		return StringUtility.getSpannable(mContext, stringResource, "PoetsenOne-Regular", Color.parseColor("#FFFFFF"));
	}
	
	@Override
	public void onPause(){
		cancelTasks();		
		super.onPause();
	}
	
	@Override
	public void onResume()
    {
		// Applies whatever actionBarTitle the subclass stored, for example one built by
		// setActionBarTitle in white PoetsenOne-Regular.
		getActivity().setTitle(actionBarTitle);
        super.onResume();
    }
}
