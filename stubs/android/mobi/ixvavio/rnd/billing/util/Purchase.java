/*
 * Stand-in for the in-app billing helper's Purchase (mobi.ixvavio.rnd.billing.util): one bought
 * item. The app itself never makes one; only a test builds one, to give it to
 * IabHelper.addPurchaseForTest.
 */
package mobi.ixvavio.rnd.billing.util;

public class Purchase {

	private final String itemType;
	private final String orderId;
	private final String packageName;
	private final String sku;
	private final String token;
	private final String developerPayload;

	public Purchase(String itemType, String orderId, String packageName, String sku, String token, String developerPayload) {
		this.itemType = itemType;
		this.orderId = orderId;
		this.packageName = packageName;
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
