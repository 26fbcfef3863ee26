/*
 * Adapts the Amazon Appstore PurchasingService to InAppBillingManagerInterface for
 * InAppBillingManager. onCreate registers one listener and asks for the user. Every later request
 * goes through runWhenSetupDone and waits in pendingCalls until onUserDataResponse sets setupDone.
 * The answers arrive in listenerPurchasing, which fills prices, matches purchase answers to their
 * sku through purchaseRequests and reports to owner. After onDestroy every answer is dropped.
 */
package com.alnolia.managers.inappbilling;

import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.alnolia.managers.inappbilling.InAppBillingManager.PurchaseType;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.SignUp;
import com.alnolia.model.descriptor.Model;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon Appstore billing, for the Amazon build. The setup ends when the store answers who the
 * signed-in user is; calls made before that are kept and run, in order, once it has. Amazon's
 * purchase screen answers through the listener, not through onActivityResult. The receipt is
 * Amazon's receipt id.
 */
public class AmazonInAppBillingManager implements InAppBillingManagerInterface {

	/**
	 * Both are set by onCreate, which must run before any other method, because the listener and
	 * the queued calls use them.
	 */
	private Settings settings;
	private InAppBillingManager owner;

	/**
	 * Stays null when the user request fails. Then isEnabled is false, yet setupDone still becomes
	 * true and the queued calls still run.
	 */
	private String userId;
	private boolean setupDone = false;
	private boolean destroyed = false;
	private List<Runnable> pendingCalls = new LinkedList<Runnable>();

	/**
	 * Maps each sku to its display price from the last successful product answer. A failed answer
	 * keeps the previous prices.
	 */
	private Map<String, String> prices = new HashMap<String, String>();
	/**
	 * The purchase answer carries only its request id, so this map links each request id back to
	 * its sku. An answer whose id is not here is ignored.
	 */
	private Map<RequestId, String> purchaseRequests = new HashMap<RequestId, String>();

	public AmazonInAppBillingManager() {
	}

	private PurchasingListener listenerPurchasing = new PurchasingListener() {

		@Override
		public void onUserDataResponse(UserDataResponse response) {
			if (destroyed) {
				return;
			}

			// Without a signed-in user the store stays disabled
			if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
				userId = response.getUserData().getUserId();
			}
			ICVLog.D("AmazonInAppBillingManager - user: " + userId);
			setupDone = true;

			// Calls made during the setup run now, in the order they were made
			while (!pendingCalls.isEmpty()) {
				// setupDone is already true, so a queued call that starts another call runs that
				// call at once instead of adding it to this queue.
				pendingCalls.remove(0).run();
			}
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			if (destroyed) {
				return;
			}

			if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
				// Cleared only when the answer succeeded, so the map always holds exactly one
				// complete answer.
				prices.clear();
				for (Product product : response.getProductData().values()) {
					prices.put(product.getSku(), product.getPrice());
				}
			}
			ICVLog.D("AmazonInAppBillingManager - prices: " + prices);
			// owner is told on a failed answer too. isPurchable and getPrice then answer from the
			// previous prices, which are empty if no answer ever succeeded.
			owner.onCheckedProductsAvailability();
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			if (destroyed) {
				return;
			}

			// remove lets each request be answered once. A repeated answer, or one for a request
			// made elsewhere, finds no sku and stops here.
			String sku = purchaseRequests.remove(response.getRequestId());
			if (sku == null) {
				return;
			}

			String receipt = null;
			if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
				// Any other status reaches owner as a null receipt, which owner treats as no
				// completed purchase.
				receipt = response.getReceipt().getReceiptId();
			}
			ICVLog.D("AmazonInAppBillingManager - purchase of " + sku + " answered: " + response.getRequestStatus());
			owner.onPurchased(sku, receipt);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			if (destroyed) {
				return;
			}

			// A failed answer is passed on as no owned products, so the restore still ends
			Map<String, String> purchasedProducts = new HashMap<String, String>();
			if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
				for (Receipt receipt : response.getReceipts()) {
					// A later receipt for the same sku replaces an earlier one, so the map keeps
					// one receipt per sku.
					purchasedProducts.put(receipt.getSku(), receipt.getReceiptId());
				}
			}
			owner.onCheckedPurchasedProducts(purchasedProducts);
		}
	};

	@Override
	public void onCreate(ICVActivity activity, Settings settings, InAppBillingManager owner) {
		this.settings = settings;
		this.owner = owner;

		// The listener is registered before getUserData, so the user answer always has a listener
		// to arrive at.
		PurchasingService.registerListener(activity.getApplicationContext(), listenerPurchasing);
		PurchasingService.getUserData();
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
				Set<String> skus = new HashSet<String>();
				// One premium-account sku, one external-profile sku and one theme sku per model
				// code. The set drops duplicate ids.
				skus.add(PurchaseType.PREMIUM_ACCOUNT.getId());
				skus.add(PurchaseType.EXTERNAL_PROFILE.getId());
				for (Model model : settings.getModels().models) {
					skus.add(PurchaseType.THEME.getId(model.code));
				}
				PurchasingService.getProductData(skus);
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
	public void purchase(ICVActivity activity, final String sku, DataItem body) {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				// purchase returns its request id at once. onPurchaseResponse later finds the sku
				// under this id.
				purchaseRequests.put(PurchasingService.purchase(sku), sku);
			}
		});
	}

	@Override
	public void consumePurchase(String sku, String receipt, InAppBillingManager.OnPurchaseConsumedListener listener) {
		// A null receipt, which onPurchaseResponse passes on for a failed purchase, is reported as
		// not consumed without asking the store.
		if (receipt == null) {
			listener.onPurchaseConsumed(false);
			return;
		}

		// Amazon takes the fulfillment without answering
		PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
		listener.onPurchaseConsumed(true);
	}

	@Override
	public void consumePurchase(String store, String sku, String receipt, InAppBillingManager.OnPurchaseConsumedListener listener) {
		// Amazon needs no store code, so a stored pending purchase is consumed the same way as a
		// new one.
		consumePurchase(sku, receipt, listener);
	}

	@Override
	public void checkPurchasedProducts() {
		runWhenSetupDone(new Runnable() {

			@Override
			public void run() {
				// Passing true asks for the full purchase history rather than only the changes
				// since the last call, so every restore sees all receipts.
				PurchasingService.getPurchaseUpdates(true);
			}
		});
	}

	@Override
	public SignUp.RegisteredFrom getSotre() {
		return SignUp.RegisteredFrom.ANDROID_AMZN;
	}

	@Override
	public boolean isEnabled() {
		// getUserData is sent only from onCreate, so after a failed user answer the store stays
		// disabled for the whole life of this manager.
		return userId != null;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Amazon's purchase screen does not answer through onActivityResult
		return false;
	}

	@Override
	public void onDestroy() {
		// The flag makes every later listener answer return early. Clearing the queue drops the
		// calls that were still waiting for the setup.
		destroyed = true;
		pendingCalls.clear();
	}

}
