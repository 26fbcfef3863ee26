/*
 * ResponseItem subclass adding no members; disconnectSN names it as its reply type.
 */
package com.alnolia.services.account;

import com.alnolia.services.ResponseItem;

public class ResponseSNDisconnected extends ResponseItem {

}
