/*
 * Response subclass with a PhotoProfile in its public data field.
 */
package com.alnolia.services.account;

import com.alnolia.model.account.PhotoProfile;
import com.alnolia.services.Response;

public class PhotoProfileDeletedResponse extends Response {

    public PhotoProfile data;
    
}
