/*
 * Stand-in for the in-app billing helper's Inventory (mobi.ixvavio.rnd.billing.util): the items
 * the user owns, by sku. It is empty unless a test has called IabHelper.addPurchaseForTest.
 */
package mobi.ixvavio.rnd.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() { }

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
