/*
 * Field-less Response subclass used as the reply type of both passwordReset overloads.
 */
package com.alnolia.services.account;

import com.alnolia.services.Response;

public class ResponsePasswordReset extends Response {

}
