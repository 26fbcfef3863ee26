/*
 * Photo manager for the account itself: it builds an AccountPhotoService over the dispatcher and
 * keys the photo entity by the schema name photo. The account entity serves as both payload and
 * parent.
 */
package com.alnolia.managers;

import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.services.account.AccountPhotoService;
import com.alnolia.utilities.Settings;

public class AccountPhotoManager extends PhotoManager<Account> {

	public AccountPhotoManager(Settings settings, CacheDB cache, OperationsDispatcherService serviceOperationsDispatcher, Entity entityAccount) {
		super(settings, cache, new AccountPhotoService(settings, serviceOperationsDispatcher), SchemaRow.Name.photo.name(), entityAccount, entityAccount);
		// Set after super returns, so it takes effect for cropping and sizing, which read it
		// later.
		isProfilePhoto = true;
	}
}
