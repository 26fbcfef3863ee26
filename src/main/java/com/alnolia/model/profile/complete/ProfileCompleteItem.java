/*
 * Base for the profile entities in this package. It carries the id and the two version counters
 * that the cache reads through Entity.ServerEntity. It also inherits JSON serialization from
 * RequestPayload, so any subclass can be sent as a request body.
 */
package com.alnolia.model.profile.complete;

import com.alnolia.cache.Entity;
import com.alnolia.services.RequestPayload;

public class ProfileCompleteItem extends RequestPayload implements Entity.ServerEntity {
    public long id;
    public long entityVersion;
    public long parentEntityVersion;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getOrder() {
        // Order is not stored: this getter always gives 0, and setOrder ignores its argument.
        return 0L;
    }

    @Override
    public long getEntityVersion() {
        return entityVersion;
    }

    @Override
    public long getParentEntityVersion() {
        return parentEntityVersion;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setOrder(long order) {
    }

    @Override
    public void setEntityVersion(long entityVersion) {
        this.entityVersion = entityVersion;
    }

    @Override
    public void setParentEntityVersion(long parentEntityVersion) {
        this.parentEntityVersion = parentEntityVersion;
    }

    @Override
    public void upgradeEntityVersion() {
        // Increments by one, so a version of 4 becomes 5.
        entityVersion++;
    }
}
