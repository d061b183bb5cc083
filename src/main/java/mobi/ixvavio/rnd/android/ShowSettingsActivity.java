/*
 * Shows toggles for the chat filter, country filter and notifications, plus a button to restart
 * shoutouts. Toggle states are read from appState strings. When either filter value is the string
 * "null", a progress dialog is shown and a thread is started. runActivity then fetches the
 * settings through apiCallService, writes them into appState and posts to uiHandler, which closes
 * the dialog and re-reads both toggles. Each click on a filter toggle or the restart button starts
 * a new RunSettingsTask named by its action and adds it to SessionManager. The notification toggle
 * writes straight into appState.
 */
package mobi.ixvavio.rnd.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import mobi.ixvavio.rnd.base.BaseRunnableActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.SettingsGetSettingsResponse;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.RunSettingsTask;
import mobi.ixvavio.rnd.widgets.FontButton;

public class ShowSettingsActivity extends BaseRunnableActivity {

    private SettingsGetSettingsResponse settings;
    private ToggleButton safeChat;
    private ToggleButton countryFilter;
    private ProgressDialog progressDialog;

    private RelativeLayout wrapper;

    private RunSettingsTask runSettingsTaskChatFilter;
    private RunSettingsTask runSettingsTaskShoutouts;
    private RunSettingsTask runSettingsTaskCountryFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.layout_show_settings);

        wrapper = (RelativeLayout)findViewById(R.id.showSettingsWrap);

        // The settings are held as strings, and the literal "null" marks one that has not been
        // fetched. Example: chat filter "true" with country filter "null" still triggers the
        // fetch; with neither "null" no thread starts and no dialog appears.
        if ("null".equals(appState.getSafeChatSettings()) || "null".equals(appState.getCountryFilterSettings())) {
            // Indeterminate and cancelable, so back closes the dialog without stopping the fetch.
            progressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.loading), true, true);
            thread = new Thread(this);
            thread.start();
        }

        safeChat = (ToggleButton)findViewById(R.id.safeChatTogglebutton);
        // The chat toggle shows the inverse of the stored value, which runActivity fills from
        // getChatFilterOff: "true" gives unchecked, and anything else, "null" included, gives
        // checked.
        safeChat.setChecked(!"true".equals(appState.getSafeChatSettings()));
        safeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click only starts the task; appState is not changed here, so the stored
                // value is refreshed only by a later fetch. Each click replaces the field with a
                // new task.
                runSettingsTaskChatFilter = new RunSettingsTask(mContext, "toggleChatFilter");
                runSettingsTaskChatFilter.execute();
                SessionManager.getInstance().addAsyncTask(runSettingsTaskChatFilter);

            }
        });

        countryFilter = (ToggleButton)findViewById(R.id.countryFilterToggle);
        countryFilter.setChecked("true".equals(appState.getCountryFilterSettings()));
        countryFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSettingsTaskCountryFilter= new RunSettingsTask(mContext, "toggleCountryFilter");
                runSettingsTaskCountryFilter.execute();
                SessionManager.getInstance().addAsyncTask(runSettingsTaskCountryFilter);
            }
        });

        FontButton restartShoutoutsButton = (FontButton)findViewById(R.id.buttonRestartShoutout);
        restartShoutoutsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSettingsTaskShoutouts = new RunSettingsTask(mContext, "restartShoutouts");
                runSettingsTaskShoutouts.execute();
                SessionManager.getInstance().addAsyncTask(runSettingsTaskShoutouts);
            }
        });

        final ToggleButton notificationsToggle = (ToggleButton)findViewById(R.id.notificationToggle);
        notificationsToggle.setChecked(appState.getNotificationSetting());
        notificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved locally at once; unlike the filter toggles, no task or network call is
                // made.
                appState.setNotificationSettings(isChecked);

            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(setActionBarTitle(R.string.titleActivitySettings));
    }

    @Override
    protected void runActivity() {
        // The fetch and both appState writes finish before the message is posted, so handleMessage
        // reads the new values.
        settings = apiCallService.settingsGetSettings();
        appState.setSafeChatSettings(settings.getChatFilterOff());
        appState.setCountryFilterSetttings(settings.getCountryFilter());

        if (!Thread.interrupted()) uiHandler.sendEmptyMessage(0);
    }

    @Override
    protected void cancelTasks() {
        super.cancelTasks();
        SessionManager.getInstance().cancelAllTasks();
    }

    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The checks skip dismissing a dialog that is gone or while finishing; an
            // IllegalArgumentException from dismiss is logged instead of crashing.
            try {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Utility.logCaughtException(mContext, e, "ShowSettingsActivity");
            }

            // Uses the same mappings as onCreate, so the chat toggle stays inverted and the
            // country toggle direct.
            safeChat.setChecked(!"true".equals(appState.getSafeChatSettings()));
            countryFilter.setChecked("true".equals(appState.getCountryFilterSettings()));
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item, including the up arrow enabled in onCreate, closes the screen.
        finish();
        return true;
    }
}
