/*
 * Request payload carrying an item's numeric id, hidden flag and ordering.
 */
package com.alnolia.model;

import com.alnolia.services.RequestPayload;

import java.io.Serializable;

public class GenericId  extends RequestPayload implements Serializable {
    public int id;
    public boolean hide;
    public int ordering;

}
