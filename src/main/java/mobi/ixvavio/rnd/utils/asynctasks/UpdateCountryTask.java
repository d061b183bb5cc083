/*
 * Saves the user's country and location through the profile location API while an indeterminate,
 * cancelable progress dialog is shown. It then toasts "success" or passes the error code to
 * DialogUtility.showErrorDialog. The constructor's context must be an Activity, because both UI
 * steps cast it to check isFinishing.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateLocationResponse;

import rnd.utilitylibrary.DialogUtility;

public class UpdateCountryTask extends AsyncTaskBase<ProfileUpdateLocationResponse>{
	private String country;
	private String location;
	private ProgressDialog progressDialog;
	private Context context;

	public UpdateCountryTask(Context context, String country, String location) {
    	super(context);
        this.country = country;
        this.location = location;
        this.context = context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!(((Activity)context).isFinishing())) {
			// Skipped when the Activity is finishing, so progressDialog can stay null; the dismiss
			// check below allows for that.
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true, true);
		}
    }

	@Override
    protected ProfileUpdateLocationResponse callApiMethod() {
        return apiCallService.profileUpdateLocation(country, location);
    }

	@Override
    protected void callPostExecute(ProfileUpdateLocationResponse result) {
    	if (!(((Activity) context).isFinishing()) && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

        // Only the error code decides the outcome; no other field of the response is read.
        if(result.getError() == null) {
        	Toast.makeText(context, "success", Toast.LENGTH_SHORT).show();
        } else {            
            DialogUtility.showErrorDialog(result.getError(), context);
        }
    }
}
