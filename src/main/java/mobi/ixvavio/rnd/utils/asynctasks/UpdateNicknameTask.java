/*
 * Submits a new nickname and turns the server's verdict into dialogs. callPostExecute looks at
 * field errors first. A duplicate nickname opens a chooser built from the server's suggestions,
 * and the other listed field-and-code pairs open an alert whose text appState looks up under the
 * key field_code. The chooser's OK button starts another UpdateNicknameTask with the chosen name,
 * so each further duplicate reply opens the chooser again.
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
import mobi.ixvavio.rnd.domain.api.response.RegistrationUpdateUpdateNicknameResponse;
import mobi.ixvavio.rnd.utils.UpdateNicknameTaskData;

public class UpdateNicknameTask extends AsyncTaskBase<RegistrationUpdateUpdateNicknameResponse> {
    /**
     * Holds the submitted nickname, the context, the progress dialog and the name picked in the
     * chooser; the anonymous listeners in showNicknameDialog write newNickname here.
     */
    private UpdateNicknameTaskData data = new UpdateNicknameTaskData();
    /**
     * Must contain a view with id editNick; the chooser's OK handler writes the chosen nickname
     * into it.
     */
    private View wrapperView;

    public UpdateNicknameTask(Context context, String nickname, View view) {
        super(context);
        this.data.nickname = nickname;
        this.data.context = context;
        this.wrapperView = view;
    }

    /**
     * Builds and shows the chooser for a duplicate nickname: an edit field hinted with the
     * rejected name and a spinner over result.getNicknameSuggestions(). Nothing is sent until the
     * positive button is pressed.
     */
    private void showNicknameDialog(final RegistrationUpdateUpdateNicknameResponse result) {
    	View view = ((LayoutInflater)data.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_nickname_suggestions, null);
    	final Spinner nicknameSuggestionsSP = ((Spinner)view.findViewById(R.id.nicknameSuggestions));
    	final EditText nicknameET = (EditText) view.findViewById(R.id.idNickname);
    	nicknameET.setHint(data.nickname);
    	nicknameSuggestionsSP.setAdapter(new ArrayAdapter<String>(data.context, android.R.layout.simple_spinner_dropdown_item, result.getNicknameSuggestions()));
 
    	// prepare the alert box
    	AlertDialog.Builder nicknameDialog = new AlertDialog.Builder(data.context);
    	nicknameDialog.setTitle(R.string.new_feature_title);
    	nicknameDialog.setView(view);

        // Typed text is taken only when the keyboard's Send action fires; text entered without it
        // leaves newNickname as the spinner last set it.
        nicknameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					data.newNickname = nicknameET.getText().toString();	
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nicknameET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

    	nicknameSuggestionsSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    				// Reads the suggestion at the spinner's current position and also puts it in
    				// the edit field's hint, so the field shows which name will be sent.
    				data.newNickname = result.getNicknameSuggestions().get(nicknameSuggestionsSP.getSelectedItemPosition()).toString();
    				nicknameET.setHint(data.newNickname);
    			}

    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
		nicknameDialog.setPositiveButton(R.string.errorOkButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// A new task carries newNickname and the same wrapper view, so its own result can
				// reopen this chooser or show an alert.
				UpdateNicknameTask updateNicknameTask = new UpdateNicknameTask(data.context, data.newNickname, wrapperView);
				updateNicknameTask.execute();
    			SessionManager.getInstance().addAsyncTask(updateNicknameTask);
    			EditText profileNicknameET = (EditText)wrapperView.findViewById(R.id.editNick);
    			// The profile screen's field is updated at once, before the server has accepted
    			// the name.
    			profileNicknameET.setText(data.newNickname);
			}
    	});

    	nicknameDialog.setNegativeButton(R.string.passwordCancelBtn, new DialogInterface.OnClickListener() {
    		@Override
         	public void onClick(DialogInterface dialog, int whichButton) {
         		dialog.cancel();
         	}
        });
 
    	// The chooser is shown only while the Activity is not finishing, as with the other dialogs
    	// in this task.
    	if (!activity.isFinishing()) {
    		nicknameDialog.show();
    	}
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!(((Activity)context).isFinishing())) {
			data.progressDialog = ProgressDialog.show(data.context, "", data.context.getResources().getString(R.string.saving), true, true);
		}
    }

    @Override
    protected RegistrationUpdateUpdateNicknameResponse callApiMethod() {
        return apiCallService.registrationUpdateUpdateNickname(data.nickname);
    }
    
    @Override
    protected void callPostExecute(RegistrationUpdateUpdateNicknameResponse result) {    
    	// The progress dialog was never created if the Activity was finishing in onPreExecute,
    	// hence the null check before dismissing.
    	if (!(((Activity) context).isFinishing()) && data.progressDialog != null && data.progressDialog.isShowing()) {
			data.progressDialog.dismiss();
		}

        // Field errors take priority: when they are present, result.getError() is not consulted
        // even if set. A field name or code not listed below shows nothing.
        if (result.getFieldErrors() != null) {
            if("nickname".equals(result.getFieldErrors().getFieldName())) {
                // Example: fieldName "nickname" with error "duplicate" opens the chooser instead
                // of an alert; every other nickname code listed here goes to showAlertDialog.
                if ("duplicate".equals(result.getFieldErrors().getError())) {
                    showNicknameDialog(result);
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
            // Each listed username and email code is shown through showAlertDialog, keyed as
            // field_code, e.g. "username_format".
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
        } else if (result.getError() != null && !(((Activity)context).isFinishing())) {
        		// This is reached only with no field errors, a general error code and an Activity
        		// that is not finishing. A response with neither kind of error is the success path
        		// and shows nothing beyond dismissing the progress dialog.
        		AlertDialog alertDialog = new AlertDialog.Builder(data.context).create();
				alertDialog.setTitle(R.string.errorTitle);
				String message = appState.getErrorMessage(result.getError());
				alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
				});
				alertDialog.show();
    	}
    }
    
    /**
     * Alert for a field error. The lookup key joins the field name and the code with an
     * underscore, so fieldName "email" and error "missing" give "email_missing". The Activity's
     * finishing state is checked again just before show.
     */
    private void showAlertDialog(RegistrationUpdateUpdateNicknameResponse result){
    	if (!(((Activity) context).isFinishing())) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(R.string.errorTitle);
			String mess_key = result.getFieldErrors().getFieldName() + "_" + result.getFieldErrors().getError();
			String message = appState.getErrorMessage(mess_key);
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.feedMenuOk), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!(((Activity)context).isFinishing())) {		
				alertDialog.show();   
			}
    	}	    
    }
}
