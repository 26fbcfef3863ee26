/*
 * Response payload carrying a single DataItem with the profile settings.
 */
package com.alnolia.services.profile;

import com.alnolia.model.DataItem;
import com.alnolia.services.Response;

public class ResponseProfileGetSettings extends Response {

    public DataItem data;

}
