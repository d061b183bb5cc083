/*
 * Response carrying a list of conversation carousel items. pollInterval, serverTime and haveNext
 * have no accessors here.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;

public class ConversationGetListResponse extends BaseApiResponse {

    private List<ConversationCarouselItem> conversations;
    private String pollInterval;
    private String serverTime;
    private String haveNext;

    /**
     * Returns null if conversations was never set, since the field has no initialiser.
     */
    public List<ConversationCarouselItem> getConversations() {
        return conversations;
    }

    public void setConversations(List<ConversationCarouselItem> conversations) {
        this.conversations = conversations;
    }
}
