package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateResponse;

import rnd.utilitylibrary.DialogUtility;

/**
 * Saves gender, seeking gender, date of birth and race (race may be null, and is then neither
 * sent nor changed), and keeps them locally, which marks the profile as set. Profile type "2"
 * stays on the profile screen; the others go on to the main screen, "0" (start chatting) to
 * tab 1 as UpdateProfileStartChattingTask does.
 */
public class UpdateProfileTask extends AsyncTaskBase<ProfileUpdateResponse> {
	private String gender;
	private String seekingGender;
	private String dateOfBirth;
	private String race;
	private String profileType;

	public UpdateProfileTask(Context context, String gender, String seekingGender, String dateOfBirth, String race, String profileType) {
		super(context);
		this.gender = gender;
		this.seekingGender = seekingGender;
		this.dateOfBirth = dateOfBirth;
		this.race = race;
		this.profileType = profileType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving), true, true);
	}

	@Override
	protected ProfileUpdateResponse callApiMethod() {
		return apiCallService.profileUpdate(gender, seekingGender, dateOfBirth, race);
	}

	@Override
	protected void callPostExecute(ProfileUpdateResponse result) {
		if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (result.getError() != null) {
			DialogUtility.showErrorDialog(result.getError(), context);
		} else if (result.getFieldErrors() != null) {
			DialogUtility.showErrorDialog(result.getFieldErrors().getError(), context);
		} else {
			ProfileDetails profileDetails = appState.getSavedProfileDetails();
			profileDetails.setGender(gender);
			profileDetails.setSeekingGender(seekingGender);
			profileDetails.setDateOfBirth(dateOfBirth);
			if (race != null) {
				profileDetails.setRace(race);
			}
			appState.saveProfileDetails(profileDetails);
			Toast.makeText(context, R.string.profileUpdateSuccess, Toast.LENGTH_SHORT).show();

			if (!"2".equals(profileType)) {
				Intent intent = new Intent(context, MainFragmentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if ("0".equals(profileType)) {
					intent.putExtra("showTab", 1);
				}
				context.startActivity(intent);
			}
		}
	}
}
