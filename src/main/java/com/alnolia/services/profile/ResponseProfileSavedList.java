/*
 * Response type that adds no fields beyond those inherited from Response.
 */
package com.alnolia.services.profile;

import com.alnolia.services.Response;

public class ResponseProfileSavedList extends Response {



}
