/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap), not Amazon's code; see
 * PurchasingService. Only the members that the app calls.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipt = receipt;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	/** null unless the purchase is SUCCESSFUL */
	public Receipt getReceipt() {
		return receipt;
	}
}
