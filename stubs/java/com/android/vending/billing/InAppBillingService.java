/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's billing service and its
 * purchase screen). It is not Google's code and talks to no store.
 *
 * It answers unpaid: it lists a catalogue of the app's products with prices, owns nothing, and its
 * purchase screen answers "cancelled", so no purchase completes. Only a test's own call to
 * setSellingEnabled(true) makes the purchase screen complete purchases; a completed purchase is
 * owned until it is consumed. reset() restores the unpaid state.
 *
 * Answers are delivered on the main thread, as the service's answers are.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Extras of the purchase screen's result. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	public interface OnConnectedListener {
		void onConnected(InAppBillingService service);
	}

	public interface OnSkuDetailsListener {
		/** sku to price, for the listed products only */
		void onSkuDetails(Map<String, String> prices);
	}

	public interface OnPurchasesListener {
		/** the purchase data of every owned product */
		void onPurchases(List<String> purchasesData);
	}

	public interface OnConsumedListener {
		void onConsumed(int responseCode);
	}

	// The catalogue, as the app's developer would have entered it in the Play console.
	private static final String SKU_PREMIUM_ACCOUNT = "com.android.icv.premium_account";
	private static final String SKU_EXTERNAL_PROFILE = "com.android.icv.external_profile";
	private static final String SKU_THEME_PREFIX = "com.android.icv.theme.";
	private static final String PRICE_PREMIUM_ACCOUNT = "$9.99";
	private static final String PRICE_EXTERNAL_PROFILE = "$2.99";
	private static final String PRICE_THEME = "$1.99";

	private static class Purchase {
		String purchaseToken;
		String purchaseData;
	}

	private static boolean sellingEnabled = false;
	/** sku to the purchase of the owned products */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static long orderCount = 0;

	/**
	 * Test hook: lets the purchase screen complete purchases (true) or answer "cancelled" (false,
	 * the default).
	 */
	public static synchronized void setSellingEnabled(boolean enabled) {
		sellingEnabled = enabled;
	}

	/**
	 * Test hook: back to the unpaid state, selling off and nothing owned.
	 */
	public static synchronized void reset() {
		sellingEnabled = false;
		owned.clear();
	}

	private InAppBillingService() {
	}

	/**
	 * Binds to the service; the listener gets it on the main thread.
	 */
	public static void connect(final OnConnectedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConnected(new InAppBillingService());
			}
		});
	}

	private static String getPrice(String sku) {
		if (SKU_PREMIUM_ACCOUNT.equals(sku)) {
			return PRICE_PREMIUM_ACCOUNT;
		}
		if (SKU_EXTERNAL_PROFILE.equals(sku)) {
			return PRICE_EXTERNAL_PROFILE;
		}
		if (sku != null && sku.startsWith(SKU_THEME_PREFIX) && sku.length() > SKU_THEME_PREFIX.length()) {
			return PRICE_THEME;
		}
		return null;
	}

	public void getSkuDetails(List<String> skus, final OnSkuDetailsListener listener) {
		final Map<String, String> prices = new HashMap<String, String>();
		for (String sku : skus) {
			String price = getPrice(sku);
			if (price != null) {
				prices.put(sku, price);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetails(prices);
			}
		});
	}

	/**
	 * Opens the purchase screen for a listed product that is not owned, and answers
	 * BILLING_RESPONSE_RESULT_OK; otherwise answers ITEM_UNAVAILABLE or ITEM_ALREADY_OWNED and opens
	 * nothing. The screen's result comes back to the activity's onActivityResult with requestCode:
	 * RESULT_OK with RESPONSE_CODE OK and INAPP_PURCHASE_DATA
	 * {"orderId","productId","purchaseToken","purchaseTime"} when the purchase completes,
	 * RESULT_CANCELED with RESPONSE_CODE USER_CANCELED when it does not.
	 */
	public int launchPurchaseFlow(final Activity activity, final String sku, final int requestCode) {
		if (getPrice(sku) == null) {
			return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
		}
		synchronized (InAppBillingService.class) {
			if (owned.containsKey(sku)) {
				return BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
			}
		}

		// No screen is shown: the answer is posted straight back to the activity, where Play's
		// purchase screen waits for the user to confirm or cancel.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				int resultCode;
				synchronized (InAppBillingService.class) {
					if (sellingEnabled && !owned.containsKey(sku)) {
						orderCount++;
						Purchase purchase = new Purchase();
						purchase.purchaseToken = UUID.randomUUID().toString();
						// This data holds only these four fields and comes with no signature,
						// whereas Play's purchase data also carries the package name and purchase
						// state and is returned with a signature extra.
						purchase.purchaseData = "{\"orderId\":\"GPA.0000-0000-0000-" + orderCount + "\"," + "\"productId\":\"" + sku + "\","
								+ "\"purchaseToken\":\"" + purchase.purchaseToken + "\"," + "\"purchaseTime\":" + System.currentTimeMillis() + "}";
						owned.put(sku, purchase);
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
						data.putExtra(INAPP_PURCHASE_DATA, purchase.purchaseData);
						resultCode = Activity.RESULT_OK;
					} else {
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
						resultCode = Activity.RESULT_CANCELED;
					}
				}
				deliverResult(activity, requestCode, resultCode, data);
			}
		});
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The system hands the purchase screen's result to the activity that started it.
	 */
	private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			// Called directly through reflection on the main thread, so the activity gets the
			// result in whatever state it is in, not from the system just before it resumes.
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, requestCode, resultCode, data);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The purchase result could not be delivered", e);
		}
	}

	public void getPurchases(final OnPurchasesListener listener) {
		final List<String> purchasesData;
		synchronized (InAppBillingService.class) {
			purchasesData = new ArrayList<String>();
			for (Purchase purchase : owned.values()) {
				purchasesData.add(purchase.purchaseData);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchases(purchasesData);
			}
		});
	}

	/**
	 * Consumes the owned purchase with that token: BILLING_RESPONSE_RESULT_OK, or ITEM_NOT_OWNED
	 * when no owned purchase has it.
	 */
	public void consumePurchase(String purchaseToken, final OnConsumedListener listener) {
		int responseCode = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		synchronized (InAppBillingService.class) {
			String consumedSku = null;
			for (Map.Entry<String, Purchase> purchase : owned.entrySet()) {
				if (purchase.getValue().purchaseToken.equals(purchaseToken)) {
					consumedSku = purchase.getKey();
				}
			}
			if (consumedSku != null) {
				owned.remove(consumedSku);
				responseCode = BILLING_RESPONSE_RESULT_OK;
			}
		}
		final int finalResponseCode = responseCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumed(finalResponseCode);
			}
		});
	}
}
