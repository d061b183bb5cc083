/*
 * Sends an offline message to a buddy, then reports any error and toggles the tab's list body.
 * E_NOT_SUBSCRIBED hands a fresh copy of the task to callUnsubscribedTriggers. Any other non-null
 * error is toasted through the app state's error mapping, and a response with no error shows
 * nothing.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.utils.Utility;

public class SendOfflineMessageTask extends AsyncTaskBase<BaseApiResponse> {

    private Context context;
    private String text, buddyId;
    private FrameLayout inflatedView;
    private LinearLayout wrapper;
    /**
     * wrapper and scrollView are used only to build the copy for the not-subscribed case.
     */
    private PullToRefreshScrollView scrollView;
    private int tab;

    /**
     * This task only deals with offline messages
     * @param context
     * @param inflatedView
     * @param wrapper
     * @param text
     * @param buddyId
     * @param tab
     * @param scrollView
     */
    public SendOfflineMessageTask(Context context, FrameLayout inflatedView, LinearLayout wrapper,
                               String text, String buddyId, int tab, PullToRefreshScrollView scrollView) {
        super(context);
        this.text = text;
        this.buddyId = buddyId;
        this.context = context;
        this.inflatedView = inflatedView;
        this.wrapper = wrapper;
        this.scrollView = scrollView;
        this.tab = tab;
    }

    @Override
    protected void onPreExecute() {
        // Only the base pre-execute step runs; unlike SendConversationMessageTask, nothing is
        // hidden before the request.
        super.onPreExecute();
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return this.apiCallService.sendOfflineMessage(text, buddyId);
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // Not subscribed starts the unsubscribed handling, as SimpleSendOfflineMessageTask does; any
        // other error is shown as a toast. The toggle runs after the call for every response.
        if ("E_NOT_SUBSCRIBED".equals(result.getError())) {
            // Because the constant is compared first, a null error falls through to the next check
            // without a NullPointerException.
            SendOfflineMessageTask sendTask = new SendOfflineMessageTask(context, inflatedView, wrapper, text, buddyId, tab, scrollView);
            callUnsubscribedTriggers(sendTask);
        } else if (result.getError() != null) {
            Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
        }
        // Tab 4 toggles the buddy list body, and every other tab, not only 3, toggles the
        // conversation list body, so inflatedView must then contain closeItem and convoListBody.
        if(tab == 4) {
            LinearLayout buddyListViewHolder = (LinearLayout) inflatedView.findViewById(R.id.buddyListBody);

            View closeItem = inflatedView.findViewById(R.id.closeItem);
            ImageView expander = (ImageView) closeItem.findViewById(R.id.expanderId);

            // Hiding the body turns the expander with true and showing it turns it with false, so
            // two toggles in a row return both views to their starting state.
            if (buddyListViewHolder.getVisibility() == View.VISIBLE) {
                buddyListViewHolder.setVisibility(View.GONE);
                Utility.turn(expander, true);
            } else {
                buddyListViewHolder.setVisibility(View.VISIBLE);
                Utility.turn(expander, false);
            }
        }
        else {
            LinearLayout closeItem = (LinearLayout) inflatedView.findViewById(R.id.closeItem);
            ImageView expander = (ImageView) closeItem.findViewById(R.id.expanderId);
            LinearLayout convoListBody = (LinearLayout) inflatedView.findViewById(R.id.convoListBody);
            if (convoListBody.getVisibility() == View.VISIBLE) {
                convoListBody.setVisibility(View.GONE);
                Utility.turn(expander, true);
            } else {
                convoListBody.setVisibility(View.VISIBLE);
                Utility.turn(expander, false);
            }
        }
    }

}
