package mobi.ixvavio.rnd.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.ixvavio.rnd.android.R;

/**
 * Tells how sending the subscription SMS went. OK, or backing out, finishes the host activity.
 */
public class SubscriptionSmsSentDialog extends DialogFragment {

	public static DialogFragment newInstance(String message) {
		SubscriptionSmsSentDialog dialog = new SubscriptionSmsSentDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.optInDialogTitle)
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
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
