/*
 * Saves and deletes photos attached to a parent entity, while a separate payload entity supplies
 * the base request parameters. Both methods add the parent's client key as a parent request
 * parameter and build the body from the photo and parent. They send to a URL made of the parent
 * schema row's URL plus the photo's type. Their onPrepare callbacks register both the payload's
 * and the parent's client keys on the Operation. Saves use POST and deletions PUT, and both expect
 * a ResponseListItems.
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
import com.alnolia.services.ResponseListItems;
import com.alnolia.utilities.Settings;

public class ProfileRelationPhotoService extends ICVService implements ICVServiceInterface.ICVServicePhoto<Profile> {

    /**
     * Only its URL is used, as the prefix of each type-specific request URL.
     */
    private SchemaRow parentSchemaRow;

    public ProfileRelationPhotoService(Settings settings,
                                       OperationsDispatcherService serviceOperationsDispatcher,
                                       SchemaRow parentSchemaRow) {
        super(settings, serviceOperationsDispatcher);
        this.parentSchemaRow = parentSchemaRow;
    }

    @Override
    public void savePhoto(final Entity entityPhoto, final Entity entityParent, final Entity entityPayload) {

        DataItem requestParams = getRequestParameters(entityPayload);
        // Put after getRequestParameters, so this value replaces any parent entry that call may
        // already hold.
        requestParams.put(Operation.HeaderProperty.parent.name(), entityParent.clientKey);

        // A photo with no client key yet is treated as new, so only then is it recorded as the
        // inserted entity.
        final boolean isNew = (entityPhoto.clientKey == null);

        // Body
        DataItem bodyToSend = prepareBodyToSend(entityPhoto, entityParent, false, true);
        if (!isNew) { prepareBodyToSend(entityPhoto, entityParent, false, true); }
        // The save body never carries the enabled key; the delete body is left as prepared.
        bodyToSend.remove(DataItem.Key.enabled.name());

        // With a parent URL of items and a photo type of cover, the request goes to items/cover.
        sendRequest(parentSchemaRow.url + "/" + entityPhoto.type,
                null,
                bodyToSend,
                ResponseListItems.class,
                ICVServiceTask.RequestMethod.POST,
                requestParams,
                new ICVService.OperationHandler() {
                    @Override
                    public void onPrepare(Operation operation) {
                        if (isNew) { operation.insertedEntityClientKey = entityPhoto.clientKey; }
                        // The payload key is added before the parent key, so the Operation lists
                        // both, in that order.
                        operation.entitiesClientKeyBefore.add(entityPayload.clientKey);
                        operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                    }
                });
    }

    @Override
    public void deletePhoto(final Entity entityPhoto, final Entity entityParent, final Entity entityPayload) {

        DataItem requestParams = getRequestParameters(entityPayload);
        requestParams.put(Operation.HeaderProperty.parent.name(), entityParent.clientKey);

        // Body
        DataItem bodyToSend = prepareBodyToSend(entityPhoto, entityParent, true, false);

        // Deletion is a PUT with the body flags reversed from savePhoto (true, false), sent to the
        // same type-specific URL.
        sendRequest(parentSchemaRow.url + "/" + entityPhoto.type,
                null,
                bodyToSend,
                ResponseListItems.class,
                ICVServiceTask.RequestMethod.PUT,
                requestParams,
                new ICVService.OperationHandler() {
                    @Override
                    public void onPrepare(Operation operation) {
                        operation.entitiesClientKeyBefore.add(entityPayload.clientKey);
                        operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                        // The photo's key is read when onPrepare runs and marks the deleted
                        // entity.
                        operation.deletedEntityClientKey = entityPhoto.clientKey;
                    }
                });
    }

    @Override
    protected String getCommonURLRequest() {
        // Requests in this class build their URL from parentSchemaRow and the photo type, not from
        // this method.
        return null;
    }
}
