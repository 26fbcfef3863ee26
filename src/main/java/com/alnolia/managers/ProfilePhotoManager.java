/*
 * Photo manager for a photo field of a profile: the schema row id names the photo entity type and
 * configures the ProfilePhotoService. The profile is both payload and parent.
 */
package com.alnolia.managers;

import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.profile.ProfilePhotoService;
import com.alnolia.utilities.Settings;

public class ProfilePhotoManager extends PhotoManager<Profile> {

	public ProfilePhotoManager(Settings settings, CacheDB cacheDB, OperationsDispatcherService serviceOperationsDispatcher, SchemaRow schemaRow, Entity entityProfile) {
		super(settings, cacheDB, new ProfilePhotoService(settings, serviceOperationsDispatcher, schemaRow), schemaRow.id, entityProfile, entityProfile);

		// Only the row named photo gets square 324-pixel handling; other photo rows keep their
		// aspect ratio within 296 pixels.
		isProfilePhoto = SchemaRow.Name.photo.is(schemaRow.id);
	}
}
