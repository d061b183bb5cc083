/*
 * Puts the SMS text and reply number into fragment arguments, then builds the alert from them;
 * each button and the cancel path call back into the host, which must be a
 * SubscriptionDialogActivity or the cast fails.
 */
package mobi.ixvavio.rnd.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.subscription.SubscriptionDialogActivity;

/**
 * Shows a subscription SMS that asks for a reply. OK replies "yes" to the sender's number;
 * cancel, or backing out, declines. Either way SubscriptionDialogActivity finishes.
 */
public class SubscriptionOptInDialog extends DialogFragment {

	/**
	 * Arguments are used because the framework recreates a fragment through its empty constructor
	 * and restores only its arguments.
	 */
	public static DialogFragment newInstance(String message, String replyNumber) {
		SubscriptionOptInDialog dialog = new SubscriptionOptInDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("replyNumber", replyNumber);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the click listener below can capture it.
		final String replyNumber = getArguments().getString("replyNumber");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.optInDialogTitle)
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((SubscriptionDialogActivity) getActivity()).sendYesReplySms(replyNumber);
					}
				})
				.setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
					// A button click dismisses rather than cancels, so this and onCancel never
					// both run for one tap.
					public void onClick(DialogInterface dialog, int id) {
						((SubscriptionDialogActivity) getActivity()).sendNoReplySms();
					}
				})
				.create();
	}

	/**
	 * Back or an outside touch arrives here instead of through the negative button, so it needs
	 * its own decline.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((SubscriptionDialogActivity) getActivity()).sendNoReplySms();
	}
}
