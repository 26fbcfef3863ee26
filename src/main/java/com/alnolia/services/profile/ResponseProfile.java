/*
 * Response whose data field holds a single profile.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.Profile;
import com.alnolia.services.Response;

public class ResponseProfile extends Response {

    public Profile data;
}
