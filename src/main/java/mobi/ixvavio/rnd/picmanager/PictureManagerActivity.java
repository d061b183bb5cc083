/*
 * Hosts the picture manager fragment and handles the results of taking a photo with the camera and
 * of picking one from the gallery. The photo path and URI are kept in fields that the caller sets
 * before starting the camera, and they are saved with the instance state so that a camera result
 * can still find its file. A successful result sets a start-upload flag in the default shared
 * preferences and then converts and uploads the file through PictureUtils. Resume and pause are
 * reported to GlobalApp.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.lang.reflect.Field;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.StringUtility;

public class PictureManagerActivity extends ActionBarActivity {

    private String mCurrentPhotoPath = null;
    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private static final String CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI";
    private Uri mCapturedImageURI = null;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_picture_manager);
        getOverflowMenu();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so adding it again would create a duplicate.
        if (savedBundle == null) {
            // Create
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.picManagerContainer, new PictureManagerFragment(), "PicManagerFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
        mContext = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the private static permanent-menu-key field of ViewConfiguration to false through
     * reflection, so the action bar keeps its overflow menu; any failure is only printed.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField;

            menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the photo path
		if (mCurrentPhotoPath != null)
			savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY,
					mCurrentPhotoPath);

		// The URI is stored as a string and turned back into a Uri with Uri.parse in
		// onRestoreInstanceState.
		if (mCapturedImageURI != null)
			savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY, mCapturedImageURI
					.toString());

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the photo path
		if (savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
			mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
		}

		if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
			mCapturedImageURI = Uri.parse(savedInstanceState.getString(CAPTURED_PHOTO_URI_KEY));
		}

		// Always call the superclass so it can restore the view hierarchy state
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public String getCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	public void setCurrentPhotoPath(String mCurrentPhotoPath) {
		this.mCurrentPhotoPath = mCurrentPhotoPath;
	}
	
	public Uri getCapturedImageURI() {
		return mCapturedImageURI;
	}
	
	public void setCapturedImageURI(Uri mCapturedImageUri) {
		this.mCapturedImageURI = mCapturedImageUri;
	}



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Stays null unless a picked picture has a JPEG name, which is what gates the upload
		// below.
		String filePath = null;
		// 1001: photo captured with the camera
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
                // The start-upload flag is written before the upload begins.
                beginUploadChangeTrigger();
                PictureUtils pictureManager = new PictureUtils();
                pictureManager.addPhotoToGallery(this);
                // Reads the path set through setCurrentPhotoPath, so the caller has to set it
                // before starting the camera.
                pictureManager.convertAndUpload(this,getCurrentPhotoPath());

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Image Capture Failed", Toast.LENGTH_SHORT)
						.show();
			}
		}

		// 1002 from the fragment: picture picked from the gallery. FragmentActivity puts a new request
		// index above the low 16 bits on every start (66538 for the first pick, 132074 for the next).
		if ((requestCode & 0xffff) == 1002
				&& resultCode == RESULT_OK) {
			PictureUtils pictureManager = new PictureUtils();
			Uri imageUri = data.getData();

			
			if (imageUri != null) {

				try {
						String filemanagerstring = imageUri.getPath();
						String selectedImagePath = pictureManager.getRealPathFromURI(mContext,this, imageUri);
						// The path resolved from the content URI is tried first and the raw URI
						// path second; if neither is JPEG, an error dialog is shown and a
						// "removeUploadPic" flag of 1 is saved instead of uploading.
						if(isFileNameJpg(selectedImagePath)){
						    filePath = selectedImagePath;
                        }else if(isFileNameJpg(filemanagerstring)){
						    filePath = filemanagerstring;
                        }else {
                            DialogUtility.showErrorDialog(mContext,R.string.picManagerInvalidFormat,false);
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                            preferences.edit().putInt("removeUploadPic", 1).commit();
                        }

						if(!StringUtility.isEmptyOrWhitespace(filePath)) {
                            beginUploadChangeTrigger();
                            pictureManager.convertAndUpload(mContext, filePath);
                        }
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while resolving or uploading is rethrown as an
					// ApplicationRuntimeException with code "E_PIC_UPLOAD".
					throw new ApplicationRuntimeException(e.getMessage(),"E_PIC_UPLOAD",e);
				}
			}
		}

	}

    /**
     * A case-insensitive substring test, so "IMG.JPEG" passes, and so does any name that merely
     * contains ".jpg", such as "a.jpg.png".
     */
    private boolean isFileNameJpg(String filename) {
        return filename != null &&(filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".jpeg"));
    }

    private void beginUploadChangeTrigger() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // commit writes synchronously, so the flag is stored before the upload starts.
        preferences.edit().putInt("pictureManagerBeginUpload", 1).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports to GlobalApp that this activity is in the foreground; onPause reports the
        // opposite.
        GlobalApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalApp.activityPaused();
    }


}
