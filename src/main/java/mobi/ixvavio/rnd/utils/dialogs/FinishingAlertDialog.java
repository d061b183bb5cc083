package mobi.ixvavio.rnd.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.ixvavio.rnd.android.R;

/**
 * An alert with a title, a message (a string resource, or the text given as "text") and OK. OK and
 * cancel both finish its activity, which exists only to show it.
 */
public class FinishingAlertDialog extends DialogFragment {

	public static DialogFragment newInstance(int titleRes, int messageRes) {
		FinishingAlertDialog dialog = new FinishingAlertDialog();
		Bundle args = new Bundle();
		args.putInt("title", titleRes);
		args.putInt("message", messageRes);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().containsKey("text") ? getArguments().getString("text")
						: getString(getArguments().getInt("message")))
				.setPositiveButton(R.string.errorOkButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
	}
}
