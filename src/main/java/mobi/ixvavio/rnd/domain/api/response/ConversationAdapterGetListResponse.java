/*
 * Response carrying a list of conversation adapter items. The paging and timing fields have no
 * accessors here.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.List;

import mobi.ixvavio.rnd.domain.ConversationAdapterItem;

public class ConversationAdapterGetListResponse extends BaseApiResponse {


    private List<ConversationAdapterItem> conversations;
    private String pollInterval;
    private String serverTime;
    private String haveNext;

    /**
     * Returns null if conversations was never set, since the field has no initialiser.
     */
    public List<ConversationAdapterItem> getConversations() {
        return conversations;
    }

    public void setConversations(List<ConversationAdapterItem> conversations) {
        this.conversations = conversations;
    }
}
