/*
 * Response subclass carrying an Account in its data field; AccountService.get expects it.
 */
package com.alnolia.services.account;

import com.alnolia.model.account.Account;
import com.alnolia.services.Response;

public class ResponseAccount extends Response {

    public Account data;
}
