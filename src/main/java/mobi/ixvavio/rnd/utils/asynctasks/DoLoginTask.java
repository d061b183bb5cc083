/*
 * Logs in on a worker thread and, back on the UI thread, either shows an error dialog or opens the
 * next screen and finishes the calling activity, with a progress dialog shown meanwhile.
 * doInBackground carries the outcome in a LoginResult holding an error string or a destination
 * Intent. After a successful sign-in the steps run in order: mark logged in, store credentials,
 * pick the destination from the profile, register for cloud messaging if needed, then sync
 * subscriptions.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainActivity;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.ProfileActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.SubLogCategory;
import mobi.ixvavio.rnd.domain.api.response.LoginResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileFieldsResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileGetProfileInfoResponse;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.LogUtil;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class DoLoginTask extends AsyncTask<Void, Void,  DoLoginTask.LoginResult>{
	
	private String username, password, country, registrationId;
	/**
	 * Created in onPreExecute only when the task is not cancelled and the activity is not
	 * finishing, so it may be null when dismissal is attempted.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * This and appState are assigned at the start of doInBackground; the private helpers below
	 * read them and must run only after that.
	 */
	private ApiCallService apiCallService;
	private GlobalApp appState;
	private BaseActivity activity;
	private GoogleCloudMessaging gcm;
	
	/**
	 * context is cast to Activity in onPreExecute, onPostExecute and onCancelled, so it must be an
	 * Activity; activity may be null.
	 */
	public DoLoginTask(Context context, BaseActivity activity, String username, String password, String country, String registrationId) {
		this.context = context;
		this.username = username;
		this.password = password;
		this.country = country;
		this.activity = activity;
		this.registrationId = registrationId;
	}

	@Override
	protected void onPostExecute(LoginResult result) {	
		
		if(!isCancelled()) {
			super.onPostExecute(result);
			
			// An IllegalArgumentException or NullPointerException while checking or dismissing the
			// dialog is logged, and the result handling below still runs.
			try { 
				if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch(IllegalArgumentException e){
				Utility.logCaughtException(context, e, "DoLoginTask");
			} catch (NullPointerException e) {
				Utility.logCaughtException(context, e, "DoLoginTask NPE");
			}
			
			// Two error codes get dedicated dialogs; any other string, including "NO_PAYLOAD" from
			// storeLoginCredentials, goes to the generic error dialog.
			if(result.getError() != null) {
				
				if("E_NOT_LOGGED_IN".equals(result.getError())){
					Utility.notLoggedInErrorDialog(context);
				} else if("E_REG_INCOMPLETE".equals(result.getError())) {
					Utility.inCompleteRegDialog(context, username);
				} else { 
					DialogUtility.showErrorDialog(result.getError(), context);
				}
			} else {
				Intent intent = result.getDestination();
	
				if(intent != null) {
					// From API 12 up the new task also clears the existing one; older versions get
					// only FLAG_ACTIVITY_NEW_TASK.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
					if(activity != null) {
						activity.finish();
					}
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		// onPostExecute is skipped after a cancel, so the dialog is dismissed here.
		if(!((Activity)context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected LoginResult doInBackground(Void... params) {
		
		appState = (GlobalApp)context.getApplicationContext();
		apiCallService = appState.getApiCallService();
		LoginResult loginResult = new LoginResult();
		LoginResponse loginResponse;
		ProfileGetProfileInfoResponse profileResponse = null;
		// Starting destination handed to setupProfile; every non-error branch there replaces it,
		// so MainActivity only reaches a result that also carries an error.
		Intent intent = new Intent(context, MainActivity.class);
		
		try {
			if(isCancelled()) {
				throw new ApplicationRuntimeException("cancelled");
			}
			
			// Campaign parameters are sent only on the first login; setLoggedIn clears the
			// first-time flag once a login succeeds.
			if (appState.isFirstTime()) { 
				loginResponse = this.apiCallService.sessionLogin(username, password, country, registrationId, appState.getCampaignAsParams());
			} else {
				loginResponse = this.apiCallService.sessionLogin(username, password, country, registrationId);
			}
			
			if(loginResponse.getError() != null) {
				loginResult.setError(loginResponse.getError());
				appState.setLoggedIn(false);
				appState.clearCredentials();
			} else {
				
				// Order matters: storeLoginCredentials can throw, which skips profile setup,
				// messaging registration and subscription sync, though setLoggedIn has already
				// run.
				setLoggedIn();
			
				storeLoginCredentials(loginResponse);
				
				// profileResponse is still null here; setupProfile makes its own request when the
				// saved profile is not set.
				loginResult = setupProfile(intent, profileResponse, loginResult);
				
				setupGCM();
				
				//Sync the subs
				SubscriptionIsSubscribedResponse subStatus = this.apiCallService.subscriptionSync();

				SubscriptionManager.getInstance(context,subStatus);
				
			}
		} catch (ApplicationRuntimeException e) { 
			loginResult.setError(e.getMessage());
		}
		
		return loginResult;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(!isCancelled() && !((Activity)context).isFinishing()) {
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loggingIn), true, false);
		}
	}
	
	private void setLoggedIn(){
		
		appState.setLoggedIn(true);
		appState.setFirstTime(false);
		
		AppProperties.getInstance(context).loadProperties("startChatting", false);
	}
	
	private void storeLoginCredentials(LoginResponse loginResponse) {
		
		// A blank or whitespace-only payload clears saved credentials, starts a payload-error log
		// task registered with SessionManager, then aborts the login by throwing.
		if(!StringUtility.isEmptyOrWhitespace(loginResponse.getPayload())) {
			appState.saveCredentials(username, password, country, loginResponse.getPayload(), loginResponse.getLicense());
		} else {
			appState.clearCredentials();
			
			//Flag the missing payload to the subscription log
			LogSubscriptionDataTask logSub = new LogSubscriptionDataTask(context,"none", SubLogCategory.PayloadError, loginResponse);
			logSub.execute();
			SessionManager.getInstance().addAsyncTask(logSub);
			
			throw new ApplicationRuntimeException("NO_PAYLOAD");
		}
	}
	
	private LoginResult setupProfile(Intent intent, ProfileGetProfileInfoResponse profileResponse, LoginResult loginResult){
		
		ProfileDetails profileDetails = appState.getSavedProfileDetails();
		
		// With a saved profile only the field lists for its country are fetched; otherwise the
		// profile is read from the server and saved locally.
		if(profileDetails.isProfileSet()) {
			intent = setupProfileInfo(profileDetails.getCountry());
		} else {
			profileResponse = this.apiCallService.profileGetProfileInfo();
		
			if(profileResponse.getError() == null) {
				intent = setupRaceLocation(profileResponse);
			} else if("E_NO_PROFILE".equals(profileResponse.getError())) {
				intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("profileType", "1");
			} else { 
				// Any other error is recorded; the destination below is still set, but
				// onPostExecute ignores it when an error exists.
				loginResult.setError(profileResponse.getError());
			}
		}
		loginResult.setDestination(intent);
		
		return loginResult;
	}
	
	private Intent setupProfileInfo(String country) {
		ProfileFieldsResponse profileFieldsResponse = this.apiCallService.profileFields(country);

		SessionManager.getInstance().setSessionValue("raceFields", profileFieldsResponse.getRaceFields());
		SessionManager.getInstance().setSessionValue("cityFields", profileFieldsResponse.getLocationFields());

		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.putExtra("showTab", 2);
		
		return intent;
	}
	
	private Intent setupRaceLocation(ProfileGetProfileInfoResponse profileResponse) {
		
		// race stays "" unless the country has race fields; an empty race list saves the profile
		// with race "".
		String race = "";
		ProfileFieldsResponse profileFieldsResponse = this.apiCallService.profileFields(profileResponse.getCountry());

		if(profileFieldsResponse.getRaceFields() != null && !profileFieldsResponse.getRaceFields().isEmpty()) {
			race = profileResponse.getRaceLabel();
			SessionManager.getInstance().setSessionValue("raceFields", profileFieldsResponse.getRaceFields());
		}

		if(profileFieldsResponse.getLocationFields() != null && !profileFieldsResponse.getLocationFields().isEmpty()) {
			SessionManager.getInstance().setSessionValue("cityFields", profileFieldsResponse.getLocationFields());	
		}
		
		appState.saveProfileDetails(new ProfileDetails(profileResponse.getGender(), profileResponse.getSeekingGender(), 
				profileResponse.getDateOfBirth(), race, 	
				profileResponse.getCountry(), profileResponse.getLocation()));
		
		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.putExtra("showTab", 2);
	
		return intent;
	}

	private void setupGCM() {
				
		//If not already registered then do it at login
		if(StringUtility.isEmptyOrWhitespace(appState.getRegistrationId())){
			
			gcm = GoogleCloudMessaging.getInstance(context);
			
			String regid;
			try {
				regid = gcm.register(context.getString(R.string.project_number));
				LogUtil.info("login", "registrationId " + regid);
			} catch (IOException ex) {
				LogUtil.info("login", "Registration Error " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Carries the background outcome to the UI thread: a non-null error means failure, otherwise
	 * destination is the screen to open.
	 */
	public class LoginResult { 
		
		private String error;
		private Intent destination;
		
		public String getError() {
			return error;
		}
		public Intent getDestination() {
			return destination;
		}
		public void setError(String error) {
			this.error = error;
		}
		public void setDestination(Intent destination) {
			this.destination = destination;
		}
		
		@Override
		public String toString() {
			return "LoginResult [error=" + error + ", destination="
					+ destination + "]";
		}
	}
}
