/*
 * Holds the outcome of one REST call. It carries the status, error code and description read from
 * the server body, the HTTP status code, and flags that classify a failure as a server, network or
 * bad error. hasSucceeded tests the status text, and getErrorType maps the error code to a listed
 * ErrorType.
 */
package com.alnolia.services;

/**
 * Response of an REST call
 */
public class Response {
    public String status;
    public String errorCode;
    public String errorDesc;
    /**
     * Set from the HTTP response code, and stays 0 when no code could be read.
     */
    public long statusCode;

    // Service error: is an error of the service.
    public boolean isServerError = true;
    public boolean isNetworkError;
    public boolean isBadError;
    public boolean skeep;

    /**
     * Check if the response is valid
     */
    public boolean hasSucceeded() {
        // Only the exact text "success" counts as success; "error", null or any other value is
        // treated as a failure.
        return "success".equals(status);
    }

    public ErrorType getErrorType() {
        // Returns null when there is no error code, and UNKNOWN when a code is present but matches
        // no listed constant. Matching is exact and case-sensitive; for example,
        // "message.error.forbidden" yields FORBIDDEN.
        if (errorCode != null) {
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.getCode().equals(errorCode)) {
                    return errorType;
                }
            }

            return ErrorType.UNKNOWN;
        } else {
            return null;
        }
    }

    /**
     * Each constant wraps the message key that the server sends in errorCode for that error.
     */
    public enum ErrorType {
        NOT_AUTHORIZED("message.error.device.notAuthorized"),
        SYSTEM_ERROR("message.error.system"),
        ACCOUNT_NOT_EXISTS("message.error.account.notExists"),
        PRIVACY_NOT_ACCEPTED("message.error.privacyNotAccepted"),
        INVALID_TOKEN_FACEBOOK("message.error.facebook.invalidToken"),
        INVALID_TOKEN_LINKEDIN("message.error.linkedin.invalidToken"),
        ELEMENT_NOT_FOUND("message.error.element.notFound"),
        OLD_DATA("message.error.old.data"),
        FREE_PLAN_LIMITATION("message.error.account.freeProfileNum"),
        SCHEMA_NOT_AVAILABLE("error.schemaNotAvailable"),
        FORBIDDEN("message.error.forbidden"),
        STILL_PURCHASED("message.error.product.stillPurchased"),
        STILL_PREMIUM("message.error.account.stillPremium"),
        PURCHASEING("message.error.purchase"),
        RESYNC_REQUIRED("message.error.resyncRequired"),
        NEWER_VERSION_REQUIRED("message.error.newerVersionRequired"),
        TRIAL_EXPIRED("message.error.account.trialExpired"),

        UNKNOWN("");

        private String code;

        ErrorType(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

}
