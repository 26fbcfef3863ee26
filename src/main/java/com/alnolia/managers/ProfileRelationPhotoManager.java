/*
 * Photo manager for a photo of an entity related to a profile: the photo hangs under entityParent
 * and is typed by schemaRow's id. The service is built from the parent's schema row, and the
 * profile travels as payload.
 */
package com.alnolia.managers;

import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.profile.ProfileRelationPhotoService;
import com.alnolia.utilities.Settings;

public class ProfileRelationPhotoManager extends PhotoManager<Profile> {

	public ProfileRelationPhotoManager(Settings settings, CacheDB cacheDB, OperationsDispatcherService serviceOperationsDispatcher, SchemaRow parentSchemaRow, SchemaRow schemaRow, Entity entityProfile, Entity entityParent) {
		super(settings, cacheDB, new ProfileRelationPhotoService(settings, serviceOperationsDispatcher, parentSchemaRow), schemaRow.id, entityProfile, entityParent);

		// Such photos always keep their aspect ratio and are limited to 296 pixels.
		isProfilePhoto = false;
	}
}
