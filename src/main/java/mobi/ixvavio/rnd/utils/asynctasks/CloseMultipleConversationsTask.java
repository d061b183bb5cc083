/*
 * Background task that closes several conversations in one server call and, on success, shows a
 * toast and empties the removalQueue list the caller passed in.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import java.util.List;

import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class CloseMultipleConversationsTask extends  AsyncTaskBase<BaseApiResponse> {

    private String conversationIds;
    private List<ConversationAdapterItem> removalQueue;

    /**
     * conversationIds is sent to closeMultipleConversations as it is; this class does not split or
     * check it.
     */
    public CloseMultipleConversationsTask(Context context, String conversationIds, List<ConversationAdapterItem> removalQueue) {
        super(context);
        this.conversationIds = conversationIds;
        this.removalQueue = removalQueue;
    }

    @Override
    protected void callPostExecute(BaseApiResponse result) {
        // An error response shows no message and leaves removalQueue unchanged.
        if(result.getError() == null){
            Toast.makeText(this.context, "Conversations closed", Toast.LENGTH_SHORT).show();
            // Remove from the end so no element is skipped
            for(int i = removalQueue.size() - 1; i >= 0; i--) {
                removalQueue.remove(i);
            }
        }
    }

    @Override
    protected BaseApiResponse callApiMethod() {
        return this.apiCallService.closeMultipleConversations(this.conversationIds);
    }
}
