/*
 * Base for services that call the REST backend. Subclasses supply a common URL, build request
 * bodies from cached entities and submit them as Operation objects to the dispatcher. A body is a
 * copy of an entity's value, taken after the entity's version has been raised; the entity is then
 * saved to the cache. The dispatcher receives whatever listener setServiceListener last stored at
 * the time of sending.
 */
package com.alnolia.services;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.utilities.Settings;

public abstract class ICVService {

    protected Settings settings;

    protected OperationsDispatcherService serviceOperationsDispatcher;

    private ICVServiceTask.ServiceListener listener;

    public ICVService(Settings settings, OperationsDispatcherService serviceOperationsDispatcher) {
        this.settings = settings;
        this.serviceOperationsDispatcher = serviceOperationsDispatcher;
    }

    protected abstract String getCommonURLRequest();

    /**
     * Every request from this base carries the profile's client key under the profile header name.
     * Subclasses can override this to add more parameters.
     */
    protected DataItem getRequestParameters(Entity entityProfile) {
        DataItem requestParameters = new DataItem();
        requestParameters.put(Operation.HeaderProperty.profile.name(), entityProfile.clientKey);
        return requestParameters;
    }

    /**
     * The parent's version is raised and saved when the child is new (no client key yet), is being
     * deleted, or upgradeEventually is set; the child then records that new parent version. The
     * body always drops id, and it drops entityVersion whenever the child is new, deleted or
     * upgraded.
     */
    protected DataItem prepareBodyToSend(Entity entity, Entity entityParent, boolean isDeleted, boolean upgradeEventually) {
        boolean isNew = entity.clientKey == null;

        entity.isDeleted = isDeleted;

        if (isNew || isDeleted || upgradeEventually) {
            entityParent.value.upgradeEntityVersion();
            entity.value.setParentEntityVersion(entityParent.value.getEntityVersion());
            serviceOperationsDispatcher.cacheDB.saveEntity(entityParent);
        }

        // This call also raises the child's own version and saves the child, after the parent save
        // above.
        DataItem result = prepareBodyToSend(entity);

        if (isDeleted) {
            // A deletion sends only the reduced form returned by getServerEntityWithoutInfo.
            result = result.getServerEntityWithoutInfo();
            result.remove(DataItem.Key.entityVersion.name());
        } else {
            if (isNew || upgradeEventually) {
                result.remove(DataItem.Key.entityVersion.name());
            }
        }

        // The id key, filled from clientKey by the overload below, is removed here, so it never
        // appears in this body.
        result.remove(DataItem.Key.id.name());

        return result;
    }

    protected DataItem prepareBodyToSend(Entity entity) {
        return prepareBodyToSend(entity, true);
    }

    /**
     * The version is raised on the entity's own value before the copy is made, so the copy is
     * taken after the increment; for example, version 3 becomes 4 in the copy. The copy gets the
     * client key as its id when one exists. Passing saveToDB as false skips the cache save.
     */
    protected DataItem prepareBodyToSend(Entity entity, boolean saveToDB) {
        DataItem item = (DataItem) entity.value;
        item.upgradeEntityVersion();

        item = item.copy();

        if (entity.clientKey != null) {
            item.setString(DataItem.Key.id.name(), entity.clientKey);
        }

        if (saveToDB) {
            serviceOperationsDispatcher.cacheDB.saveEntity(entity);
        }

        return item;
    }

    /**
     * Secured sends go through the private overload with isSecured true; only this overload
     * accepts an OperationHandler.
     */
    public void sendRequest(String url, String queryParameters, ICVServiceTask.Payload body, Class<?> resultClass, ICVServiceTask.RequestMethod method, DataItem header, OperationHandler operationHandler) {
        sendRequest(url, queryParameters, body, resultClass, method, header, true, operationHandler);
    }

    public void sendRequest(String url, String queryParameters, ICVServiceTask.Payload body, Class<?> resultClass, ICVServiceTask.RequestMethod method, DataItem header) {
        sendRequest(url, queryParameters, body, resultClass, method, header, true, null);
    }

    /**
     * Sets isSecured to false, and ICVServiceTask adds the restAuthToken header only when
     * isSecured is true.
     */
    public void sendPublicRequest(String url, String queryParameters, ICVServiceTask.Payload body, Class<?> resultClass, ICVServiceTask.RequestMethod method, DataItem header) {
        sendRequest(url, queryParameters, body, resultClass, method, header, false, null);
    }

    private void sendRequest(String url, String queryParameters, ICVServiceTask.Payload body, Class<?> resultClass, ICVServiceTask.RequestMethod method, DataItem header, boolean isSecured, OperationHandler operationHandler) {
        Operation operation = new Operation();
        operation.method = method.name();
        operation.url = url;
        operation.queryParameters = queryParameters;
        operation.header = header;
        operation.body = body;
        operation.isSecured = isSecured;
        operation.responseClass = resultClass;

        // The handler receives the fully built operation and can change it before dispatch.
        if (operationHandler != null) {
            operationHandler.onPrepare(operation);
        }

        // With no dispatcher, the operation is built but dropped, and no listener callback fires.
        if (serviceOperationsDispatcher != null) {
            serviceOperationsDispatcher.performOperation(operation, listener);
        }
    }

    public void setServiceListener(ICVServiceTask.ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Hook that lets a caller adjust an Operation between building and dispatch.
     */
    public interface OperationHandler {
        void onPrepare(Operation operation);
    }

}
