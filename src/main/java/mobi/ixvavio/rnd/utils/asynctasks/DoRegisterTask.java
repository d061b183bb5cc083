/*
 * Runs a registration API call as an AsyncTaskBase subclass and turns its RegisterResponse into
 * UI. onPreExecute shows a progress dialog, and callApiMethod sends the username, nickname,
 * password and email through the inherited apiCallService. setErrorException wraps an
 * ApplicationRuntimeException in a fresh response. callPostExecute dismisses the progress dialog
 * and then picks one outcome: a duplicate nickname opens a suggestion dialog, other listed field
 * errors and general errors show a looked-up alert, an exception shows an error dialog, and
 * success starts a DoLoginTask. callPostExecute casts the context to Activity unconditionally, so
 * it must be one.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.RegisterResponse;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import rnd.utilitylibrary.DialogUtility;

public class DoRegisterTask extends AsyncTaskBase<RegisterResponse> {

	private Context context;
	private ProgressDialog progressDialog;
	private String newNickname;
	private String username;
	private String password;
	private String nickname;
	private String email;
	private String country;
	/**
	 * The registration form's nickname field; the OK button of the suggestion dialog overwrites
	 * its text.
	 */
	private EditText regNicknameET;

	public DoRegisterTask(Context context, String username, String password, String nickname, String email, String country, EditText regNicknameET) {
		super(context);
		this.context = context;
		this.username = username;
		this.password = password;
		this.nickname = nickname;
		this.country = country;
		this.email = email;
		this.regNicknameET = regNicknameET;
	}

	/**
	 * Offers an editable nickname box, hinted with the rejected nickname, and a spinner of the
	 * server's suggestions; picking a suggestion fills the box, and OK copies the box into
	 * regNicknameET. The listeners and the dialog are only set up while the activity is not
	 * finishing.
	 */
	private void nicknameSuggestionDialog(final RegisterResponse result) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View view = li.inflate(R.layout.dialog_nickname_suggestions, null);
		final Spinner nicknameSuggestionsSP = (Spinner) view.findViewById(R.id.nicknameSuggestions);
		final EditText nicknameET = (EditText) view.findViewById(R.id.idNickname);
		nicknameET.setHint(nickname);

		// The spinner entries are the response's suggestion list in its own order, so a spinner
		// position indexes that same list in onItemSelected.
		nicknameSuggestionsSP.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, result.getNicknameSuggestions()));

		Activity activity = (Activity) context;
		if (!activity.isFinishing()) {
			AlertDialog.Builder nicknameDialog = new AlertDialog.Builder(context);
			nicknameDialog.setTitle(R.string.nicknameSuggestionsTitle);
			nicknameDialog.setView(view);

			nicknameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					// Only the send action stores the typed text and hides the keyboard; returning
					// false leaves the event unconsumed, so default editor handling still runs.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						newNickname = nicknameET.getText().toString();
						// Hide the virtual keyboard
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(nicknameET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return false;
				}

			});

			nicknameSuggestionsSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
					// Replaces whatever was typed with the suggestion at the spinner's current
					// position.
					nicknameET.setText(result.getNicknameSuggestions().get(nicknameSuggestionsSP.getSelectedItemPosition()).toString());
				}

				@Override
				public void onNothingSelected(AdapterView< ? > parent) {
				}
			});

			nicknameDialog.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Copies the chosen or typed nickname into the form; registration is not
					// retried from here.
					regNicknameET.setText(nicknameET.getText());
				}
			});
			nicknameDialog.setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			nicknameDialog.show();
		}
	}

	/**
	 * Builds the message key from the field name and the error code joined by an underscore, e.g.
	 * field nickname with error too_short gives nickname_too_short; the OK button only closes the
	 * alert.
	 */
	private void showAlertDialog(RegisterResponse result) {
		if (!((Activity) context).isFinishing()) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();

			alertDialog.setTitle(R.string.errorTitle);
			String mess_key = result.getFieldErrors().getFieldName() + "_" + result.getFieldErrors().getError();
			String message = appState.getErrorMessage(mess_key);

			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.feedMenuOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			Activity activity = (Activity) context;
			if (!activity.isFinishing()) {
				alertDialog.show();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Indeterminate and cancelable, so the user can close it with back; the reference is kept
		// so callPostExecute can dismiss it.
		progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true, true);
	}

	@Override
	protected RegisterResponse callApiMethod() {
		// The country is not part of this request; it is only passed on to the login that follows
		// a success.
		return apiCallService.register(username, nickname, password, email);
	}

	@Override
	protected RegisterResponse setErrorException(ApplicationRuntimeException e) {
		RegisterResponse response = new RegisterResponse();
		response.setException(e);
		return response;
	}

	@Override
	protected void callPostExecute(RegisterResponse result) {

		// Dismisses only while the activity is alive and the dialog is still showing, so a dialog
		// the user already cancelled is skipped.
		if (!((Activity) context).isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		// Checked in order field errors, error string, exception; only when all three are null is
		// the registration treated as a success.
		if (result.getFieldErrors() != null) {

			// Only a duplicate nickname gets the suggestion dialog; the other listed nickname
			// codes use the alert, and a code not listed here shows nothing.
			if ("nickname".equals(result.getFieldErrors().getFieldName())) {

				if ("duplicate".equals(result.getFieldErrors().getError())) {
					nicknameSuggestionDialog(result);
				}

				if ("too_many_numbers".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("too_many_spaces".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("too_short".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("containing_illegal_chars".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("blocked".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}
			}

			// Every listed username and email code uses the alert; a field name other than
			// nickname, username or email produces no dialog.
			if ("username".equals(result.getFieldErrors().getFieldName())) {

				if ("duplicate".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("blank".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("too_short".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("format".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("country_match".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("INVALID_NUMBER".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}
			}

			if ("email".equals(result.getFieldErrors().getFieldName())) {

				if ("duplicate".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("missing".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}

				if ("format".equals(result.getFieldErrors().getError())) {
					showAlertDialog(result);
				}
			}
		} else if (result.getError() != null) {
			if (!((Activity) context).isFinishing()) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();

				alertDialog.setTitle(R.string.errorTitle);
				// Here the error string itself is the lookup key, with no field prefix.
				String message = appState.getErrorMessage(result.getError());

				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.feedMenuOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				Activity activity = (Activity) context;
				if (!activity.isFinishing()) {
					alertDialog.show();
				}
			}
		} else if (result.getException() != null) {
			DialogUtility.showErrorDialog(result.getException().getMessage(), context);
		} else {

			// If register success do login
			appState.clearAllProfileDetails();
			DoLoginTask doLoginTask = new DoLoginTask(context, null, username, password, country, null);
			doLoginTask.execute();
			SessionManager.getInstance().addAsyncTask(doLoginTask);
		}
	}
}
