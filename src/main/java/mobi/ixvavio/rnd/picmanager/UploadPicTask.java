/*
 * Uploads one picture through the media upload call and reports the outcome. A thrown
 * ApplicationRuntimeException is turned into a response by setErrorException, so onPostExecute
 * handles both failure paths alike, showing the message in an error dialog. On success it stores
 * the first returned MediaPicItem in the session and writes the pictureManagerUpload flag, and
 * PictureManagerFragment's listener then replaces its uploading placeholder with that item.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseAsyncTask;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaUploadResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import rnd.utilitylibrary.DialogUtility;

public class UploadPicTask extends BaseAsyncTask<MediaUploadResponse  > {

    private String picture;
    private Context mContext;
    public UploadPicTask ( Context context, String picture ) {

        super(context);
        this.picture = picture;
        mContext = context;
    }

    protected void onPostExecute ( MediaUploadResponse result ) {

        super.onPostExecute(result);

        // A thrown exception is checked before any error returned by the API.
        if (result.getException() ==null) {

            if (result.getError() == null) {

                // Only the first returned item is used, so a successful response needs at least
                // one item; it is stored before the flag is written so the listener finds it.
                SessionManager.getInstance().setSessionValue("pictureManagerUploadMediaPicItem", result.getMediaPicItems().get(0));
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( context.getApplicationContext());
                // Any value of 0 or more triggers the fragment, which resets it to -1 so the next
                // upload changes the value again.
                sharedPreferences.edit().putInt("pictureManagerUpload", 2).commit();

            } else {
                String errorMessage = result.getError();
                DialogUtility.showErrorDialog ( errorMessage , mContext);
            }

        } else {

            DialogUtility.showErrorDialog ( result.getException ( ).getMessage() , mContext);
        }
    }

    @Override
    protected void onPreExecute ( ) {
        // The toast appears before the request starts, not after it completes.
        Toast.makeText(mContext, R.string.toast_uploaded_pic, Toast.LENGTH_SHORT).show();
        super.onPreExecute ( );
    }

    @Override
    protected MediaUploadResponse callApiMethod ( ) {

        return apiCallService.mediaUploadList(picture);
    }

    @Override
    protected MediaUploadResponse setErrorException(ApplicationRuntimeException e) {

        MediaUploadResponse response = new MediaUploadResponse ( );

        response.setException ( e );

        return response;
    }

}
