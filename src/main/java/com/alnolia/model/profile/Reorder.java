/*
 * Request payload carrying an array of data items under reordering.
 */
package com.alnolia.model.profile;

import com.alnolia.model.DataItem;
import com.alnolia.services.RequestPayload;

public class Reorder extends RequestPayload {

  public DataItem[] reordering;

}
