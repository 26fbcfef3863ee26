/*
 * Field-less Response subclass that AccountService.privacy names as its reply type.
 */
package com.alnolia.services.account;

import com.alnolia.services.Response;

public class ResponsePrivacy extends Response {

}
