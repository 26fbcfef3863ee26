/*
 * Sends profile photo saves and deletions to the URL held by a schema row, using the request
 * machinery inherited from ICVService. Each method builds request parameters from the profile
 * entity and a body from the photo and profile. It then passes sendRequest an OperationHandler
 * whose onPrepare records client keys on the queued Operation. Saves go out as POST and deletions
 * as PUT, both to the same URL.
 */
package com.alnolia.services.profile;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceInterface;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseItemDeleted;
import com.alnolia.utilities.Settings;

public class ProfilePhotoService extends ICVService implements ICVServiceInterface.ICVServicePhoto<Profile> {

    /**
     * Supplies the endpoint URL for every request; set once in the constructor.
     */
    private SchemaRow schemaRow;

    public ProfilePhotoService(Settings settings,
                               OperationsDispatcherService serviceOperationsDispatcher,
                               SchemaRow schemaRow) {
        super(settings, serviceOperationsDispatcher);
        this.schemaRow = schemaRow;
    }

    @Override
    public void savePhoto(final Entity entityPhoto, final Entity entityParent, final Entity entityProfile) {

        DataItem requestParams = getRequestParameters(entityProfile);
        // Worked out before anything is sent: a photo with no client key counts as new, and only
        // then does onPrepare record it as the inserted entity.
        final boolean isNew = (entityPhoto.clientKey == null);

        // Body
        DataItem bodyToSend = prepareBodyToSend(entityPhoto, entityProfile, false, true);
        if (!isNew) { prepareBodyToSend(entityPhoto, entityProfile, false, true); }
        // Only the save body loses the enabled key; the delete body keeps whatever
        // prepareBodyToSend put there.
        bodyToSend.remove(DataItem.Key.enabled.name());

        sendRequest(getCommonURLRequest(),
                null,
                bodyToSend,
                ResponseItem.class,
                ICVServiceTask.RequestMethod.POST,
                requestParams,
                new ICVService.OperationHandler() {
                    @Override
                    public void onPrepare(Operation operation) {
                        // onPrepare reads entityPhoto.clientKey when it runs, not when savePhoto
                        // was called; isNew is the flag captured earlier.
                        if (isNew) { operation.insertedEntityClientKey = entityPhoto.clientKey; }
                        operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                    }
                });
    }

    @Override
    public void deletePhoto(final Entity entityPhoto, final Entity entityParent, final Entity entityProfile) {

        DataItem requestParams = getRequestParameters(entityProfile);

        // Body
        DataItem bodyToSend = prepareBodyToSend(entityPhoto, entityProfile, true, false);

        // Deletion is a PUT with a body prepared using the opposite flags to savePhoto (true,
        // false), and expects a ResponseItemDeleted.
        sendRequest(getCommonURLRequest(),
                null,
                bodyToSend,
                ResponseItemDeleted.class,
                ICVServiceTask.RequestMethod.PUT,
                requestParams,
                new ICVService.OperationHandler() {
                    @Override
                    public void onPrepare(Operation operation) {
                        // Unlike savePhoto, which registers the profile's key, deletion registers
                        // the parent's key and marks the photo's key as deleted.
                        operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                        operation.deletedEntityClientKey = entityPhoto.clientKey;
                    }
                });
    }

    @Override
    protected String getCommonURLRequest() {
        return schemaRow.url;
    }
}
