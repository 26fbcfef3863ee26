/*
 * Response whose data field holds one profile.
 */
package com.alnolia.services.profile;

import com.alnolia.model.profile.Profile;
import com.alnolia.services.Response;

public class ResponseProfileEdited extends Response{
	public Profile data;
}
