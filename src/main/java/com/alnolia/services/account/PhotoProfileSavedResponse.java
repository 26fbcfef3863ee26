/*
 * Response subclass whose public data field is a GenericId value.
 */
package com.alnolia.services.account;

import com.alnolia.model.GenericId;
import com.alnolia.services.Response;

public class PhotoProfileSavedResponse extends Response {

    public GenericId data;

}
