/*
 * Fetches the race and location option lists for a lowercased country code and, when the response
 * carries no error, fills the race and city spinners from them. Each non-empty list makes its
 * spinner visible, goes to ProfileFragment.populateProfileFieldsSpinner with the preselected
 * value, and is stored in the session under "raceFields" or "cityFields". A null or empty list
 * hides its spinner and sets that session key to null. A non-blank preselected value is also
 * written to the app state's profile details under "race" or "location".
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import mobi.ixvavio.rnd.android.fragments.ProfileFragment;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.ProfileFieldsResponse;

import rnd.utilitylibrary.StringUtility;

public class GetProfileFieldsTask extends AsyncTaskBase<ProfileFieldsResponse>{

	private String countryCode, setRace, setCity;
	private ProfileFieldsResponse profileFieldsResponse;
	private Spinner raceSp, citySp;
	private ProgressDialog progressDialog;
	
	public GetProfileFieldsTask(Context context, String countryCode, Spinner raceSp, String setRace, Spinner citySp, String setCity) {
		super(context);
		// countryCode must not be null, since toLowerCase is called on it; for example "GB" is
		// sent as "gb".
		this.countryCode = countryCode.toLowerCase();
		this.raceSp = raceSp;
		this.setRace = setRace;
		this.citySp = citySp;
		this.setCity = setCity;
	}

	@Override
	protected ProfileFieldsResponse callApiMethod() {
		profileFieldsResponse = apiCallService.profileFields(countryCode);
		return profileFieldsResponse;
	}

	@Override
	protected void callPostExecute(ProfileFieldsResponse result) {
		// An error response changes nothing here: spinner visibility, session values and profile
		// detail fields are all left as they were.
		if(result.getError() == null){ 
			if(result.getRaceFields() != null && !result.getRaceFields().isEmpty()) {
				raceSp.setVisibility(View.VISIBLE);
		    	ProfileFragment.populateProfileFieldsSpinner(context, raceSp, setRace, result.getRaceFields());
				SessionManager.getInstance().setSessionValue("raceFields", result.getRaceFields());

				// The null check comes before the blank check, so null, "" and "   " all leave the
				// race detail field unchanged.
				if(setRace != null && !StringUtility.isEmptyOrWhitespace(setRace)){
					appState.setProfileDetailField("race", setRace);
				}
			}
		    else {
		    	raceSp.setVisibility(View.GONE);
				SessionManager.getInstance().setSessionValue("raceFields", null);
		    }
			if(result.getLocationFields() != null && !result.getLocationFields().isEmpty()) {
				citySp.setVisibility(View.VISIBLE);
		    	ProfileFragment.populateProfileFieldsSpinner(context, citySp, setCity, result.getLocationFields());
				SessionManager.getInstance().setSessionValue("cityFields", result.getLocationFields());

				if(setCity != null && !StringUtility.isEmptyOrWhitespace(setCity)){
					appState.setProfileDetailField("location", setCity);
				}
			}
		    else {
		    	citySp.setVisibility(View.GONE);
				SessionManager.getInstance().setSessionValue("cityFields", null);
		    }
		}
	}
}
