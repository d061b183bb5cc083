package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

/**
 * Closes a conversation, then on success opens MainFragmentActivity with showTab passed through
 * unchanged.
 */
public class SimpleCloseConversationTask extends AsyncTaskBase<BaseApiResponse> {

	private String conversationId;
	private Context mContext;
	private int showTab;

    /**
     * A simple task that closes a conversation and then opens
     * the main screen on the given tab.
     *
     * @param context
     * @param conversationId
     * @param showTab
     */
    public SimpleCloseConversationTask(Context context, String conversationId, int showTab) {
        super(context);
        // mContext is the same context handed to the base class.
        mContext = context;
        this.conversationId = conversationId;
        this.showTab = showTab;
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // The success toast and the navigation run only when the server reports no error.
        if (result.getError() == null) {
            Toast.makeText(mContext, R.string.closeConversationSuccess, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(mContext, MainFragmentActivity.class);
			intent.putExtra("showTab", showTab);
			mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.closeConversationError) + ": " + appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.conversationClose(conversationId);
    }
}
