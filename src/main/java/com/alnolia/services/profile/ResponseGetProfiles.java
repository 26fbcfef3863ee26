/*
 * Response whose data field holds an array of profiles.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.Profile;
import com.alnolia.services.Response;

public class ResponseGetProfiles extends Response {

    public Profile[] data;
}
