package mobi.ixvavio.rnd.utils.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.ixvavio.rnd.android.R;

/**
 * Tells how sending the subscription SMS went. OK, or backing out, finishes the host activity.
 */
public class SubscriptionSmsSentDialog extends FinishingAlertDialog {

	public static DialogFragment newInstance(String message) {
		SubscriptionSmsSentDialog dialog = new SubscriptionSmsSentDialog();
		Bundle args = new Bundle();
		args.putInt("title", R.string.optInDialogTitle);
		args.putString("text", message);
		dialog.setArguments(args);
		return dialog;
	}
}
