/*
 * Response type for the Word export, adding nothing to ResponseItem.
 */
package com.alnolia.services.profile;

import com.alnolia.services.ResponseItem;

public class ResponseExportWord extends ResponseItem {

}
