/*
 * Response holding a list of buddy carousel items. The paging and timing fields (haveNext,
 * pollInterval, serverTime) have no accessors in this class.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;

public class BuddyListGetListResponse extends BaseApiResponse {

    private String haveNext;
    private List<BuddyCarouselItem> items;
    private String pollInterval;
    private String serverTime;


    public List<BuddyCarouselItem> getBuddyCarouselItems() {
        return items;
    }

    public void setBuddyCarouselItems(List<BuddyCarouselItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        // Lists items, pollInterval, serverTime and the inherited error, success, sessionId and
        // exception fields; haveNext is left out.
        return "BuddyListGetListResponse [items=" + items + ", pollInterval=" + pollInterval + ", serverTime=" +
                serverTime + ", error=" + error + ", success=" + success + ", sessionId=" + sessionId + ", exception=" +
                exception + "]";
    }
}
