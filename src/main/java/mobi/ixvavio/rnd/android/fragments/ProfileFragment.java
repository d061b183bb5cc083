/*
 * Shows and edits the user's profile (gender, seeking gender, date of birth, race, country and
 * city) and, when profileType is "2", also the nickname, password and profile picture.
 * onCreateView loads the saved profile details and fills the spinners. On the "2" path it also
 * fetches registration info on a background thread, and uiHandler applies that result on the main
 * thread. Picking a country starts GetProfileFieldsTask for the race and city spinners. The SAVE
 * menu item runs updateProfile, which compares current choices with originalProfileDetails before
 * starting the nickname, location and profile tasks. Every task is registered with SessionManager
 * so cancelTasks can stop them.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.ixvavio.rnd.android.ChangePasswordDialog;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.ProfileField;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateLocationResponse;
import mobi.ixvavio.rnd.domain.api.response.RegistrationsGetRegistrationInfoResponse;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.utils.CountrySpinnerAdapter;
import mobi.ixvavio.rnd.utils.asynctasks.GetProfileFieldsTask;
import mobi.ixvavio.rnd.utils.asynctasks.GetProfilePicTask;
import mobi.ixvavio.rnd.utils.asynctasks.UpdateNicknameTask;
import mobi.ixvavio.rnd.utils.asynctasks.UpdateProfileTask;
import mobi.ixvavio.rnd.widgets.FontButton;

import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

/**
 * mContext, appState, apiCallService, progressDialog, thread and actionBarTitle are not declared
 * here, so they come through BaseRunnableFragment; new Thread(this) shows the fragment itself is
 * the Runnable.
 */
public class ProfileFragment extends BaseRunnableFragment {
    private View view;
    private Spinner genderSP, seekingGenderSP, raceSP, countrySP, citySP;
    private FontButton dateOfBirthButton;
    private DatePicker dobDatePicker;
    private EditText dateOfBirthText;
    /**
     * gender and seekingGender are only filled by setGenderStrings just before a save; dateOfBirth
     * holds yyyy-MM-dd text; race holds the value (not the label) of the chosen race field;
     * profileType comes from the activity's intent extras and selects the layout path.
     */
    private String gender, seekingGender, dateOfBirth = null, race = null, profileType;

    /**
     * originalProfileDetails is the baseline that shouldUpdateLocation and canSaveProfile compare
     * against; it is reloaded from appState after a successful location update.
     */
    private ProfileDetails profileDetails,originalProfileDetails;

    /**
     * Lists read from the session under "raceFields" and "cityFields"; null means no list is
     * stored there.
     */
    private List<ProfileField> raceFields, cityFields;
    /**
     * True only on the profileType "2" path; decides whether non-save menu items just finish the
     * activity or first check that a profile exists.
     */
    private boolean goBack = true;
    static final int POPULATE_ID = Menu.FIRST;
    private ImageView profileImageView;
    private LinearLayout wrapper;

    private ImageFetcher mImageFetcher;

    private EditText editNickname;
    private String originalNickname;
    /**
     * Stops a second date-of-birth dialog from opening; reset in onCreateView and by both dialog
     * buttons.
     */
    private boolean dialogShowing;
    private UpdateNicknameTask updateNicknameTask;

    /**
     * Written by runActivity on the background thread and read by uiHandler only after runActivity
     * has posted its message.
     */
    private RegistrationsGetRegistrationInfoResponse result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before initialise and setupImageCache, which use it.
        mContext = getActivity();
        initialise();
        actionBarTitle =setActionBarTitle(R.string.titleActivityProfile);
        // The fetcher has to exist before onCreateView hands it to GetProfilePicTask and before
        // onResume calls it.
        setupImageCache();
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.layout_profile, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialogShowing = false;

        // Read from the hosting activity's intent, not fragment arguments; with no extras
        // profileType stays null.
        final Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            profileType = extras.getString("profileType");
        }

        wrapper = (LinearLayout) view.findViewById(R.id.profileLayout);

        profileDetails = appState.getSavedProfileDetails();
        originalProfileDetails = appState.getSavedProfileDetails();

        editNickname = (EditText) view.findViewById(R.id.editNick);

        dateOfBirthText = (EditText) view.findViewById(R.id.changeDOBId);
        dateOfBirthButton = (FontButton) view.findViewById(R.id.changeDOBIdButton);

        Resources res = getResources();

        genderSP = (Spinner) view.findViewById(R.id.genderSP);
        // setGenderStrings and setGenderSpinner rely on this array's order: position 0 is male,
        // any other position female.
        genderSP.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, res.getStringArray(R.array.gender)));

        seekingGenderSP = (Spinner) view.findViewById(R.id.seekingGenderSP);
        // Order relied on elsewhere: 0 female, 1 male, 2 any.
        seekingGenderSP.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, res.getStringArray(R.array.seekingGender)));

        countrySP = (Spinner) view.findViewById(R.id.countrySP);
        countrySP.setAdapter(new CountrySpinnerAdapter(mContext, R.layout.spinner_countries));
        countrySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The spinner position is used as a CountryListEnum ordinal, so the adapter must
                // list countries in enum order; the setSelection calls below rely on the same
                // mapping.
                String country = CountryListEnum.values()[pos].name();

                // The task is given both dependent spinners and the saved race and location.
                // raceSP and citySP are assigned further down, but the listener reads them only
                // when it fires.
                GetProfileFieldsTask getProfileFieldsTask = new GetProfileFieldsTask(
                        mContext, country, raceSP,
                        profileDetails.getRace(), citySP,
                        profileDetails.getLocation());
                getProfileFieldsTask.execute();
                // registered with the session manager so it can be cancelled
                // together with the other session tasks
                SessionManager.getInstance().addAsyncTask(getProfileFieldsTask);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        raceSP = (Spinner) view.findViewById(R.id.raceSP);
        raceFields = SessionManager.getInstance().getSessionValue("raceFields", List.class);

        // Hidden when no race is saved, or when a non-empty race list is already in the session;
        // for example, saved race "" hides it whatever the list holds.
        if (StringUtility.isEmptyOrWhitespace(profileDetails.getRace()) || ((raceFields != null) && (raceFields.size() > 0))) {
            raceSP.setVisibility(View.GONE);
        }

        citySP = (Spinner) view.findViewById(R.id.citySP);
        cityFields = SessionManager.getInstance().getSessionValue("cityFields", List.class);
        // && binds tighter than ||, so this hides the city spinner when no location is saved or
        // when the session's city list is non-empty.
        if (StringUtility.isEmptyOrWhitespace(profileDetails.getLocation()) || (cityFields != null) && (cityFields.size() > 0)) {
            citySP.setVisibility(View.GONE);
        }

        LinearLayout profilePicLayout = (LinearLayout) view.findViewById(R.id.profilePicManager);
        profileImageView = (ImageView) profilePicLayout.findViewById(R.id.profilePicID);

        // Only this path loads the nickname and password controls and the picture; the else branch
        // hides them.
        if (profileType.equals("2")) {

            // The cancellable progress dialog stays up until uiHandler dismisses it after
            // runActivity finishes.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);
            thread = new Thread(this);
            thread.start();

            profileImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the picture opens the picture manager and finishes the host
                    // activity, so returning means starting the profile screen again.
                    Intent intent = new Intent(mContext, PictureManagerActivity.class);
                    startActivity(intent);
                    getActivity().finish();

                }
            });

            // 80dp is converted to pixels and passed as both width and height strings;
            // R.drawable.profilepic is handed to the task with the fetcher.
            GetProfilePicTask getProfilePicTask = new GetProfilePicTask(mContext, profileImageView, String.valueOf(GraphicUtility.getDips(80, mContext)), String.valueOf(GraphicUtility.getDips(80, mContext)), null, mImageFetcher, R.drawable.profilepic);
            getProfilePicTask.execute();
            SessionManager.getInstance().addAsyncTask(getProfilePicTask);

        } else {
            // With goBack false, a non-save menu item leads to the main screen only once a profile
            // has been saved.
            goBack = false;
            profileImageView.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.profilePicText)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.profilePicManager)).setVisibility(View.GONE);
            editNickname.setVisibility(View.GONE);
            ((FontButton) view.findViewById(R.id.profilePassword)).setVisibility(View.GONE);

            // A code that names no constant selects UN. Defaults to "za" when no country was
            // detected.
            countrySP.setSelection(CountryListEnum.fromCode(AppProperties
                    .getInstance(mContext).getProperty("detectedCountry", "za")).ordinal());
        }

        // if the profile has been set at least once then populate the
        // fields from the saved profile details
        if (profileDetails.isProfileSet()) {
            setGenderSpinner(profileDetails);
            dateOfBirth = profileDetails.getDateOfBirth();
            // The date goes into the hint, not the text; updateProfile reads the hint back as the
            // date to save.
            dateOfBirthText.setHint(dateOfBirth);

            if (profileDetails.getCountry() != null) {
                // if the default country is not set the correct value then
                // choose unknown
                if ("--".equals(profileDetails.getCountry())) {
                    // "--" is stored for an unset country and is shown as the UN entry.
                    countrySP.setSelection(CountryListEnum.valueOf("UN").ordinal());
                } else {
                    countrySP.setSelection(CountryListEnum.valueOf(profileDetails.getCountry().toUpperCase())
                            .ordinal());
                }
            }

            // Re-reads the same session key instead of using raceFields, so both give the same
            // list.
            if (raceFields != null) {
                populateProfileFieldsSpinner(mContext, raceSP, profileDetails.getRace(), SessionManager
                        .getInstance().getSessionValue("raceFields", List.class));
            }
            if (cityFields != null) {
                populateProfileFieldsSpinner(mContext, citySP, profileDetails.getLocation(), SessionManager
                        .getInstance().getSessionValue("cityFields", List.class));
            }

        } else {
            // populate the race field if race options are available,
            // otherwise hide it
            if (raceFields != null && !raceFields.isEmpty() && raceFields.size() > 0) {
                // A profile that was never set gets the options with nothing preselected.
                populateProfileFieldsSpinner(mContext, raceSP, null, raceFields);
            } else {
                raceSP.setVisibility(View.GONE);
            }

            // Until a date is picked the button replaces the text field; updateProfile treats a
            // visible button as a missing date.
            dateOfBirthText.setVisibility(View.GONE);
            dateOfBirthButton.setVisibility(View.VISIBLE);

        }

        dateOfBirthText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the dateOfBirth field, which is set from the saved profile and again when
                // updateProfile reads the hint.
                showDateOfBirthDialog(dateOfBirth);
            }
        });
        dateOfBirthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDateOfBirthDialog(dateOfBirth);
            }
        });

        return view;
    }
    /**
     * A Handler built with no Looper argument binds to the creating thread's Looper, so
     * handleMessage runs on the UI thread that built the fragment.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The dialog is dismissed only while the activity is still alive.
            if (!((Activity) mContext).isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Without an error the nickname and password controls are wired up; otherwise only the
            // error dialog is shown.
            if (result.getError() == null) {
                //nickname
                editNickname.setText(result.getNickname());
                // Baseline that updateProfile compares the edited nickname against.
                originalNickname = result.getNickname();

                editNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            String nicknameTxt = v.getText().toString();
                            // Compared with the server nickname from result; identical or blank
                            // text starts no task, e.g. leaving "anna" as "anna" sends nothing.
                            if (!nicknameTxt.equals(result.getNickname()) && !StringUtility.isEmptyOrWhitespace(nicknameTxt)) {
                                updateNicknameTask = new UpdateNicknameTask(
                                        mContext, nicknameTxt, wrapper);
                                updateNicknameTask.execute();
                                SessionManager.getInstance().addAsyncTask(updateNicknameTask);
                            }

                            // The keyboard is hidden after every send action, whether or not a
                            // task started.
                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Returning false lets the default editor action handling continue.
                            imm.hideSoftInputFromWindow(editNickname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        return false;
                    }
                });

                //password
                Button passwordButton = (Button) view.findViewById(R.id.profilePassword);
                // The password button only gets a listener when registration info loaded without
                // an error.
                passwordButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPasswordDialog();
                    }
                });
            } else {
                DialogUtility.showErrorDialog(result.getError(), mContext);
            }
        }

    };
    @Override
    protected void runActivity() {
        // Runs on the thread started in onCreateView; result is assigned before the message is
        // posted so the handler sees it.
        result = apiCallService.registrationGetRegistrationInfo();
        // Thread.interrupted also clears the flag; an interrupted thread posts nothing, so the
        // handler never runs for it.
        if (!Thread.interrupted()) {
            uiHandler.sendEmptyMessage(0);
        }
    }
    private void showPasswordDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
        changePasswordDialog.show(fm, "fragment_change_password");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // add a menu item for that option

        MenuItem populateItem = menu.add(0, POPULATE_ID, 0, "SAVE");
        // show the button in the action bar if there is room
        MenuItemCompat.setShowAsAction(populateItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle click event for this specific menu item
        if (item.getItemId() == POPULATE_ID) {
            updateProfile();
        } else {
            // Any item other than SAVE, for example the home button, is handled as back
            // navigation.
            if (goBack) {
                ((Activity) mContext).finish();
            } else {
                // check if the profile has been set and let the user move
                // to the main screen
                if (appState.getSavedProfileDetails().isProfileSet()) {

                    Intent intent = new Intent(mContext, MainFragmentActivity.class);
                    // Clears activities above an existing main activity instead of stacking a new
                    // one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    DialogUtility.showErrorDialog("errorSaveProfile", mContext);

                }
            }
        }
        // Every item is reported handled, including ones not matched above.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void api11DatePicker() {
        // code for honeycomb and newer only



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setCalendarViewShown exists only from API 11, hence the runtime check; hiding the
            // calendar leaves just the spinner pickers.
            dobDatePicker.setCalendarViewShown(false);
        }



    }

    private void showDateOfBirthDialog(String dateOfBirth) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh view is inflated on each call and dobDatePicker is replaced, so
        // formatDateOfBirth reads the picker of the latest dialog.
        View view = inflater.inflate(R.layout.dialog_date_of_birth, null);
        dobDatePicker = (DatePicker) view.findViewById(R.id.profileDOBDP);

        api11DatePicker();

        // Must come after dobDatePicker is assigned, because it initialises that picker.
        setCurrentDateOnView(dateOfBirth);


        // Start of dialog
        if (!((Activity) mContext).isFinishing()) {

            AlertDialog.Builder dateOfBirthDialog = new AlertDialog.Builder(mContext);

            dateOfBirthDialog.setTitle(R.string.dobDialogTitle);
            dateOfBirthDialog.setView(view);

            dateOfBirthDialog.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Stores the formatted date in the hint and swaps the button for the text
                    // field, the state updateProfile needs to save a date.
                    dateOfBirthText.setVisibility(View.VISIBLE);
                    dateOfBirthText.setHint(formatDateOfBirth());
                    dateOfBirthButton.setVisibility(View.GONE);
                    dialogShowing = false;
                }
            });
            dateOfBirthDialog.setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    dialogShowing = false;
                }
            });

            // shows the dialog if no other dialog is being shown
            if (!dialogShowing) {
                dateOfBirthDialog.show();
                dialogShowing = true;

            }
        }
        // End of dialog
    }

    private String formatDateOfBirth() {

        int day = dobDatePicker.getDayOfMonth();
        // DatePicker months are 0-based like Calendar's, so the value goes straight into cal.set;
        // e.g. 1990, 0, 5 formats as "1990-01-05".
        int month = dobDatePicker.getMonth();
        int year = dobDatePicker.getYear();

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        CharSequence date = android.text.format.DateFormat.format("yyyy-MM-dd", cal);
        return date.toString();
    }

    private void setGenderStrings() {
        // check and set male or female
        int position = genderSP.getSelectedItemPosition();
        // Position 0 gives "male", every other position "female".
        gender = "female";
        if (position == 0) {
            gender = "male";

        }
        position = seekingGenderSP.getSelectedItemPosition();
        // Position 1 gives "male", 2 gives "any", anything else "female"; e.g. position 2 sends
        // "any".
        seekingGender = "female";
        if (position == 1) {
            seekingGender = "male";
        } else if (position == 2) {
            seekingGender = "any";
        }

    }

    private void setGenderSpinner(ProfileDetails profileDetails) {
        // Reverse of setGenderStrings: "male" selects 0, anything else 1.
        int position = 1;
        if ("male".equals(profileDetails.getGender())) {
            position = 0;
        }
        genderSP.setSelection(position);

        // If the seeking gender matches none of the three strings, position keeps the value chosen
        // for gender.
        if ("female".equals(profileDetails.getSeekingGender())) {
            position = 0;
        }
        if ("male".equals(profileDetails.getSeekingGender())) {
            position = 1;
        }
        if ("any".equals(profileDetails.getSeekingGender())) {
            position = 2;
        }
        seekingGenderSP.setSelection(position);

    }

    /**
     * Shows each field's label in order, so spinner position i matches fieldList index i;
     * updateProfile relies on this to map the selection back to a value.
     */
    public static void populateProfileFieldsSpinner(Context context, Spinner spinner, String selected, List<ProfileField> fieldList) {

        List<String> stringList = new ArrayList<String>();
        String selectedLabel = "";

        if (fieldList != null && !fieldList.isEmpty()) {

            for (int i = 0; i < fieldList.size(); i++) {
                stringList.add(fieldList.get(i).getLabel());
            }
        }

        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, stringList));
        if (!StringUtility.isEmptyOrWhitespace(selected)) {
            // If nothing matches, index stays 0 and the first entry is selected.
            int index = 0;
            for (int i = 0; i < spinner.getCount(); i++) {
                // Matches selected against either value or label. For fields (a, "A") and (b, "B")
                // with selected "b", i=1 sets selectedLabel "B" and index 1; with duplicate labels
                // the last matching position wins.
                if (selected.equals(fieldList.get(i).getValue()) || selected.equals(fieldList.get(i).getLabel())) {
                    selectedLabel = fieldList.get(i).getLabel();
                }
                if (spinner.getItemAtPosition(i).equals(selectedLabel)) {
                    index = i;
                }
            }
            // true asks the spinner to animate the change.
            spinner.setSelection(index, true);
        }

    }

    public void setCurrentDateOnView(String dateOfBirth) {

        if (StringUtility.isEmptyOrWhitespace(dateOfBirth)) {
            // A blank date starts the picker at 1988-01-01.
            dateOfBirth = "1988-01-01";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {

            c.setTime(simpleDateFormat.parse(dateOfBirth));
            int year = c.get(Calendar.YEAR);
            // The +1 here and -1 below cancel out, so init gets Calendar's 0-based month;
            // "1990-03-15" becomes init(1990, 2, 15).
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            dobDatePicker.init(year, month - 1, day, null);

        } catch (ParseException e) {

            // On a parse failure the picker keeps its layout's default date.
            e.printStackTrace();
        }
    }

    private void updateProfile() {
        // Only a location update clears this flag; a nickname update alone still allows the
        // no-change toast.
        boolean showNoProfileChangeToast = true;
        // A nickname task starts only for non-blank text that differs from originalNickname.
        if (editNickname != null && editNickname.getText() != null && !StringUtility.isEmptyOrWhitespace(editNickname.getText().toString()) && !editNickname.getText().toString().equals(originalNickname)) {
            updateNicknameTask = new UpdateNicknameTask(
                    mContext, editNickname.getText().toString(), wrapper);
            updateNicknameTask.execute();
            SessionManager.getInstance().addAsyncTask(updateNicknameTask);
        }
        if (shouldUpdateLocation()) {
            showNoProfileChangeToast = false;
            String location = "";

            // With no city selected the location is sent as an empty string.
            if (citySP.getSelectedItem() != null){
                location = citySP.getSelectedItem().toString();
            }

            // Both values are lower-cased, the same form shouldUpdateLocation compares against.
            UpdateLocationTask updateLocationTask = new UpdateLocationTask(mContext, countrySP.getSelectedItem().toString().toLowerCase(), location.toLowerCase());
            updateLocationTask.execute();
            SessionManager.getInstance().addAsyncTask(updateLocationTask);


        }

        // Must run before canSaveProfile, which reads gender and seekingGender.
        setGenderStrings();
        // Re-read from the session at save time rather than the field captured in onCreateView.
        List<ProfileField> raceFields = SessionManager.getInstance().getSessionValue("raceFields", List.class);

        if ((raceSP != null) && (raceSP.getVisibility() == View.VISIBLE) && ((raceFields != null) && (raceFields.size() > 0))) {
            // The spinner position indexes the list directly, which relies on
            // populateProfileFieldsSpinner listing labels in list order.
            race = raceFields.get(raceSP.getSelectedItemPosition()).getValue();
        }

        // A visible button means no date has been picked, so the save stops with an empty-date
        // error.
        if (dateOfBirthButton.getVisibility() != View.VISIBLE) {

            // The hint holds either the saved date or the one just confirmed in the dialog.
            dateOfBirth = dateOfBirthText.getHint().toString();

            if (dateOfBirth != null && !StringUtility.isEmptyOrWhitespace(dateOfBirth)) {

                if (canSaveProfile(gender, seekingGender, dateOfBirth, race) ) {

                        UpdateProfileTask updateProfileTask = new UpdateProfileTask(mContext, gender, seekingGender, dateOfBirth, race, profileType);

                    updateProfileTask.execute();
                    SessionManager.getInstance().addAsyncTask(updateProfileTask);

                } else {
                    if (showNoProfileChangeToast){
                        Toast.makeText(mContext, R.string.noProfileChange, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                DialogUtility.showErrorDialog("E_EMPTY_DOB", mContext);
            }
        } else {
            DialogUtility.showErrorDialog("E_EMPTY_DOB", mContext);
        }

    }

    private boolean shouldUpdateLocation() {
        // True when a city was added or removed, or when the lower-cased city or country text
        // differs from the original; e.g. city "Paris" against saved "paris" does not count as a
        // change.
        return (originalProfileDetails.getLocation() != null && citySP == null)
                || (originalProfileDetails.getLocation() == null && citySP != null && citySP.getSelectedItem() != null)
                || (citySP != null && citySP.getSelectedItem() != null && !citySP.getSelectedItem().toString().toLowerCase().equals(originalProfileDetails.getLocation()))
                || (countrySP != null && countrySP.getSelectedItem() != null && countrySP.getSelectedItem() != null && !countrySP.getSelectedItem().toString().toLowerCase().equals(originalProfileDetails.getCountry()));
    }

    /**
     * Each change in gender, seeking gender or date sets true, and any profileType other than "2"
     * always does. Race is checked last and can override. Example: profileType "2", nothing else
     * changed, race null, original race blank and a race list in the session gives false, so the
     * caller shows the no-change toast.
     */
    private boolean canSaveProfile(String gender, String seekingGender, String dateOfBirth, String race) {
        boolean canSave = false;

            if (!gender.equals(originalProfileDetails.getGender())){
                canSave = true;
            }
            if (!seekingGender.equals(originalProfileDetails.getSeekingGender())){
                canSave = true;
            }

            if (!profileType.equals("2") || !dateOfBirth.equals(originalProfileDetails.getDateOfBirth())) {
                canSave = true;
            }
            if (race == null && (originalProfileDetails.getRace() == null || StringUtility.isEmptyOrWhitespace(originalProfileDetails.getRace())) &&
                    (SessionManager.getInstance().getSessionValue("raceFields", List.class)) != null){
                canSave = false;
            }

            if (race != null && (originalProfileDetails.getRace() == null || StringUtility.isEmptyOrWhitespace(originalProfileDetails.getRace()))){
                canSave = true;
            }
            if (race!= null && originalProfileDetails.getRace() != null){
                if (!race.equals(originalProfileDetails.getRace())){
                    canSave = true;
                }
            }

        return canSave;
    }


    /**
     * UPDATE LOCATION
     * --------------------
     */
    private class UpdateLocationTask extends AsyncTaskBase<ProfileUpdateLocationResponse> {
        /**
         * location is kept so that callPostExecute can store the exact value that was sent.
         */
        private String country, location;
        public UpdateLocationTask(Context context, String country, String location) {
            super(context);
            this.country = country;
            this.location = location;
        }

        @Override
        protected ProfileUpdateLocationResponse callApiMethod() {
            // The base class calls this for the request; it sends the lower-cased country and
            // location.
            return apiCallService.profileUpdateLocation(country, location);
        }

        @Override
        protected void onPreExecute() {

            // Reuses the shared progressDialog field, replacing any earlier dialog it pointed to.
            progressDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.saving), false, true);

            super.onPreExecute();
        }

        @Override
        protected void callPostExecute(final ProfileUpdateLocationResponse result) {

            if (!((Activity) mContext).isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // An error response leaves the stored details and the spinner unchanged.
            if (result.getError() == null) {

                // The country comes from the server response; if this moves the spinner, the
                // country listener reloads the race and city fields.
                countrySP.setSelection(CountryListEnum.valueOf(result.getCountry().toUpperCase()).ordinal());

                appState.setProfileDetailField("country", result.getCountry());
                appState.setProfileDetailField("location", location);

                // Refreshing the baseline stops the next save from sending the same location
                // again.
                originalProfileDetails = appState.getSavedProfileDetails();

                Toast.makeText(mContext, R.string.countryUpdateSuccess, Toast.LENGTH_SHORT).show();

            }

        }

    }




    @Override
    protected void cancelTasks() {
        // Cancels every task in the session manager, not only the ones this fragment started.
        SessionManager.getInstance().cancelAllTasks();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher resume work that onPause stopped early.
        mImageFetcher.setExitTasksEarly(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpausing first keeps paused workers from waiting while they are told to exit early; the
        // cache is then flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Closed only when the fragment is destroyed, matching the setup done in onCreate.
        mImageFetcher.closeCache();
    }

    private void setupImageCache() {
        // The 80dp thumbnail size in pixels, the same size GetProfilePicTask is asked for.
        int mImageThumbSize = GraphicUtility.getDips(80, mContext);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        // Gives the memory cache about 15% of the app's available memory.
        cacheParams.setMemCacheSizePercent(0.15f);

        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        // Shown while a picture is still loading.
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

    }


}
