/*
 * Request body that reports a failed remote call: response code, description, and what was sent.
 */
package com.alnolia.model.account;

import com.alnolia.services.RequestPayload;

public class OperationBadError extends RequestPayload {
	public long responseCode;
	public String errorDescription;
	public String method;
	public String url;
	public String header;
	public String body;
	public String parameters;
}
