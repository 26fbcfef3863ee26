/*
 * Queues profile edits for the server. Each public method picks a URL (a fixed v2 path, a schema
 * row's or section's url, or a suffix on one), an HTTP method, an optional query string, a body
 * and request properties naming the profile. It then calls the inherited sendRequest. Methods that
 * touch cached entities pass an OperationHandler whose onPrepare fills in the Operation:
 * insertedEntityClientKey, deletedEntityClientKey and the client keys listed in
 * entitiesClientKeyBefore. Some methods change entities before sending: delete and
 * associateProject save to the cache database, and the two list methods renumber items by their
 * position.
 */
package com.alnolia.services.profile;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.model.profile.Profile;
import com.alnolia.model.profile.ProfileToCreate;
import com.alnolia.model.profile.ProfileToCreateNotLocalized;
import com.alnolia.model.profile.Reorder;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseItemDeleted;
import com.alnolia.services.ResponseListItems;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.social.EngineSocialNetwork;

import java.util.List;

public class ProfileService extends ICVService {

    /**
     * The enum constant's name gives "/v1/profile"; the v2 methods below build their own paths
     * rather than using this base.
     */
    @Override
    protected String getCommonURLRequest() {
        return "/v1/" + DataItem.Key.profile.name();
    }

    /**
     * Puts the profile's id under the "profile" key; the other methods send this as the request
     * properties that tie a request to one profile.
     */
    protected DataItem getRequestParameters(final Profile profile) {
        DataItem requestProperties = new DataItem();
        requestProperties.put(DataItem.Key.profile.name(), profile.getId());
        return requestProperties;
    }

    public ProfileService(final Settings settings, final OperationsDispatcherService serviceOperationsDispatcher) {
        super(settings, serviceOperationsDispatcher);
    }

    /**
     * Sends the profile entity with PUT, either whole or as one property. A null schemaRow sends
     * to /v2/profile, otherwise to the row's url.
     */
    public void modify(final Entity entityProfile, final SchemaRow schemaRow, final String property) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        String url = null;
        if (schemaRow == null) {
            url = "/v2/" + DataItem.Key.profile.name();
        } else {
            url = schemaRow.url;
        }

        String query = null;
        // For a property named "headline" the query becomes "property=headline"; a null property
        // sends no query.
        if (property != null) {
            query = "property=" + property;
        }
        DataItem item = prepareBodyToSend(entityProfile);
        // Narrows the body to one field. It starts from getServerEntityWithoutInfo, copies that
        // property's value across from the full body, and drops id and parentEntityVersion.
        if (property != null) {
            DataItem itemProperty = item.getServerEntityWithoutInfo();
            itemProperty.put(property, item.get(property));
            itemProperty.remove(DataItem.Key.id.name());
            itemProperty.remove(DataItem.Key.parentEntityVersion.name());
            item = itemProperty;
        }
        // Only the profile's client key is recorded, as no other entity is part of this request.
        sendRequest(url, query, item, ResponseItem.class, ICVServiceTask.RequestMethod.PUT, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
            }
        });
    }

    /**
     * GET of the download endpoint with this one profile id in the request properties; the
     * response carries complete profiles.
     */
    public void download(final long profileId) {
        DataItem requestProperties = new DataItem();
        requestProperties.put(DataItem.Key.profile.name(), profileId);

        final String url = "/v2/" + DataItem.Key.profile.name() + "/download";
        super.sendRequest(url, null, null, ResponseGetDownloadedProfiles.class, ICVServiceTask.RequestMethod.GET, requestProperties);

    }

    /**
     * Same GET as above but with null request properties, so no single profile id is sent.
     */
    public void download() {
        final String url = "/v2/" + DataItem.Key.profile.name() + "/download";
        super.sendRequest(url, null, null, ResponseGetDownloadedProfiles.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void importFromSN(final EngineSocialNetwork.SN sn, final ProfileToCreate profile) {
        /**
         * POST /v2/profile/{social network name, lower case}
         */
        final String url = "/v2/" + DataItem.Key.profile.name() + "/" + sn.name().toLowerCase();
        // With no language code only the name is copied into a ProfileToCreateNotLocalized, so the
        // posted body is built from that type instead of the full ProfileToCreate.
        if (profile.langCode == null) {
            ProfileToCreateNotLocalized profileNotLocalized = new ProfileToCreateNotLocalized();
            profileNotLocalized.name = profile.name;
            super.sendRequest(url, null, profileNotLocalized, ResponseGetDownloadedProfiles.class, ICVServiceTask.RequestMethod.POST, null);
        } else {
            super.sendRequest(url, null, profile, ResponseGetDownloadedProfiles.class, ICVServiceTask.RequestMethod.POST, null);
        }
    }

    public void importFromEuropass(final String fileBase64) {

        /**
         * POST /v2/profile/europass
         */
        final String url = "/v2/" + DataItem.Key.profile.name() + "/europass";
        DataItem item = new DataItem();
        // The base64 text goes under the value key; no handler is passed, so no client keys are
        // recorded on the operation.
        item.setString(DataItem.Key.value.name(), fileBase64);
        super.sendRequest(url, null, item, ResponseGetDownloadedProfiles.class, ICVServiceTask.RequestMethod.POST, null);
    }

    /**
     * Posts the new profile to /v2/profile; onPrepare records the local entity's client key as the
     * inserted one.
     */
    public void add(final Entity entityProfile, final ProfileToCreate profile) {
        sendRequest("/v2/" + DataItem.Key.profile.name(), null, profile, ResponseItem.class, ICVServiceTask.RequestMethod.POST, null, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.insertedEntityClientKey = entityProfile.clientKey;
            }
        });
    }

    /**
     * Posts toProfile with fromProfile's id in the request properties; without a handler no cached
     * keys are tied to this request.
     */
    public void duplicate(final Profile fromProfile, final ProfileToCreate toProfile) {
        final String url = "/v2/" + DataItem.Key.profile.name() + "/duplicate";
        Class<ResponseGetDownloadedProfiles> responseClass = ResponseGetDownloadedProfiles.class;
        DataItem requestProperties = getRequestParameters(fromProfile);
        sendRequest(url, null, toProfile, responseClass, ICVServiceTask.RequestMethod.POST, requestProperties);
    }

    public void delete(final Entity entityProfile) {
        // The entity is marked deleted and saved to the cache before the request is queued, so the
        // cache shows the deletion at once. The request itself is a POST with no body.
        DataItem requestProperties = getRequestParameters(entityProfile);
        entityProfile.isDeleted = true;
        serviceOperationsDispatcher.cacheDB.saveEntity(entityProfile);
        sendRequest("/v2/" + DataItem.Key.profile.name(), null, null, ResponseItemDeleted.class, ICVServiceTask.RequestMethod.POST, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.deletedEntityClientKey = entityProfile.clientKey;
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
            }
        });
    }

    /**
     * Posts one item to the row's url in one of two forms. A normal item is addressed by the query
     * "property=<row id>". A custom-section item instead puts the entity's own client key under
     * the parent request property and sends a narrowed body.
     */
    public void saveItem(final Entity entityProfile, final SchemaRow schemaRow, final Entity entity, boolean isFromCustomSection) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        if (isFromCustomSection) {
            requestProperties.put(Operation.HeaderProperty.parent.name(), entity.clientKey);
        }

        String url = schemaRow.url;
        String query = null;
        if (!isFromCustomSection) {
            query = "property=" + schemaRow.id;
        }
        DataItem body = prepareBodyToSend(entity);
        // The custom body is the server entity copy without parentEntityVersion, with the value
        // field copied back from the full body.
        if (isFromCustomSection) {
            DataItem bodyCustomItem = body.getServerEntityWithoutInfo();
            bodyCustomItem.remove(DataItem.Key.parentEntityVersion.name());
            bodyCustomItem.put(DataItem.Key.value.name(), body.get(DataItem.Key.value.name()));
            body = bodyCustomItem;
        }

        // The item is recorded as inserted, and both the profile and the item are listed before
        // it.
        sendRequest(url, query, body, ResponseItem.class, ICVServiceTask.RequestMethod.POST, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.insertedEntityClientKey = entity.clientKey;
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                operation.entitiesClientKeyBefore.add(entity.clientKey);
            }
        });
    }

    /**
     * Posts the entity to the section row's url, naming the target list by attribute: an attribute
     * named "skills" gives "property=skills".
     */
    public void saveFixedListItem(final Entity entityProfile, final SchemaRow sectionRow, final SchemaAttribute attr, final Entity entity) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        String url = sectionRow.url;
        String query = "property=" + attr.name;
        ICVServiceTask.RequestMethod method = ICVServiceTask.RequestMethod.POST;

        DataItem item = prepareBodyToSend(entity);

        sendRequest(url, query, item, ResponseItem.class, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.insertedEntityClientKey = entity.clientKey;
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                operation.entitiesClientKeyBefore.add(entity.clientKey);
            }
        });
    }

    /**
     * Chooses the method and response type from the row type and isNew. DIRECT_DETAIL rows always
     * POST and read a ResponseItem. Other rows PUT an existing item, naming it under the object
     * property. New items are sent with POST and read a ResponseListItems.
     */
    public void saveListItem(final Entity entityProfile, final Entity entityParent, final SchemaRow sectionRow, final Entity entity, final boolean isNew,
            final boolean isFromCustomSection) {
        DataItem requestProperties = getRequestParameters(entityProfile);

        String url = sectionRow.url;
        Class responseClass = ResponseItem.class;
        ICVServiceTask.RequestMethod method = null;
        if (SchemaRow.Type.DIRECT_DETAIL.is(sectionRow.type)) {
            method = ICVServiceTask.RequestMethod.POST;
        } else {
            if (isNew == false) {
                method = ICVServiceTask.RequestMethod.PUT;
                requestProperties.put(Operation.HeaderProperty.object.name(), entity.clientKey);
            } else {
                method = ICVServiceTask.RequestMethod.POST;
                // The parent link is written into the entity's value before the body is built
                // below, so the body carries educationId or positionId. A parent of any other type
                // sets neither field.
                if (entityParent != null) {
                    DataItem item = (DataItem) entity.value;
                    if (SchemaRow.Name.education.is(entityParent.type)) {
                        item.setString(DataItem.Key.educationId.name(), entityParent.clientKey);
                    } else if (SchemaRow.Name.position.is(entityParent.type)) {
                        item.setString(DataItem.Key.positionId.name(), entityParent.clientKey);
                    }
                }
                responseClass = ResponseListItems.class;
            }
        }
        DataItem item = prepareBodyToSend(entity);
        // Custom sections need a non-null entityParent: its client key is sent as customSRowId,
        // and parentEntityVersion is removed from the body.
        if (isFromCustomSection) {
            item.setString(DataItem.Key.customSRowId.name(), entityParent.clientKey);
            item.remove(DataItem.Key.parentEntityVersion.name());
        }
        sendRequest(url, null, item, responseClass, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                // Only new items are recorded as inserted; the parent key is listed only when a
                // parent was given.
                if (isNew) {
                    operation.insertedEntityClientKey = entity.clientKey;
                }
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                if (entityParent != null) {
                    operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                }
                operation.entitiesClientKeyBefore.add(entity.clientKey);
            }
        });
    }

    public void saveListItems(final Entity entityProfile, final Entity entityParent, final SchemaRow sectionRow, final Entity entityToDelete,
            final List<Entity> entitiesReordered) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        // Each entity's order is reset to its list index, so three entities get 0, 1 and 2. The
        // body is sent as a Reorder of their server copies without info.
        DataItem items[] = new DataItem[entitiesReordered.size()];
        for (int i = 0; i < entitiesReordered.size(); i++) {
            Entity entity = entitiesReordered.get(i);
            entity.value.setOrder(i);
            DataItem item = prepareBodyToSend(entity);
            items[i] = item.getServerEntityWithoutInfo();
        }
        Reorder reorder = new Reorder();
        reorder.reordering = items;

        String url = sectionRow.url;
        // The deleted entity is named under the object property; its own body is not part of the
        // Reorder sent.
        if (entityToDelete != null) {
            entityToDelete.isDeleted = true;
            prepareBodyToSend(entityToDelete);
            requestProperties.put(Operation.HeaderProperty.object.name(), entityToDelete.clientKey);
        }
        // With a parent, delete and reorder go to "...ByParent" paths. For example, row url "/x",
        // no deletion and parent type "position" give "/x/reorderByParent?parentType=position".
        // Without a parent only a reorder adds "/reorder", and a deletion keeps the row url as is.
        if (entityParent != null) {
            requestProperties.put(Operation.HeaderProperty.parent.name(), entityParent.clientKey);
            if (entityToDelete != null) {
                url += "/delete";
            } else {
                url += "/reorder";
            }
            url += "ByParent?parentType=" + entityParent.type;
        } else if (entityToDelete == null) {
            url += "/reorder";
        }
        ICVServiceTask.RequestMethod method = null;
        // Deleting uses POST; a pure reorder uses PUT.
        if (entityToDelete != null) {
            method = ICVServiceTask.RequestMethod.POST;
        } else {
            method = ICVServiceTask.RequestMethod.PUT;
        }
        sendRequest(url, null, reorder, ResponseListItems.class, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                // The deleted entity, the profile, the parent if any and every reordered entity
                // are all listed before this operation.
                if (entityToDelete != null) {
                    operation.deletedEntityClientKey = entityToDelete.clientKey;
                    operation.entitiesClientKeyBefore.add(entityToDelete.clientKey);
                }
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                if (entityParent != null) {
                    operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                }
                for (Entity entity : entitiesReordered) {
                    operation.entitiesClientKeyBefore.add(entity.clientKey);
                }
            }
        });
    }

    /**
     * Posts a relation to "<parent row url>/<relation row id>". A registry parent sends no parent
     * property and reads a ResponseItem; any other parent sends its client key and reads a
     * ResponseListItems.
     */
    public void saveRelation(final Entity entityProfile, final SchemaRow parentSchemaRow, final Entity entityParent, final SchemaRow relationRow, final Entity entity) {
        DataItem requestProperties = getRequestParameters(entityProfile);

        if (SchemaRow.Name.registry.is(parentSchemaRow.id) == false) {
            requestProperties.put(Operation.HeaderProperty.parent.name(), entityParent.clientKey);
        }

        String url = parentSchemaRow.url + "/" + relationRow.id;

        ICVServiceTask.RequestMethod method = null;
        // isNew is taken from clientKey being null before the body is built, and onPrepare uses
        // this captured value.
        boolean isNew = entity.clientKey == null ? true : false;
        method = ICVServiceTask.RequestMethod.POST;
        // The body is built with the parent entity and differs from deleteRelation's call only in
        // the third flag.
        DataItem body = prepareBodyToSend(entity, entityParent, false, false);
        Class responseClass = SchemaRow.Name.registry.is(parentSchemaRow.id) == false ? ResponseListItems.class : ResponseItem.class;
        sendRequest(url, null, body, responseClass, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                if (isNew) {
                    operation.insertedEntityClientKey = entity.clientKey;
                }
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                operation.entitiesClientKeyBefore.add(entity.clientKey);
            }
        });
    }

    /**
     * Same URL, parent rule and response choice as saveRelation, but sent with PUT and the third
     * prepareBodyToSend flag set to true.
     */
    public void deleteRelation(final Entity entityProfile, final SchemaRow parentSchemaRow, final Entity entityParent, final SchemaRow relationRow, final Entity entity) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        if (SchemaRow.Name.registry.is(parentSchemaRow.id) == false) {
            requestProperties.put(Operation.HeaderProperty.parent.name(), entityParent.clientKey);
        }
        String url = parentSchemaRow.url + "/" + relationRow.id;
        ICVServiceTask.RequestMethod method = ICVServiceTask.RequestMethod.PUT;

        DataItem body = prepareBodyToSend(entity, entityParent, true, false);
        sendRequest(url, null, body, SchemaRow.Name.registry.is(parentSchemaRow.id) == false ? ResponseListItems.class : ResponseItem.class, method, requestProperties,
                new OperationHandler() {

                    @Override
                    public void onPrepare(Operation operation) {
                        // The relation entity is recorded as deleted, and only the profile and
                        // parent are listed before it.
                        operation.deletedEntityClientKey = entity.clientKey;
                        operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                        operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                    }
                });
    }

    /**
     * Posts itemSettings as given, not through prepareBodyToSend, with "property=<name>" when a
     * property is named.
     */
    public void saveSettingsItem(final Entity entityProfile, final SchemaRow schemaRow, final DataItem itemSettings, String property) {
        DataItem requestProperties = getRequestParameters(entityProfile);
        String url = schemaRow.url;
        sendRequest(url, property == null ? null : "property=" + property, itemSettings, ResponseItem.class, ICVServiceTask.RequestMethod.POST, requestProperties,
                new OperationHandler() {

                    @Override
                    public void onPrepare(Operation operation) {
                        operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                    }
                });
    }

    /**
     * Same as saveSettingsItem except that it sends with PUT.
     */
    public void deleteSettingsItem(final Entity entityProfile, final SchemaRow schemaRow, final DataItem itemSettings, String property) {
        DataItem requestProperties = getRequestParameters(entityProfile);

        String url = schemaRow.url;
        ICVServiceTask.RequestMethod method = ICVServiceTask.RequestMethod.PUT;
        sendRequest(url, property == null ? null : "property=" + property, itemSettings, ResponseItem.class, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
            }
        });
    }

    public void saveCustomSection(final Entity entityProfile, final SchemaSection schemaSection, final Entity entity) {

        DataItem requestProperties = getRequestParameters(entityProfile);

        String url = schemaSection.url;

        ICVServiceTask.RequestMethod method = ICVServiceTask.RequestMethod.POST;
        // A null clientKey means a new section, which is posted and reads a ResponseListItems.
        // Otherwise the section is named under the object property and sent with PUT, reading a
        // ResponseItem.
        boolean isNew = entity.clientKey == null ? true : false;
        if (isNew == false) {
            requestProperties.put(Operation.HeaderProperty.object.name(), entity.clientKey);
            method = ICVServiceTask.RequestMethod.PUT;
        }
        DataItem body = prepareBodyToSend(entity);
        Class responseClass = isNew ? ResponseListItems.class : ResponseItem.class;

        sendRequest(url, null, body, responseClass, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                // A new section is recorded as inserted; an existing one is listed before the
                // operation instead.
                if (isNew) {
                    operation.insertedEntityClientKey = entity.clientKey;
                } else {
                    operation.entitiesClientKeyBefore.add(entity.clientKey);
                }
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
            }
        });
    }

    /**
     * Deleting one custom section and reordering the rest share one POST to the section's url,
     * with no path suffix as in saveListItems.
     */
    public void saveCustomSectionsList(final Entity entityProfile, final SchemaSection schemaSection, final Entity entityToDelete, final List<Entity> entitiesReordered) {
        DataItem requestProperties = getRequestParameters(entityProfile);

        if (entityToDelete != null) {
            // Marked deleted in the cache at once, as saveListItems does, so that it is not listed
            // again before the sync.
            entityToDelete.isDeleted = true;
            prepareBodyToSend(entityToDelete);
            requestProperties.put(Operation.HeaderProperty.object.name(), entityToDelete.clientKey);
        }
        String url = schemaSection.url;

        DataItem items[] = new DataItem[entitiesReordered.size()];
        // Orders are renumbered from 0 by list position before each server copy is added to the
        // Reorder body.
        for (int i = 0; i < entitiesReordered.size(); i++) {
            Entity entity = entitiesReordered.get(i);
            entity.value.setOrder(i);
            DataItem item = prepareBodyToSend(entity);
            items[i] = item.getServerEntityWithoutInfo();
        }
        Reorder body = new Reorder();
        body.reordering = items;

        ICVServiceTask.RequestMethod method = ICVServiceTask.RequestMethod.POST;
        sendRequest(url, null, body, ResponseListItems.class, method, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                if (entityToDelete != null) {
                    operation.deletedEntityClientKey = entityToDelete.clientKey;
                    operation.entitiesClientKeyBefore.add(entityToDelete.clientKey);
                }
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                for (Entity entity : entitiesReordered) {
                    operation.entitiesClientKeyBefore.add(entity.clientKey);
                }
            }
        });
    }

    /**
     * GET of /v2/cv/doc for the profile, read as a ResponseExportWord, with the profile listed
     * before the operation.
     */
    public void exportWord(final Entity entityProfile) {

        Class<ResponseExportWord> responseClass = ResponseExportWord.class;

        DataItem requestProperties = getRequestParameters(entityProfile);
        String url = "/v2/cv/doc";
        sendRequest(url, null, null, responseClass, ICVServiceTask.RequestMethod.GET, requestProperties, new OperationHandler() {

            @Override
            public void onPrepare(Operation operation) {
                operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
            }
        });
    }

    /**
     * Links a project to an education or position entry, first in the cache, then on the server.
     * The parent's client key goes into educationId or positionId, the version is raised, and the
     * parent keys are set before the entity is saved.
     */
    public void associateProject(final SchemaRow schemaRow, final Entity entityProject, final Entity entityParent, final Entity entityProfile) {
        DataItem item = (DataItem) entityProject.value;
        if (SchemaRow.Name.education.is(entityParent.type)) {
            item.setString(DataItem.Key.educationId.name(), entityParent.clientKey);
        } else if (SchemaRow.Name.position.is(entityParent.type)) {
            item.setString(DataItem.Key.positionId.name(), entityParent.clientKey);
        }
        // Raising the version before the request properties are filled means setEntityVersion
        // below sends the new version.
        entityProject.value.upgradeEntityVersion();
        entityProject.clientParentKey = entityParent.clientKey;
        entityProject.serverParentKey = entityParent.serverKey;
        serviceOperationsDispatcher.cacheDB.saveEntity(entityProject);

        DataItem requestProperties = getRequestParameters(entityProfile);
        // The PUT names parent, project and version in the request properties, with the parent's
        // type as the query, and has no body.
        requestProperties.setString(Operation.HeaderProperty.parent.name(), entityParent.clientKey);
        requestProperties.setString(DataItem.Key.project.name(), entityProject.clientKey);
        requestProperties.setEntityVersion(entityProject.value.getEntityVersion());
        String query = "parentType=" + entityParent.type;
        sendRequest("/v2/" + DataItem.Key.profile.name() + "/project" + "/addTo", query, null, ResponseExportWord.class, ICVServiceTask.RequestMethod.PUT,
                requestProperties, new OperationHandler() {

                    @Override
                    public void onPrepare(Operation operation) {
                        operation.entitiesClientKeyBefore.add(entityProfile.clientKey);
                        operation.entitiesClientKeyBefore.add(entityParent.clientKey);
                        operation.entitiesClientKeyBefore.add(entityProject.clientKey);
                    }
                });

    }

}
