/*
 * Starts a buddy conversation from a screen that holds a compose panel and a feed list, and reacts
 * to the reply. onPreExecute hides the panel and announces the send at once, before any network
 * work. callPostExecute then reloads the feed, or falls back to an offline message for the same
 * text and buddy, or hands a retry task to the unsubscribed handling, or toasts the error. Each
 * follow-up task reuses the same views, and the feed and offline tasks are registered with
 * SessionManager.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class StartBuddyConversationTask extends AsyncTaskBase<BaseApiResponse> {
    private Context mContext;
    private String text;
    private String buddyId;
    private FrameLayout inflatedView;
    private int tab;
    private LinearLayout wrapper;
    private PullToRefreshScrollView refreshScrollView;
    

    public StartBuddyConversationTask(Context context, FrameLayout inflatedView, LinearLayout wrapper, PullToRefreshScrollView refreshSrollView, ScrollView scrollView, String text, String buddyId, int tab) {
        super(context);
        this.mContext = context;
        this.text = text;
        this.buddyId = buddyId;
        this.inflatedView = inflatedView;
        this.tab = tab;
        this.wrapper = wrapper;
        this.refreshScrollView = refreshSrollView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The panel is hidden and the toast shown before the request is made, so a later failure
        // is reported only by the error branches of callPostExecute.
        inflatedView.setVisibility(View.GONE);       
    	Toast.makeText(mContext, R.string.toast_shoutout_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return apiCallService.sendStartBuddyConversation(text, buddyId, null);
    }
    
    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // Both isSuccess() and a null error are required; a response that fails either test and
        // carries no code matches neither named code below and reaches the final toast.
        if (result.isSuccess() && result.getError() == null) {
            GetFeedTask getFeedTask = new GetFeedTask(mContext, "2", wrapper, refreshScrollView);
			getFeedTask.execute();
			SessionManager.getInstance().addAsyncTask(getFeedTask);
        } else if ("E_PARTNER_OFFLINE".equals(result.getError())) {
			SendOfflineMessageTask sendOfflineMessageTask = new SendOfflineMessageTask(mContext, inflatedView, wrapper, text, buddyId, tab, refreshScrollView);
			sendOfflineMessageTask.execute();
			SessionManager.getInstance().addAsyncTask(sendOfflineMessageTask);
		} else {
			if ("E_NOT_SUBSCRIBED".equals(result.getError())) {
				StartBuddyConversationTask sendTask = new StartBuddyConversationTask(mContext, inflatedView, wrapper, refreshScrollView, null, text, buddyId, tab);
				callUnsubscribedTriggers(sendTask);
			} else {
                Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
			}
        }
    }
}
