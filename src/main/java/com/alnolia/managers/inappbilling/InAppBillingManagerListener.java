package com.alnolia.managers.inappbilling;

/**
 * Receives the results of the store operations that InAppBillingManager runs for its activity.
 */
public interface InAppBillingManagerListener {

	/**
	 * A purchase ended. success is true only once the store has completed the purchase and the
	 * server has recorded it.
	 */
	public void onPurchased(String purchasedItemId, boolean success);

	/**
	 * A restore of purchases ended.
	 */
	public void onPurchasedRestored(boolean success);

	/**
	 * The store has answered which products can be purchased and at what price.
	 */
	public void onCheckedProductsAvailability();

}
