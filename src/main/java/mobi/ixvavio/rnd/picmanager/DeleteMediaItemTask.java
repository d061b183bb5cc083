/*
 * Background task that deletes one picture by its code on the backend, showing a progress dialog
 * while it runs. On success it stores the picture's list position under the preference key
 * pictureManagerDelete and finishes the calling activity, which must be an Activity because of the
 * cast. On error it shows a toast with the error text.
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

public class DeleteMediaItemTask extends AsyncTaskBase<BaseApiResponse> {

    private ProgressDialog progressDialog;
    private String pictureCode;
    /**
     * List position of the picture in the slider; it is written to preferences only after a
     * successful delete.
     */
    private int position;
    private Context context;

    /**
     * Base constructor.
     *
     * @param context Context of the calling activity, finished on success
     */
    public DeleteMediaItemTask(Context context, String pictureCode, int position) {
        super(context);
        this.context = context;
        this.pictureCode = pictureCode;
        this.position = position;
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // The dialog is cancelable, so it may already be gone; the check avoids dismissing it
        // twice.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.getError() == null) {
            Toast.makeText(context, R.string.deleteMediaItem, Toast.LENGTH_SHORT).show();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor edit = pref.edit();
            // commit writes synchronously, so the position is stored before finish returns control
            // to the previous screen.
            edit.putInt("pictureManagerDelete", position).commit();

            ((Activity) context).finish();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.deleteMediaItemError) + " " + result.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.mediaDelete(pictureCode);
    }

    @Override
    protected void onPreExecute() {
        // Shown before the superclass's onPreExecute so it appears before the background call
        // starts.
        progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving), false, true);
        super.onPreExecute();
    }
}
