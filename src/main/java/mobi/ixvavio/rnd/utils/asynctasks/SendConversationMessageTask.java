/*
 * Sends a text message to a conversation, hiding the reply view and toggling the tab's list body
 * before the request is made. With no error it toasts success and starts a GetFeedTask with "2"
 * into the wrapper and scroll view, registering that task with SessionManager. E_NOT_SUBSCRIBED
 * builds a fresh copy of this task and passes it to callUnsubscribedTriggers. Any other error
 * toasts the mapped message, hides the view again and refreshes the feed the same way.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.utils.Utility;

public class SendConversationMessageTask extends AsyncTaskBase<BaseApiResponse> {

    private Context context;
    private String text, conversationId;
    private FrameLayout inflatedView;
    private LinearLayout wrapper;
    private PullToRefreshScrollView scrollView;
    private ScrollView scrollViewN;
    private int tab;

    /**
     * This task only deals with sending a conversation message
     *
     * @param context
     * @param inflatedView
     * @param wrapper
     * @param text
     * @param conversationId
     * @param tab
     * @param scrollView
     */
    public SendConversationMessageTask(Context context, FrameLayout inflatedView, LinearLayout wrapper,
                                       String text, String conversationId, int tab, PullToRefreshScrollView scrollView) {
        super(context);
        this.text = text;
        this.conversationId = conversationId;
        this.context = context;
        this.inflatedView = inflatedView;
        this.wrapper = wrapper;
        this.scrollView = scrollView;
        this.tab = tab;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The collapse below runs before the request is made, whatever its outcome.
        inflatedView.setVisibility(View.GONE);
        // Tab 4 flips the buddy list body and tab 3 flips the conversation list body; any other
        // tab only hides inflatedView. In both branches Utility.turn gets true when the body is
        // being hidden and false when it is being shown.
        if (tab == 4) {
            // The lookups search inside inflatedView, which was just set to GONE, so the test
            // reads the body's own visibility, not the parent's.
            LinearLayout buddyListViewHolder = (LinearLayout) inflatedView.findViewById(R.id.buddyListBody);

            View closeItem = inflatedView.findViewById(R.id.closeItem);
            ImageView expander = (ImageView) closeItem.findViewById(R.id.expanderId);

            if (buddyListViewHolder.getVisibility() == View.VISIBLE) {
                buddyListViewHolder.setVisibility(View.GONE);
                Utility.turn(expander, true);
            } else {
                buddyListViewHolder.setVisibility(View.VISIBLE);
                Utility.turn(expander, false);
            }
        } else if (tab == 3) {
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

    @Override
    protected BaseApiResponse callApiMethod() {
        return this.apiCallService.sendConversationMessage(text, conversationId, null);
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        if (result.getError() == null) {
            Toast.makeText(context, R.string.successSendShoutoutReply, Toast.LENGTH_SHORT).show();
            // Registration comes after execute, so SessionManager records a task that has already
            // been started.
            GetFeedTask getFeedTask = new GetFeedTask(context, "2", wrapper, this.scrollView);
            getFeedTask.execute();
            //keep track of this task
            SessionManager.getInstance().addAsyncTask(getFeedTask);
        } else if (result.getError().equals("E_NOT_SUBSCRIBED")) {
            // This branch is reached only with a non-null error, so equals cannot throw. A new
            // instance with the same text, conversation, tab and views is handed over instead of
            // this one.
            SendConversationMessageTask sendTask = new SendConversationMessageTask(context, inflatedView, wrapper, text, conversationId, tab, scrollView);
            //Calls purchase process if user is not subscribed
            callUnsubscribedTriggers(sendTask);
        } else {
            Toast.makeText(context, appState.getErrorMessage(result.getError()), Toast.LENGTH_SHORT).show();
            inflatedView.setVisibility(View.GONE);
            GetFeedTask getFeedTask = new GetFeedTask(context, "2", wrapper, this.scrollView);
            getFeedTask.execute();
            //keep track of this task
            SessionManager.getInstance().addAsyncTask(getFeedTask);
        }
    }

}
