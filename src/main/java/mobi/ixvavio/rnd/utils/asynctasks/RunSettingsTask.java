/*
 * Runs one of three settings actions chosen by a method string: toggleChatFilter, restartShoutouts
 * or toggleCountryFilter. It shows a cancelable loading dialog first, then dismisses it and
 * reports the result. On success, the new chat-filter or country-filter value is saved in the app
 * state and a toast names the action. A response without success shows a fixed failure toast.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.SettingsGetSettingsResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

public class RunSettingsTask extends AsyncTaskBase<SettingsGetSettingsResponse> {

    private SettingsGetSettingsResponse settings;
    private String method;
    private Context mContext;

    public RunSettingsTask(Context context, String method) {
        super(context);
        this.method = method;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cancelable. It is stored in the inherited
        // progressDialog, which callPostExecute dismisses.
        progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.loading), true, true);
    }

    @Override
    protected SettingsGetSettingsResponse callApiMethod() {
        // These are separate, case-sensitive checks on exact strings; at most one matches, and
        // settings keeps the response of that call.
        if ("toggleChatFilter".equals(method)) {
            this.settings = apiCallService.settingsToggleChatFilter();
        }
        if ("restartShoutouts".equals(method)) {
            this.settings = apiCallService.settingsRestartShoutouts();
        }
        if ("toggleCountryFilter".equals(method)) {
            this.settings = apiCallService.settingsToggleCountryFilter();
        }
        return this.settings;

    }

    @Override
    protected SettingsGetSettingsResponse setErrorException(ApplicationRuntimeException e) {
        SettingsGetSettingsResponse response = new SettingsGetSettingsResponse();
        response.setException(e);
        return response;
    }

    @Override
    protected void callPostExecute(SettingsGetSettingsResponse result) {
        Activity activity = (Activity) context;
        // context must be an Activity or this cast throws; the dialog is dismissed only while the
        // activity is not finishing.
        if (!activity.isFinishing()){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (result.getSuccess()) {
            // The chat-filter text is the default, so toggleChatFilter keeps it and the other two
            // methods replace it.
            int toastText = R.string.settingsToggleChatFilter;
            if ("restartShoutouts".equals(method)) {
                toastText = R.string.settingsRestartShoutouts;
            }
            // Both filter branches read the settings field stored by callApiMethod rather than the
            // result parameter.
            if ("toggleChatFilter".equals(method)) {
                // save the new setting in app state here
                appState.setSafeChatSettings(settings.getChatFilterOff());
            }
            if ("toggleCountryFilter".equals(method)) {
                appState.setCountryFilterSetttings(settings.getCountryFilter());
                toastText = R.string.settingsToggleCountryFilter;
            }
            Activity act = (Activity) context;
            if (!act.isFinishing()){
                Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "settings returned false", Toast.LENGTH_SHORT).show();
        }
    }

}
