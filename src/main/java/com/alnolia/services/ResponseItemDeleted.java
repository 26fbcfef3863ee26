/*
 * Carries one DataItem in data, like ResponseItem, and declares its own Item interface with the
 * same id, ordering and SchemaRow-based title and subtitle methods.
 */
package com.alnolia.services;

import android.text.Spanned;

import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRow;

/**
 * Response of an REST call for a deleted item
 */
public class ResponseItemDeleted extends Response {

    public static interface Item {
        public long getId();
        public void setId(long id);
        public int getOrdering();
        public void setOrdering(int position);
        public Spanned getTitle(SchemaRow schemaRow);
        public Spanned getSubtitle(SchemaRow schemaRow);
    }

    public DataItem data;
}
