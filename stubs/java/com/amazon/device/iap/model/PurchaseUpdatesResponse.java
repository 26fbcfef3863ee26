/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap), not Amazon's code; see
 * PurchasingService. Only the members that the app calls.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
		this.requestStatus = requestStatus;
		this.receipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	/** the receipts of the owned products that are not yet fulfilled */
	public List<Receipt> getReceipts() {
		return receipts;
	}
}
