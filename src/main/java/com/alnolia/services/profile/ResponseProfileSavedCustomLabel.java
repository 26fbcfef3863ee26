/*
 * Response payload whose data field holds the saved CustomLabel.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.CustomLabel;
import com.alnolia.services.Response;

public class ResponseProfileSavedCustomLabel extends Response {

    public CustomLabel data;

}
