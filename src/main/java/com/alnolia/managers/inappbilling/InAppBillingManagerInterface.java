/*
 * Defines what InAppBillingManager asks of one store: setup, prices, purchase, consumption,
 * restore and teardown. onCreate comes first and onDestroy last. The requests made between them
 * answer asynchronously through the owner given to onCreate, not through return values.
 * isPurchable, getPrice and isEnabled answer from what the store has reported so far.
 */
package com.alnolia.managers.inappbilling;

import android.content.Intent;

import com.alnolia.model.DataItem;
import com.alnolia.model.account.SignUp;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.Settings;

/**
 * One store's billing, as InAppBillingManager uses it. Each implementation answers through the
 * owner: onCheckedProductsAvailability(), onPurchased(sku, receipt) and
 * onCheckedPurchasedProducts(skus and receipts).
 */
public interface InAppBillingManagerInterface {

	/**
	 * Starts the store setup. Calls made before the setup finishes are run once it has.
	 */
	public void onCreate(ICVActivity activity, Settings settings, InAppBillingManager owner);

	/**
	 * Asks the store for the prices of the premium account, the external profile and the theme
	 * of every model, then calls owner.onCheckedProductsAvailability().
	 */
	public void checkProductsAvailability();

	/**
	 * True when the store lists the product.
	 */
	public boolean isPurchable(String sku);

	/**
	 * The store's price of the product, or null when the store has not given one.
	 */
	public String getPrice(String sku);

	/**
	 * Runs the store's purchase flow; it ends with owner.onPurchased(sku, receipt), where a null
	 * receipt means that no purchase was completed.
	 */
	public void purchase(ICVActivity activity, String sku, DataItem body);

	/**
	 * Consumes a completed purchase, so that the product can be bought again.
	 */
	public void consumePurchase(String sku, String receipt, InAppBillingManager.OnPurchaseConsumedListener listener);

	/**
	 * Same as consumePurchase(sku, receipt, listener) for a stored pending purchase. store is the
	 * store code of a premium purchase and null for themes and profiles.
	 */
	public void consumePurchase(String store, String sku, String receipt, InAppBillingManager.OnPurchaseConsumedListener listener);

	/**
	 * Asks the store for the products that are owned and not yet consumed, then calls
	 * owner.onCheckedPurchasedProducts with a modifiable map of sku to receipt.
	 */
	public void checkPurchasedProducts();

	/**
	 * Names which store this implementation is, as a SignUp.RegisteredFrom value.
	 */
	public SignUp.RegisteredFrom getSotre();

	/**
	 * True once the store is set up and can sell.
	 */
	public boolean isEnabled();

	/**
	 * Handles the result of the store's purchase screen. Returns false for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Ends the manager. Both implementations then ignore answers that arrive late and discard the
	 * calls still waiting for the setup.
	 */
	public void onDestroy();

}
