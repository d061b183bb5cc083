/*
 * Stand-in for the in-app billing helper IabHelper (mobi.ixvavio.rnd.billing.util). There is no
 * store here, so it answers unpaid: setup succeeds, the inventory holds no purchase and every
 * purchase flow ends cancelled by the user, whatever key or setting the app gives it. Only a
 * test's own call to addPurchaseForTest puts a purchase into the inventory.
 */
package mobi.ixvavio.rnd.billing.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";

	/** Purchases a test has handed over; nothing in the app adds to it. */
	private static final List<Purchase> testPurchases = new ArrayList<Purchase>();

	private boolean debugLogging;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) { }

	/**
	 * For tests only: the next inventory queries hold this purchase.
	 */
	public static synchronized void addPurchaseForTest(Purchase purchase) {
		testPurchases.add(purchase);
	}

	/**
	 * For tests only: drops the purchases given by addPurchaseForTest.
	 */
	public static synchronized void clearPurchasesForTest() {
		testPurchases.clear();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void logDebug(String msg) {
		if (debugLogging) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : testPurchases) {
				inventory.addPurchase(purchase);
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() { }
}
