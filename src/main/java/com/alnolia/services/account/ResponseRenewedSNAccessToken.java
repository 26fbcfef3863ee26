/*
 * Response subclass with a DataItem data field, the reply type of renewLoginWithSN.
 */
package com.alnolia.services.account;

import com.alnolia.model.DataItem;
import com.alnolia.services.Response;

public class ResponseRenewedSNAccessToken extends Response {

    public DataItem data;
}
