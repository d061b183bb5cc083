/*
 * Changes the account password using the old and new values while a progress dialog is shown, then
 * reacts to the response. On success it toasts, opens ProfileActivity and clears the stored
 * credentials. A general error and a field error are each passed to DialogUtility.showErrorDialog.
 * The context must be an Activity because of the isFinishing casts.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.ProfileActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.RegistrationUpdateUpdatePasswordResponse;

import rnd.utilitylibrary.DialogUtility;

public class UpdatePasswordTask extends AsyncTaskBase<RegistrationUpdateUpdatePasswordResponse> {
	private String oldPassword;
	private String newPassword;
	private Context context;
	private ProgressDialog progressDialog;

	public UpdatePasswordTask(Context context, String oldPassword, String newPasword) {
    	super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPasword;
        this.context = context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!(((Activity) context).isFinishing())) {
			// Left null when the Activity is finishing; the dismiss check in callPostExecute
			// allows for this.
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true, true);
		}
    }

	@Override
    protected RegistrationUpdateUpdatePasswordResponse callApiMethod() {
        return apiCallService.registrationUpdateUpdatePassword(oldPassword, newPassword);
    }

	@Override
    protected void callPostExecute(RegistrationUpdateUpdatePasswordResponse result) {
    	if (!(((Activity) context).isFinishing()) && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

        // On success (no error and no field errors), ProfileActivity is started with profileType "2".
        if (result.getError() == null && result.getFieldErrors() == null) {
            Toast.makeText(context, R.string.passwordChangeSuccess, Toast.LENGTH_SHORT).show();

            // Redirect to profile on success
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("profileType", "2");
            context.startActivity(intent);
            // Credentials are cleared only after startActivity has been called, within the same
            // callback.
            appState.clearCredentials();

        } else if (result.getError() != null) {
            DialogUtility.showErrorDialog(result.getError(), context);
        }

        // This check stands apart from the branch above, so a response with both a general error
        // and field errors shows two dialogs, the general one first.
        if (result.getFieldErrors() != null) {
            DialogUtility.showErrorDialog(result.getFieldErrors().getError(), context);
        }
    }
}
