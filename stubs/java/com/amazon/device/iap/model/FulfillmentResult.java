/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap), not Amazon's code; see
 * PurchasingService. Only the members that the app calls.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
