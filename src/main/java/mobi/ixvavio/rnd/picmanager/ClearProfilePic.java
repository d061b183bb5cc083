/*
 * Background task that asks the backend to drop the user's profile picture, showing a progress
 * dialog while it runs. On success it shows a toast, stores 0 under the preference key
 * pictureManagerProfile and finishes the calling activity. On error it shows a toast with the
 * error text. The context must be an Activity because of the finish cast.
 */
package mobi.ixvavio.rnd.picmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class ClearProfilePic extends AsyncTaskBase<BaseApiResponse> {

    private ProgressDialog progressDialog;

    public ClearProfilePic(Context context) {
        super(context);
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.mediaRemoveProfilePic();
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {

        // The dialog is cancelable, so the user may already have dismissed it; the check avoids
        // dismissing it twice.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.getError() == null) {
            Toast.makeText(context, R.string.removeProfilePic, Toast.LENGTH_SHORT).show();
            clearProfilePic();
            ((Activity) context).finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.profilePicError) + " " + result.getError(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving), false, true);
        super.onPreExecute();
    }

    private void clearProfilePic() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        // commit writes synchronously, so the value is stored before the activity finishes.
        edit.putInt("pictureManagerProfile", 0).commit();
    }
}
