/*
 * Response subclass exposing a single PhotoProfile through its public data field.
 */
package com.alnolia.services.account;

import com.alnolia.model.account.PhotoProfile;
import com.alnolia.services.Response;

public class PhotoProfileResponse extends Response {

    public PhotoProfile data;
}
