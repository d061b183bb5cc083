/*
 * Posts a shoutout with text and an attachment id, then closes any showing progress dialog. On
 * error it shows the error string in a dialog. With no error it toasts success and opens
 * MainFragmentActivity with the int extra showTab set to 1.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

import rnd.utilitylibrary.DialogUtility;

public class SendShoutoutTask extends AsyncTaskBase<BaseApiResponse> {

    private String text, attachmentId;

    public SendShoutoutTask(Context context, String text, String attachmentId) {

        super(context);
        this.text = text;
        this.attachmentId = attachmentId;
    }


    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // context must be an Activity or this cast throws; the dialog is left alone once the
        // activity is finishing.
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Any non-null error string, including an empty one, takes the dialog path and skips the
        // navigation.
        if (result.getError() != null) {
            DialogUtility.showErrorDialog(result.getError(), context);
        } else {

            Toast.makeText(context,
                    R.string.toast_shoutout_sent, Toast.LENGTH_SHORT)
                    .show();
            Intent intent = new Intent(context,
                    MainFragmentActivity.class);
            intent.putExtra("showTab", 1);
            context.startActivity(intent);
        }

    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return this.apiCallService.sendShoutout(text, attachmentId);
    }

}
