/*
 * Asks the API to make a given picture the profile picture while a progress dialog is shown.
 * callApiMethod sends the request and callPostExecute handles the response. On success it shows a
 * toast, reveals the overlay if one was given, and writes the grid position to the
 * pictureManagerProfile flag that PictureManagerFragment listens for. It then finishes the
 * activity behind the context; on an API error it shows the error text in a toast instead.
 */
package mobi.ixvavio.rnd.picmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SimpleAddProfilePicTask extends AsyncTaskBase<BaseApiResponse> {

    private ProgressDialog progressDialog;
    private String profilePicCode;
    private Context context;
    /**
     * Optional: it stays null when the three-argument constructor is used, and callPostExecute
     * checks for that.
     */
    private ImageView activeProfileOverlay;
    /**
     * Grid position that is reported back through the preference flag.
     */
    private int position;

    public SimpleAddProfilePicTask(Context context, String profilePicCode, ImageView activeProfileOverlay, int position) {
        super(context);
        this.context = context;
        this.profilePicCode = profilePicCode;
        this.activeProfileOverlay = activeProfileOverlay;
        this.position = position;
    }

    public SimpleAddProfilePicTask(Context context, String profilePicCode, int position) {
        super(context);
        this.context = context;
        this.profilePicCode = profilePicCode;
        this.position = position;
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {

        // The dialog is dismissed on both outcomes before the result is read.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // A null error means success; result itself must not be null.
        if(result.getError() == null){
            Toast.makeText(context, R.string.addProfilePic, Toast.LENGTH_SHORT).show();
            if(activeProfileOverlay != null)
                activeProfileOverlay.setVisibility(View.VISIBLE);
            // The flag is written before the activity finishes, so the fragment's listener can
            // mark the new profile picture in its grid.
            setAsProfilePic(position);
            ((Activity) context).finish();
        }else
            Toast.makeText(context, context.getString(R.string.errorOnProfilePicSetting) + " " + result.getError(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.mediaChooseProfilePic(profilePicCode);
    }

    private void setAsProfilePic(int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The listener only fires when the stored value changes; the fragment resets it to -1
        // after handling, so choosing the same position twice still fires.
        sharedPreferences.edit().putInt("pictureManagerProfile", position).commit();
    }

    @Override
    protected void onPreExecute() {

        progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.saving), false, true);
        super.onPreExecute();
    }
}
