/*
 * Sends a text to a buddy through the offline-message API call and reports the result. The base
 * class calls callApiMethod, and callPostExecute then branches on the response's error code.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class SimpleSendOfflineMessageTask extends AsyncTaskBase<BaseApiResponse> {
    private String text;
    private String buddyId;
    private Context context;

    public SimpleSendOfflineMessageTask(Context context, String text, String buddyId) {
        super(context);
        this.text = text;
        this.buddyId = buddyId;
        this.context = context;
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.sendOfflineMessage(text, buddyId);
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // A null error code counts as success, whatever else the response holds; the toast comes
        // before appState's send-task data is cleared.
        if(result.getError() == null) {
            Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT).show();
            appState.clearSendTaskData();
        } else {
            if (result.getError().equals("E_NOT_SUBSCRIBED")) {
                // A retry copy with the same text and buddy id, handed to the handler for the
                // E_NOT_SUBSCRIBED code.
                SimpleSendOfflineMessageTask sendTask = new SimpleSendOfflineMessageTask(context, text, buddyId);
                callUnsubscribedTriggers(sendTask);
            } else {
                Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
