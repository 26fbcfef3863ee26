/*
 * Keeps a per-account local cache in SQLite with two tables: entities, a tree of server objects
 * stored as JSON alongside the class name needed to rebuild them, and operations, queued requests
 * read back in timestamp order. Rows are linked by client keys, which are random UUIDs assigned on
 * first save, and by server keys, which updateEntityId fills in once they are known. saveAccount
 * and saveCompleteProfile split nested DataItem keys ending in Dto or Dtos into child rows under
 * their parent. Every method goes through one lazily opened writable handle, and any change of
 * schema version drops both tables.
 */
package com.alnolia.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.model.profile.Profile;
import com.alnolia.model.profile.complete.ProfileComplete;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CacheDB extends SQLiteOpenHelper {

    /**
     * Key suffixes that mark nested payloads to split into child rows; a key ending in Dtos does
     * not end in Dto, so the two checks never both match.
     */
    public static final String ENTITY_TYPE_DTO = "Dto";
    public static final String ENTITY_TYPE_DTOS = "Dtos";

    public static final String ENTITY_TYPE_PROFILE = "profile";
    public static final String ENTITY_TYPE_PHOTO = "photo";
    public static final String ENTITY_TYPE_EDUCATION = "education";
    public static final String ENTITY_TYPE_PROJECT = "progect";
    public static final String ENTITY_TYPE_POSITION = "position";
    public static final String ENTITY_TYPE_SIGNATURE = "signature";

    public static final String ENTITY_TYPE_ACCOUNT = "account";
    public static final String ENTITY_TYPE_CUSTOM = "custom";
    public static final String ENTITY_TYPE_CUSTOM_LABEL = "customLabel";
    
    public static final String ENTITY_TYPE_SETTINGS_KEY_OPTION = "Option";
    public static final String ENTITY_TYPE_SETTINGS_FMT = "fmt";
    public static final String ENTITY_TYPE_SETTINGS_FONT = "font";
    public static final String ENTITY_TYPE_SETTINGS_KEY_NVL_LIST = "NvlDtoList";

	public static final String DB_NAME = "icv.db";
	/**
	 * Any change to this number runs onUpgrade or onDowngrade, which discard all cached entities
	 * and queued operations.
	 */
	public static final int DB_VERSION = 10;
	private static final String TABLE_ENTITIES = "entities";
	private static final String TABLE_OPERATIONS = "operations";

	private static final String KEY_ACCOUNT_ID = "account_id"; 

	public static final String KEY_ID = "_id";
	/**
	 * These strings are the stored column names, so renaming one needs a DB_VERSION change to
	 * rebuild the tables.
	 */
	private static final String KEY_ENTITY_CLIENT_KEY = "entitiy_client_key";
	private static final String KEY_ENTITY_CLIENT_PARENT_KEY = "entity_client_parent_key";

	private static final String KEY_ENTITY_SERVER_KEY = "entity_server_key";
	private static final String KEY_ENTITY_SERVER_PARENT_KEY = "entity_server_parent_key";
	private static final String KEY_ENTITY_TYPE = "entity_type";
	private static final String KEY_ENTITY_VALUE_CLASS = "entity_value_class";
	private static final String KEY_ENTITY_VALUE = "entity_value";
	private static final String KEY_ENTITY_IS_DELETED = "entity_is_deleted";
	private static final String KEY_OPERATION_METHOD = "operation_method";
	private static final String KEY_OPERATION_URL = "operation_url";
	private static final String KEY_OPERATION_QUERY_PARAMETERS = "operation_query_parameters";
	private static final String KEY_OPERATION_HEADER= "operation_header";
	private static final String KEY_OPERATION_BODY = "operation_body";
	private static final String KEY_OPERATION_IS_SECURED = "operation_is_secured";
	private static final String KEY_OPERATION_BODY_CLASS = "operation_body_class";
	private static final String KEY_OPERATION_INSERTED_ENTITY_CLIENT_KEY = "operation_inserted_entity_client_key";
	private static final String KEY_OPERATION_DELETED_ENTITY_CLIENT_KEY = "operation_deleted_entity_client_key";
	private static final String KEY_OPERATION_ENTITIES_CLIENT_KEY_BEFORE = "operation_entities_client_key_before";
	private static final String KEY_OPERATION_RESPONSE_CLASS = "operation_response_class";
	private static final String KEY_OPERATION_TIMESTAMP= "operation_timestamp";

	/**
	 * Opened on first use by getDB and then reused by every query, insert, update and delete in
	 * this class.
	 */
	private SQLiteDatabase db;

	private SQLiteDatabase getDB() {
		if (db == null) {
			db = getWritableDatabase();
		}
		return db;
	}

	public CacheDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Server keys are integers and client keys are UUID text. entity_value holds the JSON from
		// prepareToSend, and entity_value_class holds the class name that parseEntity passes to
		// Class.forName. entity_is_deleted holds 0 or 1.
		String sql = "CREATE TABLE "+TABLE_ENTITIES +" (" +
                KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_ACCOUNT_ID +" INTEGER , "+
                KEY_ENTITY_SERVER_KEY+" INTEGER, "+
                KEY_ENTITY_SERVER_PARENT_KEY+" INTEGER, "+
                KEY_ENTITY_CLIENT_KEY+" TEXT, "+ 
                KEY_ENTITY_CLIENT_PARENT_KEY+" TEXT, "+ 
                KEY_ENTITY_TYPE+" TEXT, "+ 
                KEY_ENTITY_IS_DELETED+" INTEGER, "+ 
                KEY_ENTITY_VALUE+" TEXT, "+
                KEY_ENTITY_VALUE_CLASS+" TEXT "+
                ")";
		db.execSQL(sql);

		// The before-keys column holds comma-joined client keys, and the timestamp sets the replay
		// order in loadOperations.
		sql = "CREATE TABLE "+TABLE_OPERATIONS +" (" + 
                KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                KEY_ACCOUNT_ID +" INTEGER , "+
                KEY_OPERATION_METHOD+" TEXT, "+
                KEY_OPERATION_HEADER+" TEXT, "+
                KEY_OPERATION_URL+" TEXT, "+
                KEY_OPERATION_QUERY_PARAMETERS+" TEXT, "+
                KEY_OPERATION_BODY+" TEXT, "+
                KEY_OPERATION_IS_SECURED+" INTEGER, "+
                KEY_OPERATION_INSERTED_ENTITY_CLIENT_KEY+" TEXT, "+
                KEY_OPERATION_DELETED_ENTITY_CLIENT_KEY+" TEXT, "+
                KEY_OPERATION_ENTITIES_CLIENT_KEY_BEFORE+" TEXT, "+
                KEY_OPERATION_BODY_CLASS+" TEXT, "+
                KEY_OPERATION_RESPONSE_CLASS+" TEXT, "+
                KEY_OPERATION_TIMESTAMP+" INTEGER "+
                ")";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables are dropped instead of migrated, so the cache refills from scratch after any
		// version change.
		deleteTable(TABLE_ENTITIES, db);
		deleteTable(TABLE_OPERATIONS, db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Routed to onUpgrade so that a lower version also rebuilds the tables instead of failing,
		// which is what SQLiteOpenHelper does by default.
		onUpgrade(db, oldVersion, newVersion);
	}


	private void deleteTable(String t, SQLiteDatabase db){
		// IF EXISTS keeps the rebuild working when a table was never created.
		String sql = "DROP TABLE IF EXISTS "+ t;
		db.execSQL(sql);

	}

	// ------------------------------------------------------
	// OPERATIONS
	// ------------------------------------------------------

	public List<Operation> loadOperations(Account account) {

		// Only this account's operations, oldest timestamp first, so requests come back in the
		// order addOperation stored them; no rows gives an empty list.
		String selection = KEY_ACCOUNT_ID+" = ?";
		String[] selectionArgs = new String[]{String.valueOf(account.getId())};
		String sortOrder = KEY_OPERATION_TIMESTAMP+" ASC";
		Cursor cursor = getDB().query(TABLE_OPERATIONS, null, selection, selectionArgs, null, null, sortOrder);
		List<Operation> operations = new LinkedList<Operation>();
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			Operation operation = parseOperation(cursor);
			operations.add(operation);
			cursor.moveToNext();
		}
		cursor.close();
		return operations;
	}
	
	public Operation getOperation(long id) {

		// Returns null when no row has this id.
		String selection = KEY_ID+" = "+id;
		Cursor cursor = getDB().query(TABLE_OPERATIONS, null, selection, null, null, null, null);
		Operation operation = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			operation = parseOperation(cursor);
		}
		cursor.close();
		return operation;
	}


	/**
	 * Rebuilds an Operation from the row under the cursor without moving it, so the caller
	 * positions the cursor first.
	 */
	private Operation parseOperation(Cursor cursor) {
		Operation operation = new Operation();
		operation.id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
		operation.accountId = cursor.getLong(cursor.getColumnIndex(KEY_ACCOUNT_ID));
		operation.method = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_METHOD));
		operation.url = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_URL));
		operation.queryParameters = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_QUERY_PARAMETERS));


		String header = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_HEADER));
		if(header != null){
			operation.header = Utility.gson().fromJson(header, DataItem.class);	
		}

		// The body is rebuilt with Gson into the class whose name addOperation stored; if that
		// class cannot be loaded, the error is logged and body stays null.
		String bodyClass = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_BODY_CLASS));
		String body =  cursor.getString(cursor.getColumnIndex(KEY_OPERATION_BODY));

		if(bodyClass != null && body != null){
			try {
				operation.body  = (ICVServiceTask.Payload) Utility.gson().fromJson(body, Class.forName(bodyClass));
			} catch (ClassNotFoundException e) {
				ICVLog.E("Error parsing value "+body+" with class "+bodyClass,e);
			}
		}

		operation.isSecured = cursor.getInt(cursor.getColumnIndex(KEY_OPERATION_IS_SECURED)) == 1;
		operation.insertedEntityClientKey = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_INSERTED_ENTITY_CLIENT_KEY));
		operation.deletedEntityClientKey = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_DELETED_ENTITY_CLIENT_KEY));
		// Splits the comma-joined list written by addOperation, so client keys must not contain
		// commas; an empty string gives an empty list.
		String[] keys = TextUtils.split(cursor.getString(cursor.getColumnIndex(KEY_OPERATION_ENTITIES_CLIENT_KEY_BEFORE)), ",");
		operation.entitiesClientKeyBefore = Arrays.asList(keys);


		// responseClass falls back to Response.class when the stored name is missing, when it
		// cannot be loaded, or when the row has no body.
		String responseClass = cursor.getString(cursor.getColumnIndex(KEY_OPERATION_RESPONSE_CLASS));
		if(responseClass != null && body != null){
			try {
				operation.responseClass  = Class.forName(responseClass);
			} catch (ClassNotFoundException e) {
				ICVLog.E("Error parsing value "+body+" with class "+responseClass,e);
			}
		}
		if(operation.responseClass == null){
			operation.responseClass = Response.class;
		}
		return operation;
	}


	// ------------------------------------------------------
	// ENTITIES
	// ------------------------------------------------------


	public Entity[] loadProfileEntities(Account account) {
		// Profile rows of this account under any parent, excluding rows marked deleted.
		return getEntities(account, ENTITY_TYPE_PROFILE, null, false, false);
	}

	public void saveCompleteProfiles(Account account, ProfileComplete[] completeProfiles){

		// Null or empty input does nothing; each profile is saved on its own, with no transaction
		// around them.
		if(completeProfiles == null || completeProfiles.length == 0) return;
		for (ProfileComplete completeProfile : completeProfiles) {
			saveCompleteProfile(account, completeProfile);
		}
	}

	public Entity saveAccount(Account account){

		// The account becomes a root row of type account with no parent. saveSubEntities then
		// splits off every Dto or Dtos key, since the underscore filter is off.
		Entity entity = saveCompleteProfileEntity(account, account , null, ENTITY_TYPE_ACCOUNT);
		saveSubEntities(account, entity, false);

		return entity;
	}

	public Entity getEntityAccount(Account account) {

		// Matches the account by server key and type, not by the account_id column; when several
		// rows match, the first row read wins.
		String selection = KEY_ENTITY_SERVER_KEY+" = "+account.getId()+" AND "+KEY_ENTITY_TYPE+" = \""+ENTITY_TYPE_ACCOUNT+"\"";
		Cursor cursor = getDB().query(TABLE_ENTITIES, null, selection, null, null, null, null);
		Entity entity = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			entity = parseEntity(cursor);
		}
		cursor.close();
		return entity;
	}

	public Entity getProfile(long id){

		// Looks up by server key and type only, so the result is not limited to one account.
		String selection = KEY_ENTITY_SERVER_KEY+" = "+id+" AND "+KEY_ENTITY_TYPE+" = \""+ENTITY_TYPE_PROFILE+"\"";
		Cursor cursor = getDB().query(TABLE_ENTITIES, null, selection, null, null, null, null);
		Entity entity = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			entity = parseEntity(cursor);
		}
		cursor.close();
		return entity;
	}

	/**
	 * Splits each nested Dto or Dtos value of the parent's DataItem into its own child row, then
	 * nulls that key so the parent's stored JSON no longer embeds it, and finally saves the parent
	 * again. The parent must already have a client key, since each child copies it as its parent
	 * key. The type is the key minus its suffix (and minus the leading underscore when
	 * startWithUnderscore is set), lower-cased: "_addressDto" gives substring(1, 8) = "address",
	 * and "positionDtos" gives "position".
	 */
	private void saveSubEntities(Account account, Entity parentEntity, boolean startWithUnderscore){

		DataItem profile = (DataItem) parentEntity.value;
		Set<String> keys = profile.keySet();
		for (String key : keys) {
			// With startWithUnderscore set, keys without a leading underscore stay inside the
			// parent.
			if(!key.startsWith("_") && startWithUnderscore) continue;
			if(key.endsWith(ENTITY_TYPE_DTO)){
				DataItem itemRelationship = (DataItem) profile.get(key, DataItem.class);
				String type = key.substring(startWithUnderscore?1:0, key.length() - ENTITY_TYPE_DTO.length()).toLowerCase();
				saveCompleteProfileEntity(account, itemRelationship, parentEntity, type);
				profile.put(key, null);
			}else if( key.endsWith(ENTITY_TYPE_DTOS)){
				DataItem[] items = (DataItem[]) profile.getList(key, DataItem.class);
				for (DataItem item : items) {
					String type = key.substring(startWithUnderscore?1:0,  key.length() - ENTITY_TYPE_DTOS.length()).toLowerCase();
					saveCompleteProfileEntity(account, item, parentEntity, type);
					profile.put(key, null);
				}
			}
		}
		parentEntity.value = profile;
		saveEntity(parentEntity);
	}

	public Entity saveCompleteProfile(Account user, ProfileComplete completeProfile){
		// The account row must already exist from saveAccount; otherwise this is null and the
		// profile is saved with no parent.
		Entity entityUser = getEntityAccount(user);
		Profile profilePartDto = (Profile) completeProfile.get("profileDto", Profile.class);
		// profileDto becomes the profile row, and every key starting with profile is then skipped
		// so it is not stored again.
		Entity entityProfile = saveCompleteProfileEntity(user, profilePartDto , entityUser, ENTITY_TYPE_PROFILE);

		Set<String> keys = completeProfile.keySet();
		for (String key : keys) {
			if(key.startsWith("profile")){
				continue;
			}
			if(key.endsWith(ENTITY_TYPE_DTO)){
				DataItem itemRelationship = (DataItem) completeProfile.get(key, DataItem.class);
				// Unlike in saveSubEntities, the type here keeps the key's case: "educationDtos"
				// gives "education".
				String type = key.substring(0, key.length() - ENTITY_TYPE_DTO.length());
				Entity entity = saveCompleteProfileEntity(user, itemRelationship, entityProfile, type);
				if (entity != null) saveSubEntities(user, entity, true);
			}else if( key.endsWith(ENTITY_TYPE_DTOS)){
				DataItem[] items = (DataItem[]) completeProfile.getList(key, DataItem.class);
				// Each custom label item gets a type of customLabel_ plus its code and is not
				// split further.
				if(key.startsWith(ENTITY_TYPE_CUSTOM_LABEL)){
					for (DataItem item : items) {
						String type = ENTITY_TYPE_CUSTOM_LABEL+"_"+item.getString(DataItem.Key.code.name());
						saveCompleteProfileEntity(user, item, entityProfile, type);
					}
				}else{
					for (DataItem item : items) {
						String type = key.substring(0,  key.length() - ENTITY_TYPE_DTOS.length());
						Entity entity = saveCompleteProfileEntity(user, item, entityProfile, type);
						saveSubEntities(user, entity, true);
					}
				}
			}
		}
		return entityProfile;
	}

	/**
	 * Builds an unsaved Entity whose client key is null, so the next saveEntity inserts it and
	 * assigns one. It copies both keys of the parent when there is one, and a null value gives
	 * null.
	 */
	public Entity createCompleteProfileEntity(Account user, Entity.ServerEntity value, Entity parentEntity, String type){

		if(value == null) return null;
		Entity entity = new Entity();
		entity.accountId = user.getId();
		entity.serverKey = value.getId();
		if(parentEntity != null){
			entity.clientParentKey = parentEntity.clientKey;
			entity.serverParentKey = parentEntity.serverKey;
		}
		entity.type = type;
		entity.value = value;
		return entity;
	}

	private Entity saveCompleteProfileEntity(Account user, Entity.ServerEntity value, Entity parentEntity, String type){

		if(value == null) return null;

		// For photo and signature rows, the data field is passed to Utility.getImageFromURL and
		// replaced by the base64 text of the result before the row is written. The match is exact,
		// so the type must already be lower case.
		if(type.equals(ENTITY_TYPE_PHOTO) || type.equals(ENTITY_TYPE_SIGNATURE)){
			DataItem dataItem = (DataItem) value;
			String data = dataItem.getString(DataItem.Key.data.name());
			Bitmap image = Utility.getImageFromURL(data);
			String base64Image = Utility.imageToBase64(image);
			dataItem.setString(DataItem.Key.data.name(), base64Image);
		}
		Entity entity = createCompleteProfileEntity(user, value, parentEntity, type);
		saveEntity(entity);

		return entity;
	}

	public void addOperation(Operation operation){
		// Optional fields are put only when present, which leaves their columns NULL;
		// parseOperation checks for NULL before parsing.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OPERATION_METHOD, operation.method);
		initialValues.put(KEY_ACCOUNT_ID, operation.accountId);
		initialValues.put(KEY_OPERATION_URL, operation.url);
		initialValues.put(KEY_OPERATION_INSERTED_ENTITY_CLIENT_KEY, operation.insertedEntityClientKey);
		initialValues.put(KEY_OPERATION_DELETED_ENTITY_CLIENT_KEY, operation.deletedEntityClientKey);

		if(operation.queryParameters != null){
			initialValues.put(KEY_OPERATION_QUERY_PARAMETERS, operation.queryParameters);
		}
		if(operation.header != null){
			initialValues.put(KEY_OPERATION_HEADER, operation.header.prepareToSend());
		}

		if(operation.body != null){
			initialValues.put(KEY_OPERATION_BODY, operation.body.prepareToSend());
			// The concrete class name is stored so that parseOperation can rebuild the body with
			// Gson.
			initialValues.put(KEY_OPERATION_BODY_CLASS, operation.body.getClass().getName());
		}
		
		// entitiesClientKeyBefore and responseClass must be non-null here.
		String list = TextUtils.join(",", operation.entitiesClientKeyBefore);
		initialValues.put(KEY_OPERATION_ENTITIES_CLIENT_KEY_BEFORE, list);

		initialValues.put(KEY_OPERATION_IS_SECURED, operation.isSecured ? 1 : 0);
		initialValues.put(KEY_OPERATION_RESPONSE_CLASS, operation.responseClass.getName());
		// Insertion time sets the replay order in loadOperations.
		initialValues.put(KEY_OPERATION_TIMESTAMP, System.currentTimeMillis());
		// SQLiteDatabase.insert returns -1 when the row cannot be written.
		operation.id = getDB().insert(TABLE_OPERATIONS, null, initialValues);

	}

	public void deleteOperation(Operation operation){
		// LIKE on a plain number string has no wildcards, so it matches only that id.
		String selection = KEY_ID+" LIKE ?";
		String[] selectionArgs = new String[]{String.valueOf(operation.id)};
		getDB().delete(TABLE_OPERATIONS,selection, selectionArgs);
	}

	/**
	 * Called once the server has assigned an id to a locally created entity. The row, found by
	 * client key even if it is marked deleted, gets the new server key in both its column and its
	 * value, and each direct child gets it as serverParentKey. If no row has that client key,
	 * setting its fields throws.
	 */
	public void updateEntityId(Account account, String entityClientKey, long newId){

		Entity entityToUpdate = getEntity(account, null, entityClientKey, false, true);
		entityToUpdate.serverKey = newId;
		entityToUpdate.value.setId(newId);
		saveEntity(entityToUpdate);
		ICVLog.D("Saveing ID for entity "+entityClientKey+" ->"+newId);

		Entity[] entityToUpdateChilds = getEntities(account, null, entityClientKey, true, true);
		for (Entity entity : entityToUpdateChilds) {
			ICVLog.D("Saveing parent ID for entity "+entity.clientKey+" ->"+newId);
			entity.serverParentKey = newId;
			saveEntity(entity);
		}


	}

	public long getEntityId(Account account, String entityClientKey){

		// Returns 0 when no row has this client key.
		long id = 0;
		Entity entity = getEntity(account, null, entityClientKey, false, true);
		if(entity != null) id = entity.serverKey;
		ICVLog.D("Retrieving ID for entity "+entityClientKey+" ->"+id);
		return id;
	}

	/**
	 * Removes three levels: the children of each child first, then the children, then the entity
	 * itself. Children are read before any delete because their client keys are needed to find
	 * grandchildren; deeper descendants are left in place.
	 */
	public void deleteEntityAndChilds(Account account, String entityClientKey) {
		Entity[] entityToUpdateChilds = getEntities(account, null, entityClientKey, true, true);
		for (Entity entity : entityToUpdateChilds) {
			String selection = KEY_ENTITY_CLIENT_PARENT_KEY+" = ?";
			getDB().delete(TABLE_ENTITIES, selection, new String[]{String.valueOf(entity.clientKey)});
		}

		String selection = KEY_ENTITY_CLIENT_PARENT_KEY+" = ?";
		getDB().delete(TABLE_ENTITIES, selection, new String[]{String.valueOf(entityClientKey)});

		selection = KEY_ENTITY_CLIENT_KEY+" = ?";
		getDB().delete(TABLE_ENTITIES, selection, new String[]{String.valueOf(entityClientKey)});

	}

	public void saveEntity(Entity entity){

		ContentValues cv = new ContentValues();
		cv.put(KEY_ACCOUNT_ID, entity.accountId);
		// A zero key is left out, so an insert leaves the column NULL and an update keeps the
		// stored value.
		if(entity.serverKey != 0)
			cv.put(KEY_ENTITY_SERVER_KEY, entity.serverKey);
		if(entity.serverParentKey != 0)
			cv.put(KEY_ENTITY_SERVER_PARENT_KEY, entity.serverParentKey);

		cv.put(KEY_ENTITY_CLIENT_PARENT_KEY, entity.clientParentKey);
		cv.put(KEY_ENTITY_TYPE, entity.type);
		// value must be non-null; its class name is stored so that parseEntity can rebuild it.
		cv.put(KEY_ENTITY_VALUE, entity.value.prepareToSend());
		cv.put(KEY_ENTITY_VALUE_CLASS, entity.value.getClass().getName());
		cv.put(KEY_ENTITY_IS_DELETED, entity.isDeleted);

		// A new row gets a random UUID client key, retried until no row holds it, and is then
		// inserted; the new row id is written back to entity.id.
		if(entity.clientKey == null){
			String entityClientKey = null; 
			String selection = KEY_ENTITY_CLIENT_KEY+" LIKE ?";
			while (entityClientKey == null) {
				entityClientKey = UUID.randomUUID().toString();
				String[] selectionArgs = new String[]{entityClientKey};
				long count = DatabaseUtils.queryNumEntries(getDB(), TABLE_ENTITIES, selection, selectionArgs);
				if(count>0) entityClientKey = null;
			}
			entity.clientKey = entityClientKey;
			cv.put(KEY_ENTITY_CLIENT_KEY, entityClientKey);
			entity.id = getDB().insert(TABLE_ENTITIES, null, cv);
		}else{
			cv.put(KEY_ID, entity.id);
			cv.put(KEY_ENTITY_CLIENT_KEY, entity.clientKey);
			String selection = KEY_ENTITY_CLIENT_KEY+" = ?";
			String[] selectionArgs = new String[]{String.valueOf(entity.clientKey)};
			getDB().update(TABLE_ENTITIES, cv, selection, selectionArgs);
		}
	}

	public Entity getEntity(Account user, String type, String value, boolean selectByParentClientKey, boolean returnAlsoDeleted){
		Entity[] entities = getEntities(user, type, value, selectByParentClientKey, returnAlsoDeleted);
		// The query has no sort order, so when several rows match, which one comes first is not
		// defined.
		return entities.length > 0?entities[0]:null;

	}

	/**
	 * value matches the client key, or the parent client key when selectByParentClientKey is set.
	 * type and value are optional filters, and deleted rows are skipped unless returnAlsoDeleted
	 * is set. For example, (account, null, k, true, true) returns every direct child of k, deleted
	 * or not. No match gives an empty array.
	 */
	public Entity[] getEntities(Account user, String type, String value, boolean selectByParentClientKey, boolean returnAlsoDeleted) {

		String selection = KEY_ACCOUNT_ID+" = "+user.getId();
		List<String> selectionArgs = new LinkedList<String>();
		if(value != null){
			String key = KEY_ENTITY_CLIENT_KEY;
			if(selectByParentClientKey) key = KEY_ENTITY_CLIENT_PARENT_KEY;
			selection+=" AND "+key+" = ?";
			selectionArgs.add(value);
		}
		if(type != null){
			selection+=" AND "+KEY_ENTITY_TYPE+" = ?";
			selectionArgs.add(type);
		}
		if(!returnAlsoDeleted){
			selection+=" AND "+KEY_ENTITY_IS_DELETED+" = 0";
		}
		Cursor cursor = getDB().query(TABLE_ENTITIES, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
		cursor.moveToFirst();
		Entity[] entities = new Entity[cursor.getCount()];
		for (int i = 0; i < entities.length; i++) {
			Entity entity = parseEntity(cursor);
			entities[i] = entity;
			cursor.moveToNext();
		}
		cursor.close();
		return entities;
	}

	private Entity parseEntity(Cursor cursor) {
		Entity entity = new Entity();
		entity.id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
		entity.accountId = cursor.getLong(cursor.getColumnIndex(KEY_ACCOUNT_ID));
		entity.clientKey = cursor.getString(cursor.getColumnIndex(KEY_ENTITY_CLIENT_KEY));
		entity.clientParentKey = cursor.getString(cursor.getColumnIndex(KEY_ENTITY_CLIENT_PARENT_KEY));
		entity.serverKey = cursor.getLong(cursor.getColumnIndex(KEY_ENTITY_SERVER_KEY));
		entity.serverParentKey = cursor.getLong(cursor.getColumnIndex(KEY_ENTITY_SERVER_PARENT_KEY));
		entity.type = cursor.getString(cursor.getColumnIndex(KEY_ENTITY_TYPE));
		entity.isDeleted = cursor.getInt(cursor.getColumnIndex(KEY_ENTITY_IS_DELETED)) == 1;

		// The value is rebuilt with Gson into the stored class name; if that class cannot be
		// loaded, the error is logged and value stays null.
		String value = cursor.getString(cursor.getColumnIndex(KEY_ENTITY_VALUE));
		String valueClass = cursor.getString(cursor.getColumnIndex(KEY_ENTITY_VALUE_CLASS));
		if(valueClass != null && value != null){
			try {
				entity.value  = (Entity.ServerEntity) Utility.gson().fromJson(value, Class.forName(valueClass));
			} catch (ClassNotFoundException e) {
				ICVLog.E("Error parsing value "+value+" with class "+valueClass,e);
			}
		}
		return entity;
	}

	// UTIL

	public boolean isCacheEmpty(Account account) {
		// Counts only entity rows, not queued operations, and a database error counts as empty.
		try {
			String selection = KEY_ACCOUNT_ID+" = "+account.getId();
			return DatabaseUtils.queryNumEntries(getDB(), TABLE_ENTITIES, selection, null) == 0;
		} catch (SQLException sqle) {
			return true;
		}
	}

	public void reset(Account account) {
		// A null account does nothing in either delete.
		deleteAllOperations(account);
		deleteAllEntities(account);

	}

	private void deleteAllOperations(Account account) {
		if(account != null){
			String selection = KEY_ACCOUNT_ID+" = "+account.getId();
			getDB().delete(TABLE_OPERATIONS, selection, null);
		}
	}

	private void deleteAllEntities(Account account) {
		if(account != null){
			String selection = KEY_ACCOUNT_ID+" = "+account.getId();
			getDB().delete(TABLE_ENTITIES, selection, null);
		}
	}

}
