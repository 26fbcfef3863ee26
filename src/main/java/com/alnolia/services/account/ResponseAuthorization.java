/*
 * Response subclass with an Authorization data field, used by signup, login and
 * checkAuthorization.
 */
package com.alnolia.services.account;

import com.alnolia.model.account.Authorization;
import com.alnolia.services.Response;

public class ResponseAuthorization extends Response {

    public Authorization data;
}
