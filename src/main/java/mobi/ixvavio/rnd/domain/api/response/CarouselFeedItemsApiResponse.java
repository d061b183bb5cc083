/*
 * Response grouping feed items by type into seven separate lists, each with its own getter and
 * setter, plus the session id.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.AdvertCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.DeliveryReportCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.InterruptCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.OnlineNoticeCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ShoutoutCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ShoutoutReplyCarouselItem;

public class CarouselFeedItemsApiResponse extends BaseApiResponse {

    /**
     * Every list starts empty, so a getter returns an empty list rather than null unless a setter
     * was passed null.
     */
    private List<ShoutoutCarouselItem> shoutoutItems = new ArrayList();
    private List<ConversationCarouselItem> conversationItems = new ArrayList();
    private List<InterruptCarouselItem> interruptItems = new ArrayList();
    private List<ShoutoutReplyCarouselItem> shoutoutReplyItems = new ArrayList();
    private List<AdvertCarouselItem> advertItems = new ArrayList();
    private List<OnlineNoticeCarouselItem> onlineNoticeItems = new ArrayList();
    private List<DeliveryReportCarouselItem> deliveryReportItems = new ArrayList();

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Writes the inherited sessionId field that getSessionId returns.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<ShoutoutCarouselItem> getShoutoutItems() {
        return shoutoutItems;
    }

    /**
     * Setters replace the list reference rather than copying, so later changes to the passed list
     * show through the getters.
     */
    public void setShoutoutItems(List<ShoutoutCarouselItem> shoutoutItems) {
        this.shoutoutItems = shoutoutItems;
    }

    public List<ConversationCarouselItem> getConversationItems() {
        return conversationItems;
    }

    public void setConversationItems(List<ConversationCarouselItem> conversationItems) {
        this.conversationItems = conversationItems;
    }

    public List<InterruptCarouselItem> getInterruptItems() {
        return interruptItems;
    }

    public void setInterruptItems(List<InterruptCarouselItem> interruptItems) {
        this.interruptItems = interruptItems;
    }

    public List<ShoutoutReplyCarouselItem> getShoutoutReplyItems() {
        return shoutoutReplyItems;
    }

    public void setShoutoutReplyItems(List<ShoutoutReplyCarouselItem> shoutoutReplyItems) {
        this.shoutoutReplyItems = shoutoutReplyItems;
    }

    /**
     * Advert items are kept apart from the conversation and shoutout lists; combining them into
     * one feed is up to the caller.
     */
    public List<AdvertCarouselItem> getAdvertItems() {
        return advertItems;
    }

    public void setAdvertItems(List<AdvertCarouselItem> advertItems) {
        this.advertItems = advertItems;
    }

    public List<OnlineNoticeCarouselItem> getOnlineNoticeItems() {
        return onlineNoticeItems;
    }

    public void setOnlineNoticeItems(List<OnlineNoticeCarouselItem> onlineNoticeItems) {
        this.onlineNoticeItems = onlineNoticeItems;
    }

    public List<DeliveryReportCarouselItem> getDeliveryReportItems() {
        return deliveryReportItems;
    }

    public void setDeliveryReportItems(List<DeliveryReportCarouselItem> deliveryReportItems) {
        this.deliveryReportItems = deliveryReportItems;
    }

}
