/*
 * Sends account photo changes to /v2/account/photo through the inherited sendRequest pipeline.
 * Both methods build a DataItem body from the photo and its parent entity with prepareBodyToSend.
 * They then pass an OperationHandler whose onPrepare writes the photo's client key onto the
 * Operation: as the inserted key for a new photo, and as the deleted key for a removal.
 */
package com.alnolia.services.account;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceInterface;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseItemDeleted;
import com.alnolia.utilities.Settings;

public class AccountPhotoService extends ICVService implements ICVServiceInterface.ICVServicePhoto<Account> {

    public AccountPhotoService(Settings settings, OperationsDispatcherService serviceOperationsDispatcher) {
        super(settings, serviceOperationsDispatcher);
    }

    protected String getCommonURLRequest() {
        return "/v2/account/photo";
    }

    @Override
    public void savePhoto(final Entity entityPhoto, Entity entityParent, Entity entityPayload) {
        // A null client key means the photo is new; the flag is taken before the body is built and
        // is what onPrepare checks later.
        boolean isNew = entityPhoto.clientKey == null;
        DataItem body = prepareBodyToSend(entityPhoto, entityParent, false, true);
        if (!isNew) {
            prepareBodyToSend(entityPhoto, entityParent, false, true);
        }
        // The enabled key is dropped from the body, so the POST never carries it.
        body.remove(DataItem.Key.enabled.name());

        sendRequest(getCommonURLRequest(), null, body, ResponseItem.class, ICVServiceTask.RequestMethod.POST, null, new OperationHandler() {
            @Override
            public void onPrepare(Operation operation) {
                if (isNew) {
                    operation.insertedEntityClientKey = entityPhoto.clientKey;
                }
            }
        });
    }

    @Override
    public void deletePhoto(final Entity entityPhoto, Entity entityParent, Entity entityPayload) {
        // Removal uses the same path as a PUT, with the two flags to prepareBodyToSend swapped
        // relative to savePhoto and the reply read as ResponseItemDeleted.
        DataItem body = prepareBodyToSend(entityPhoto, entityParent, true, false);
        sendRequest(getCommonURLRequest(), null, body, ResponseItemDeleted.class, ICVServiceTask.RequestMethod.PUT, null, new OperationHandler() {
            @Override
            public void onPrepare(Operation operation) {
                operation.deletedEntityClientKey = entityPhoto.clientKey;
            }
        });
    }

}
