/*
 * Holds two separately typed lists of carousel items, shoutouts and conversations, through plain
 * getters and setters. Either list stays null until it is set, and the getters return the stored
 * list itself.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import java.util.List;

/** Response class holding the list of all carousel items for the requesting user */
public class CarouselItemsContainer {
	private List<ShoutoutCarouselItem> shoutoutItems;
	private List<ConversationCarouselItem> conversationItems;
	
	public List<ShoutoutCarouselItem> getShoutoutItems() {
		return shoutoutItems;
	}
	public void setShoutoutItems(List<ShoutoutCarouselItem> shoutoutItems) {
		this.shoutoutItems = shoutoutItems;
	}
	public List<ConversationCarouselItem> getConversationItems() {
		return conversationItems;
	}
	public void setConversationItems(List<ConversationCarouselItem> conversationItems) {
		this.conversationItems = conversationItems;
	}

}
