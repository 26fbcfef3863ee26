/*
 * Contract for services that accept a response listener. It includes a photo variant that saves or
 * deletes a photo entity, given its parent and payload entities.
 */
package com.alnolia.services;

import com.alnolia.cache.Entity;

/**
 * ICVService interface
 */
public interface ICVServiceInterface {

    void setServiceListener(ICVServiceTask.ServiceListener listener);

    public interface ICVServicePhoto<R extends ICVServiceTask.Payload> extends ICVServiceInterface {
        void savePhoto(Entity entityPhoto, Entity entityParent, Entity entityPayload);

        void deletePhoto(Entity entityPhoto, Entity entityParent, Entity entityPayload);
    }

}
