/*
 * Stand-in for the Amazon In-App Purchasing API's PurchasingService (the Amazon Appstore's billing),
 * not Amazon's code; it talks to no store.
 *
 * It answers unpaid: the user is signed in, the catalogue of the app's products has prices,
 * nothing is owned and every purchase answers FAILED, so no purchase completes.
 *
 * Answers reach the registered listener on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

	// The catalogue, as the app's developer would have entered it in the Amazon developer console.
	private static final String SKU_PREMIUM_ACCOUNT = "com.android.icv.premium_account";
	private static final String SKU_EXTERNAL_PROFILE = "com.android.icv.external_profile";
	private static final String SKU_THEME_PREFIX = "com.android.icv.theme.";
	private static final String PRICE_PREMIUM_ACCOUNT = "$9.99";
	private static final String PRICE_EXTERNAL_PROFILE = "$2.99";
	private static final String PRICE_THEME = "$1.99";

	/** The Amazon user signed in on the device. */
	private static final String USER_ID = "amzn1.account.STANDIN";

	private static PurchasingListener listener;

	private PurchasingService() {
	}

	/**
	 * The context is ignored here; Amazon's service uses it to reach the Appstore on the device.
	 */
	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	private static void answer(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	private static synchronized PurchasingListener getListener() {
		return listener;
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

	public static RequestId getUserData() {
		RequestId requestId = new RequestId();
		answer(new Runnable() {
			@Override
			public void run() {
				getListener().onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(USER_ID)));
			}
		});
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus) {
		RequestId requestId = new RequestId();
		final Map<String, Product> productData = new HashMap<String, Product>();
		for (String sku : skus) {
			String price = getPrice(sku);
			if (price != null) {
				productData.put(sku, new Product(sku, price));
			}
		}
		answer(new Runnable() {
			@Override
			public void run() {
				getListener().onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, productData));
			}
		});
		return requestId;
	}

	/**
	 * Answers FAILED for every sold sku and INVALID_SKU otherwise, and shows no purchase dialog,
	 * unlike Amazon's service, which opens the Appstore's purchase screen.
	 */
	public static RequestId purchase(final String sku) {
		final RequestId requestId = new RequestId();
		answer(new Runnable() {
			@Override
			public void run() {
				PurchaseResponse.RequestStatus status = getPrice(sku) == null ? PurchaseResponse.RequestStatus.INVALID_SKU : PurchaseResponse.RequestStatus.FAILED;
				getListener().onPurchaseResponse(new PurchaseResponse(requestId, status, null));
			}
		});
		return requestId;
	}

	/** Nothing is owned. */
	public static RequestId getPurchaseUpdates(boolean reset) {
		// The reset flag is ignored; Amazon's service uses it to choose between the whole purchase
		// history and only what changed since the last call.
		RequestId requestId = new RequestId();
		answer(new Runnable() {
			@Override
			public void run() {
				getListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
			}
		});
		return requestId;
	}

	/** Nothing is owned, so there is nothing to fulfil. */
	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
	}
}
