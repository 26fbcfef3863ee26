/*
 * Response whose data field holds an array of custom labels.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.CustomLabel;
import com.alnolia.services.Response;

public class ResponseProfileGetCustomLabels extends Response {

    public CustomLabel[] data;
}
