/*
 * Adapts the InAppBillingService wrapper to InAppBillingManagerInterface. onCreate starts the
 * connection, and every request passes through runWhenSetupDone, waiting in pendingCalls until
 * onConnected stores the service. A purchase remembers its sku in skuPurchasing, and
 * handleActivityResult checks the returned purchase data against that sku before it reports to
 * owner. Receipts are the raw purchase-data JSON. getPurchaseField reads productId and
 * purchaseToken from them for the restore and for consumption.
 */
package com.alnolia.managers.inappbilling.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.managers.inappbilling.InAppBillingManager.PurchaseType;
import com.alnolia.managers.inappbilling.InAppBillingManagerInterface;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.SignUp;
import com.alnolia.model.descriptor.Model;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing. The service connects asynchronously, so every call made before the
 * connection is kept and run, in order, once it is there. The purchase screen answers through the
 * activity's onActivityResult with REQUEST_CODE_PURCHASE. The receipt is the purchase data that
 * Google Play returns: {"orderId","productId","purchaseToken","purchaseTime"}.
 */
public class GooglePlayInAppBillingManager implements InAppBillingManagerInterface {

	/**
	 * handleActivityResult claims every result that carries this code, so no other request of the
	 * activity may use it.
	 */
	private static final int REQUEST_CODE_PURCHASE = 10001;

	private Settings settings;
	private InAppBillingManager owner;

	/**
	 * Null until onConnected and again after onDestroy. isEnabled reads it.
	 */
	private InAppBillingService service;
	private boolean setupDone = false;
	private boolean destroyed = false;
	private List<Runnable> pendingCalls = new LinkedList<Runnable>();

	private Map<String, String> prices = new HashMap<String, String>();
	/**
	 * Holds a single sku, so only one purchase screen at a time is matched to its result.
	 */
	private String skuPurchasing;

	public GooglePlayInAppBillingManager() {
	}

	@Override
	public void onCreate(ICVActivity activity, Settings settings, InAppBillingManager owner) {
		this.settings = settings;
		this.owner = owner;

		InAppBillingService.connect(new InAppBillingService.OnConnectedListener() {

			@Override
			public void onConnected(InAppBillingService service) {
				if (destroyed) {
					return;
				}

				ICVLog.D("GooglePlayInAppBillingManager - connected");
				GooglePlayInAppBillingManager.this.service = service;
				setupDone = true;

				// Calls made while connecting run now, in the order they were made
				while (!pendingCalls.isEmpty()) {
					// setupDone is already true, so a queued call that starts another call runs
					// that call at once instead of queueing it.
					pendingCalls.remove(0).run();
				}
			}
		});
	}

	private void runWhenSetupDone(Runnable call) {
		if (setupDone) {
			call.run();
		} else {
			pendingCalls.add(call);
		}
	}

	@Override
	public void checkProductsAvailability() {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				// The list holds the premium-account sku, the external-profile sku and one theme
				// sku per model code, in that order.
				List<String> skus = new LinkedList<String>();
				skus.add(PurchaseType.PREMIUM_ACCOUNT.getId());
				skus.add(PurchaseType.EXTERNAL_PROFILE.getId());
				for (Model model : settings.getModels().models) {
					skus.add(PurchaseType.THEME.getId(model.code));
				}

				service.getSkuDetails(skus, new InAppBillingService.OnSkuDetailsListener() {

					@Override
					public void onSkuDetails(Map<String, String> pricesListed) {
						if (destroyed) {
							return;
						}

						ICVLog.D("GooglePlayInAppBillingManager - prices: " + pricesListed);
						// The whole map is replaced on every answer, so a product the store no
						// longer lists stops being purchasable.
						prices.clear();
						prices.putAll(pricesListed);
						owner.onCheckedProductsAvailability();
					}
				});
			}
		});
	}

	@Override
	public boolean isPurchable(String sku) {
		return prices.containsKey(sku);
	}

	@Override
	public String getPrice(String sku) {
		return prices.get(sku);
	}

	@Override
	public void purchase(final ICVActivity activity, final String sku, DataItem body) {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				int response = service.launchPurchaseFlow(activity, sku, REQUEST_CODE_PURCHASE);
				if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
					// Kept until the activity result arrives. The purchase is reported there, not
					// here.
					skuPurchasing = sku;

				} else {
					ICVLog.E("GooglePlayInAppBillingManager - purchase of " + sku + " not started: " + response);
					// The screen never opened and no activity result will follow, so owner hears
					// at once, with a null receipt.
					owner.onPurchased(sku, null);
				}
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_PURCHASE) {
			return false;
		}

		String sku = skuPurchasing;
		// Cleared first, so a second result with this code finds a null sku and is reported with
		// no receipt.
		skuPurchasing = null;

		String receipt = null;
		// A canceled screen, a missing intent or a response code other than OK leaves receipt
		// null.
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1) == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
			// Only the purchase of the product that was asked for counts
			if (sku != null && sku.equals(getProductId(purchaseData))) {
				receipt = purchaseData;
			}
		}

		ICVLog.D("GooglePlayInAppBillingManager - purchase of " + sku + " answered: " + resultCode + " " + receipt);
		// owner hears about every result with this request code, success or not. Returning true
		// tells the caller the result was handled.
		owner.onPurchased(sku, receipt);

		return true;
	}

	@Override
	public void consumePurchase(String sku, final String receipt, final InAppBillingManager.OnPurchaseConsumedListener listener) {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				// The token is read from the receipt's JSON. A null or unparsable receipt, or one
				// without a token, fails without a store call.
				String purchaseToken = getPurchaseToken(receipt);
				if (purchaseToken == null) {
					listener.onPurchaseConsumed(false);
					return;
				}

				service.consumePurchase(purchaseToken, new InAppBillingService.OnConsumedListener() {

					@Override
					public void onConsumed(int responseCode) {
						if (destroyed) {
							return;
						}

						// A purchase that is no longer owned has already been consumed
						listener.onPurchaseConsumed(responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_OK
								|| responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
					}
				});
			}
		});
	}

	@Override
	public void consumePurchase(String store, String sku, String receipt, InAppBillingManager.OnPurchaseConsumedListener listener) {
		// Google Play consumes every product by the purchase token of its receipt, whatever the
		// product is.
		consumePurchase(sku, receipt, listener);
	}

	@Override
	public void checkPurchasedProducts() {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				service.getPurchases(new InAppBillingService.OnPurchasesListener() {

					@Override
					public void onPurchases(List<String> purchasesData) {
						if (destroyed) {
							return;
						}

						Map<String, String> purchasedProducts = new HashMap<String, String>();
						for (String purchaseData : purchasesData) {
							String sku = getProductId(purchaseData);
							// Entries with no readable productId are skipped. When two entries
							// share a productId, the later one wins.
							if (sku != null) {
								purchasedProducts.put(sku, purchaseData);
							}
						}
						owner.onCheckedPurchasedProducts(purchasedProducts);
					}
				});
			}
		});
	}

	private static String getProductId(String purchaseData) {
		return getPurchaseField(purchaseData, "productId");
	}

	private static String getPurchaseToken(String purchaseData) {
		return getPurchaseField(purchaseData, "purchaseToken");
	}

	private static String getPurchaseField(String purchaseData, String field) {
		if (purchaseData == null) {
			return null;
		}
		try {
			// optString with a null fallback returns null for a missing field, so callers test
			// only for null.
			return new JSONObject(purchaseData).optString(field, null);
		} catch (JSONException e) {
			ICVLog.E("GooglePlayInAppBillingManager - invalid purchase data " + purchaseData, e);
			return null;
		}
	}

	@Override
	public SignUp.RegisteredFrom getSotre() {
		return SignUp.RegisteredFrom.ANDROID_GOOGL;
	}

	@Override
	public boolean isEnabled() {
		return service != null;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// Dropping the service makes isEnabled false. The destroyed flag keeps answers already
		// under way from reaching owner.
		service = null;
		pendingCalls.clear();
	}

}
