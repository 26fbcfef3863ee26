/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap), not Amazon's code; see
 * PurchasingService. Only the members that the app calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
		this.requestStatus = requestStatus;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	/** sku to product, for the skus that the store sells */
	public Map<String, Product> getProductData() {
		return productData;
	}
}
