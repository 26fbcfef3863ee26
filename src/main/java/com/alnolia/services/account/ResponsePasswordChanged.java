/*
 * Response subclass adding no fields; passwordChange uses it as its reply type.
 */
package com.alnolia.services.account;

import com.alnolia.services.Response;

public class ResponsePasswordChanged extends Response {

}
