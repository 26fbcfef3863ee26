/*
 * Response type that adds no fields of its own to Response.
 */
package com.alnolia.services.profile;

import com.alnolia.services.Response;

public class ResponseProfileDeletedItemAndSavedList extends Response {

}
