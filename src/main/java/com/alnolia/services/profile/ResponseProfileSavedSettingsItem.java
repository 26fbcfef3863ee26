/*
 * Response payload carrying the single DataItem returned after saving a setting.
 */
package com.alnolia.services.profile;

import com.alnolia.model.DataItem;
import com.alnolia.services.Response;

public class ResponseProfileSavedSettingsItem extends Response {

    public DataItem data;

}
