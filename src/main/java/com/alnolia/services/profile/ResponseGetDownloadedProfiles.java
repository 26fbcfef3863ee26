/*
 * Response whose data holds an array of complete profiles from download, import and duplicate.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.complete.ProfileComplete;
import com.alnolia.services.Response;

public class ResponseGetDownloadedProfiles extends Response {

    public ProfileComplete[] data;
}
