/*
 * Dialog fragment for changing the account password. It checks that both the old and the new
 * password fields hold text, then starts an UpdatePasswordTask and registers it with the
 * SessionManager. After each OK press the keyboard is hidden and both fields are cleared, whether
 * the task was started or not. Cancel simply dismisses the dialog.
 */
package mobi.ixvavio.rnd.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.asynctasks.UpdatePasswordTask;

import rnd.utilitylibrary.StringUtility;

public class ChangePasswordDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_password, container);
        getDialog().setTitle(R.string.profilePasswordHint);

        final EditText oldPasswordET = (EditText) view.findViewById(R.id.idPasswordOld);
        final EditText newPasswordET = (EditText) view.findViewById(R.id.idPasswordNew);
        final Button passwordOkButton = (Button) view.findViewById(R.id.passwordOkBtn);
        final Button passwordCancelButton = (Button) view.findViewById(R.id.passwordCancelBtn);

        passwordOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A field holding only spaces counts as empty, so "   " shows the toast and no
                // task starts.
                if(StringUtility.isEmptyOrWhitespace(oldPasswordET.getText().toString()) || StringUtility.isEmptyOrWhitespace(newPasswordET.getText().toString()))
                    Toast.makeText(getActivity(), R.string.emptyField, Toast.LENGTH_SHORT).show();
                else {

                    UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask( getActivity(), oldPasswordET.getText().toString(), newPasswordET.getText().toString() );
                    updatePasswordTask.execute();
                    // The task is registered only after it has been started, so it is listed with
                    // the session's other running tasks.
                    SessionManager.getInstance().addAsyncTask(updatePasswordTask);
                }
                // This runs after both branches, so the keyboard is hidden and the fields are
                // cleared even when validation fails. The dialog itself stays open after OK.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( oldPasswordET.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS  );

                oldPasswordET.setText("");
                newPasswordET.setText("");
            }
        });

        passwordCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog.this.dismiss();
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       Dialog dialog = super.onCreateDialog(savedInstanceState);
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//this is how to remove the title from a dialog
       return dialog;
    }
}
