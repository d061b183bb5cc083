package mobi.ixvavio.rnd.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.ixvavio.rnd.base.BaseRunnableActivity;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.api.response.ProfileGetDetectedCountryResponse;
import mobi.ixvavio.rnd.domain.api.response.SessionResponse;
import mobi.ixvavio.rnd.utils.Installation;
import mobi.ixvavio.rnd.utils.LogUtil;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

/**
 * Launcher. Starts a session, stores the detected country and the push registration id on a
 * worker thread, then sends a logged-in user to the main screen. A new user stays here and
 * chooses to log in, register or start chatting.
 */
public class MainActivity extends BaseRunnableActivity {

	/**
	 * Stays false until the start-up work has finished; until then pausing does not interrupt
	 * workers or drop their queued errors (BaseRunnableActivity, BaseRunnableFragment).
	 */
	public static boolean appInitialised = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_main);
		setTitle(setActionBarTitle(R.string.app_name));

		appState.setProfilePicSize(this);

		((FontButton) findViewById(R.id.mainLoginBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, DoLoginActivity.class));
			}
		});

		((FontButton) findViewById(R.id.mainRegisterBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ShowRegisterActivity.class));
			}
		});

		// Start chatting without an account: the profile is set up first, in profile type "0".
		((FontButton) findViewById(R.id.mainStartChattingBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppProperties.getInstance(mContext).loadProperties("startChatting", true);
				Intent intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("profileType", "0");
				startActivity(intent);
			}
		});

		progressDialog = ProgressDialog.show(mContext, "", getResources()
				.getString(R.string.loading), true, true);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void runActivity() {
		String size = String.valueOf(GraphicUtility.getDips(80, mContext));
		SessionResponse session = apiCallService.sessionStart(System.getProperty("http.agent"),
				Installation.id(mContext), size, size, "android", appState.getVersionName(),
				appState.getDownloadStore());
		appState.setSessionStart(session);

		ProfileGetDetectedCountryResponse countryResponse = apiCallService.profileGetDetectedCountry();
		AppProperties.getInstance(mContext).loadProperties("detectedCountry", countryResponse.getCountry());

		if (StringUtility.isEmptyOrWhitespace(appState.getRegistrationId())) {
			try {
				String registrationId = GoogleCloudMessaging.getInstance(mContext).register(getString(R.string.project_number));
				appState.setRegistrationId(registrationId);
				if (isLoggedIn()) {
					apiCallService.sessionUpdateReg(registrationId);
				}
			} catch (IOException ex) {
				LogUtil.info("start", "Registration Error " + ex.getMessage());
			}
		}

		if (!Thread.interrupted()) {
			uiHandler.sendEmptyMessage(0);
		}
	}

	final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			appInitialised = true;

			if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// As in DoLoginActivity, a stored login goes straight to the main screen and this
			// screen leaves the back stack.
			if (isLoggedIn()) {
				Intent intent = new Intent(mContext, MainFragmentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	};

	private boolean isLoggedIn() {
		return appState.isLoggedIn() && appState.getCredentials().getUsername() != null;
	}
}
