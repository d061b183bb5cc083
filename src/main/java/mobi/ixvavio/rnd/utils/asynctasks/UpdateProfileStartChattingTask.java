/*
 * Saves the profile basics and the country in two API calls, then opens MainFragmentActivity with
 * showTab 1. Unlike the other tasks here, it extends AsyncTask directly and takes apiCallService
 * from the GlobalApp at run time. doInBackground folds both responses into one ApiResponse holding
 * an error code, an exception or success. onPostExecute then dismisses the progress dialog and
 * either shows an error dialog or navigates.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.api.ApiResponse;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateLocationResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import rnd.utilitylibrary.DialogUtility;

/**
 * doInBackground only ever builds a plain ApiResponse and casts it to T unchecked, so T must be
 * ApiResponse itself; with a subtype, a ClassCastException would surface where a caller uses the
 * result.
 */
public class UpdateProfileStartChattingTask<T extends ApiResponse> extends AsyncTask<Void, Void, T> {
    private ApiCallService apiCallService;
    private ProfileDetails profileDetails;
    private Context context;
    private ProgressDialog progressdialog;
    private GlobalApp appState;
    private boolean startChatting;

    
    public UpdateProfileStartChattingTask(Context context, ProfileDetails profileDetails) {
        this.profileDetails = profileDetails;
        this.context = context;
        // The application context must be a GlobalApp, or this cast throws.
        this.appState = (GlobalApp)context.getApplicationContext();
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        if (!(((Activity)context).isFinishing()) && progressdialog != null && progressdialog.isShowing()) {
			progressdialog.dismiss();
		}
        
        // An exception response shows its message, and so does an API error without an exception.
        if (!result.hasException()) {
            if (result.getError() == null) {
                Intent intent = new Intent(context, MainFragmentActivity.class);
                // CLEAR_TOP removes activities above an existing MainFragmentActivity in the task
                // instead of stacking another one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("showTab", 1);
                context.startActivity(intent);
            } else {
                DialogUtility.showErrorDialog(result.getError(), context);
            }
        } else {    
            DialogUtility.showErrorDialog(result.getException().getMessage(), context);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressdialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true, true);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    protected T doInBackground(Void... arg0) {
        ApiResponse response;
        if (!isCancelled()) {
            try {
                apiCallService = appState.getApiCallService();
                // Both calls run in sequence before either result is checked, so the location
                // update is sent even when the profile update failed; its location argument is
                // always null here.
                ProfileUpdateResponse profileResponse = apiCallService.profileUpdate(profileDetails.getGender(),
                        profileDetails.getSeekingGender(),
                        profileDetails.getDateOfBirth(),
                        profileDetails.getRace());
                ProfileUpdateLocationResponse profileLocationResponse = apiCallService.profileUpdateLocation(profileDetails.getCountry(), null);
                response = new ApiResponse();
                // Error precedence: the profile error, then the profile's field error code, then
                // the location error. A clean profile reply paired with a location error yields
                // the location code.
                if (profileResponse.getError() != null) {
                	response.setError(profileResponse.getError());
				} else if (profileResponse.getFieldErrors() != null) {
					response.setError(profileResponse.getFieldErrors().getError());
				} else if (profileLocationResponse.getError() != null) {
                    response.setError(profileLocationResponse.getError());
                } else {
                    response.setSuccess(true);
                }
            } catch (ApplicationRuntimeException e) {
                // An ApplicationRuntimeException from either call replaces any partial result with
                // a response that holds only the exception.
                response = setErrorException(e);
            }
        } else {
            response = setErrorException(new ApplicationRuntimeException("cancelled"));
        }
        return (T) response;
    }

    private ApiResponse setErrorException(ApplicationRuntimeException e) {
        ApiResponse response = new ApiResponse();
        response.setException(e);
        return response;
    }
}
