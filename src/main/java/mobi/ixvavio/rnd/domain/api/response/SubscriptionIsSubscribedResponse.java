package mobi.ixvavio.rnd.domain.api.response;

/**
 * Subscription state as the server holds it. status is one of the names
 * SubscriptionManager.convertStatus knows, and subscribedUntil is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class SubscriptionIsSubscribedResponse extends BaseApiResponse {

	private String product;
	private String status;
	private String subscribedUntil;
	private String offer;

	public String getProduct() {
		return product;
	}

	public String getStatus() {
		return status;
	}

	public String getSubscribedUntil() {
		return subscribedUntil;
	}

	public String getOffer() {
		return offer;
	}
}
