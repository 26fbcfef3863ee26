package com.alnolia.services;

import com.alnolia.model.DataItem;

/**
 * Response of an REST call that contains a list of items
 */
public class ResponseListItems extends Response {


    /**
     * Items returned by a list call, one DataItem each.
     */
    public DataItem[] data;
}
