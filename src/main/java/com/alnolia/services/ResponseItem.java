/*
 * Response whose body carries a single DataItem under data. Its nested Item interface describes
 * entries with an id, an ordering, and a title and subtitle rendered against a SchemaRow.
 */
package com.alnolia.services;

import android.text.Spanned;

import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRow;

/**
 * Response of an REST call that contains one item
 */
public class ResponseItem extends Response {
    public static interface Item {
        public long getId();
        public void setId(long id);
        public int getOrdering();
        public void setOrdering(int ordering);
        public Spanned getTitle(SchemaRow schema);
        public Spanned getSubtitle(SchemaRow schema);
    }

    public DataItem data;
}
