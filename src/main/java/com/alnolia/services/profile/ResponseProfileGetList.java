/*
 * Response payload holding an array of DataItem entries, which getItems copies into a new list of
 * ResponseItem.Item values.
 */
package com.alnolia.services.profile;

import com.alnolia.model.DataItem;
import com.alnolia.services.Response;
import com.alnolia.services.ResponseItem;

import java.util.LinkedList;
import java.util.List;

public class ResponseProfileGetList extends Response {

    public DataItem[] data;

    public List<ResponseItem.Item> getItems() {
        List<ResponseItem.Item> items = new LinkedList<ResponseItem.Item>();
        // A null data array yields an empty list rather than null; the loop compiles because
        // DataItem is a subtype of ResponseItem.Item.
        if (data != null)
            for (ResponseItem.Item item : data)
                items.add(item);
        return items;
    }

}
