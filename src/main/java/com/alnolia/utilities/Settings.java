/*
 * Loads every descriptor once when constructed and hands out those same instances from the
 * getters, and wraps one private SharedPreferences file with typed read and write helpers. Each
 * public flag or value is stored under the name of a Param constant, except theme purchases, whose
 * key is PURCHASED_THEME followed by the theme code. Account and pending purchase are kept as Gson
 * JSON strings and parsed again on every read. Each write is committed before the setter returns,
 * and reset puts the session entries back to their defaults.
 */
package com.alnolia.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.managers.CVPreviewManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.Colors;
import com.alnolia.model.descriptor.DateFormats;
import com.alnolia.model.descriptor.Fonts;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Models;
import com.alnolia.model.descriptor.schema.Schema;
import com.alnolia.model.profile.Profile;

/**
 * The Settings class handles the settings persisted in the shared preferences
 * and holds the loaded descriptors.
 * 
 */
public class Settings {

	/**
	 * Private to this app; every helper below reads or writes this one file.
	 */
	private SharedPreferences prefs;

	private Schema schema;
	private Colors colors;
	private Fonts fonts;
	private Languages languagesSupported, languagesOthers;
	private DateFormats dateFmts;
	private Models models;
	private Territories territories;

	private Gson gson = Utility.gson();

	public Settings(Context context) {
		// The application context keeps the preferences from holding on to an activity. Renaming
		// the file loses every stored value.
		prefs = context.getApplicationContext().getSharedPreferences(
				"goose_prefs", Context.MODE_PRIVATE);

		// All descriptors are loaded here, so building Settings costs every load; the getters
		// return these instances rather than reloading.
		schema = Schema.load(context);

		colors = Colors.load(context);
		dateFmts = DateFormats.load(context);
		fonts = Fonts.load(context);
		// The boolean picks the supported list (true) or the other-languages list (false).
		languagesSupported = Languages.load(context, true);
		languagesOthers = Languages.load(context, false);
		models = Models.load(context);

		territories = new Territories(context);

	}

	public Schema getSchema() {
		return schema;
	}

	public Fonts getFonts() {
		return fonts;
	}

	public Models getModels() {
		return models;
	}

	public Colors getColors() {
		return colors;
	}

	/**
	 * @return supported languages eg(english:en, german:de....)
	 */
	public Languages getSupportedLanguages() {
		return languagesSupported;
	}

	/**
	 * @return other languages known by the user, eg(
	 *         italian:it,france:fr,russian:ru)
	 */
	public Languages getOtherLanguages() {
		return languagesOthers;
	}

	public DateFormats getDateFormats() {
		return dateFmts;
	}

	public Territories getTerritories() {
		return territories;
	}

	public void setAlertNoConnectionEnabled(boolean value) {
		setBoolean(Param.ALERT_NO_CONNECTION_ENABLED.name(), value);
	}

	public boolean isAlertNoConnectionEnabled() {
		return getBoolean(Param.ALERT_NO_CONNECTION_ENABLED.name());
	}

	private void setInt(String key, int b) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, b);
		// commit writes synchronously, so every setter blocks until the value is stored.
		editor.commit();
	}

	private int getInt(String key) {
		// An absent key reads as 0.
		int b = prefs.getInt(key, 0);
		return b;
	}

	private void setLong(String key, long b) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, b);
		editor.commit();
	}

	private long getLong(String key) {
		long b = prefs.getLong(key, 0);
		return b;
	}

	private void setBoolean(String key, boolean b) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, b);
		editor.commit();
	}

	private boolean getBoolean(String key) {
		// An absent key reads as false, so on a fresh install every flag, such as trial expired or
		// theme purchased, reports false.
		boolean b = prefs.getBoolean(key, false);
		return b;
	}

	/**
	 * SharedPreferences treats a null string as removal of the key, which is how reset and the
	 * null setters clear entries.
	 */
	private void setString(String key, String s) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, s);
		editor.commit();
	}

	private String getString(String key) {
		// An absent or removed key reads as null.
		String s = prefs.getString(key, null);
		return s;
	}

	public void setRestOAuthToken(String token) {
		setString(Param.REST_OAUTH_TOKEN.name(), token);
	}

	public String getRestOAuthToken() {
		return getString(Param.REST_OAUTH_TOKEN.name());
	}

	public void setAccount(Account user) {
		// Gson turns a null account into the text "null", which reads back as null in getAccount.
		setString(Param.ACCOUNT.name(), gson.toJson(user));
	}

	public Account getAccount() {
		String json = getString(Param.ACCOUNT.name());
		Account account = gson.fromJson(json, Account.class);
		// Covers both a missing entry and the stored "null": the caller gets a blank account with
		// id -1 instead of null.
		if (account == null) {
			// when account is null return empty object for the default user
			account = new Account();
			account.setId(-1L);
		}
		return account;
	}

	public void deleteProfile(Context context,
			OperationsDispatcherService serviceOperationDispatcher,
			Profile profile) {
		// A new manager is built for every deletion, wired to this Settings and the given
		// dispatcher.
		CVPreviewManager mCVPreviewManager = new CVPreviewManager(context,
				this, serviceOperationDispatcher);
		mCVPreviewManager.delete(profile, null);
	}

	public boolean needToForceCacheInvalidation() {
		return getBoolean(Param.FORCE_CACHE_INVALIDATION.name());
	}

	public void setForceCacheInvalidation(boolean forceCacheInvalidation) {
		setBoolean(Param.FORCE_CACHE_INVALIDATION.name(),
				forceCacheInvalidation);
	}

	public boolean isTrialExpired() {
		return getBoolean(Param.TRIAL_EXPIRED.name());
	}

	public void setTrialExpired(boolean value) {
		setBoolean(Param.TRIAL_EXPIRED.name(), value);
	}

	public boolean wasTrialAlertShown() {
		return getBoolean(Param.TRAIAL_ALERT_SHOWN.name());
	}

	public void setTrialAlertShown(boolean value) {
		setBoolean(Param.TRAIAL_ALERT_SHOWN.name(), value);
	}

	public void reset(Context context,
			OperationsDispatcherService serviceOperationsDispatcher) {
		// Clears token, account and pending purchase, and resets the trial and cache flags to
		// false; the no-connection alert flag and the can-be-consumed flag keep their values.
		setRestOAuthToken(null);
		setAccount(null);
		setPendingPurchase(null);
		setTrialExpired(false);
		setTrialAlertShown(false);
		setForceCacheInvalidation(false);
		// remove all purchased themes
		for (Model m : getModels().models)
			setThemePurchased(m.code, false);
	}

	public void setThemePurchased(String code) {
		setThemePurchased(code, true);
	}

	private void setThemePurchased(String code, boolean flag) {
		// The enum's toString is its name here, so code "europeo" gives the key
		// PURCHASED_THEMEeuropeo.
		setBoolean(Param.PURCHASED_THEME.toString() + code, flag);
	}

	public boolean isThemePurchased(String code) {
		return getBoolean(Param.PURCHASED_THEME.toString() + code);
	}

	public void setPendingPurchase(DataItem sku) {
		// Null removes the entry, so getPendingPurchase then returns null.
		if (sku == null)
			setString(Param.PENDING_PURCHASE.name(), null);
		else {
			String json = gson.toJson(sku);
			setString(Param.PENDING_PURCHASE.name(), json);
		}
	}

	public void setPendingPurchaseCanBeConsumed(boolean canBeConsumed) {
		setBoolean(Param.PENDING_PURCHASE_CAN_BE_CONSUMED.name(),
				canBeConsumed);
	}

	public boolean canPendingPurchaseBeConsumed() {
		return getBoolean(Param.PENDING_PURCHASE_CAN_BE_CONSUMED.name());
	}

	public DataItem getPendingPurchase() {
		String json = getString(Param.PENDING_PURCHASE.name());
		DataItem item = null;
		if (json != null)
			item = gson.fromJson(json, DataItem.class);
		return item;
	}

	/**
	 * 
	 * An enum containing all user profile and app parameters
	 * 
	 */
	private static enum Param {
		/**
		 * The constant names are the stored keys, so renaming a constant leaves its old value
		 * unreachable.
		 */
		PENDING_PURCHASE, PURCHASED_THEME, REST_OAUTH_TOKEN, ACCOUNT, PROFILES, FORCE_CACHE_INVALIDATION, ALERT_NO_CONNECTION_ENABLED, PENDING_PURCHASE_CAN_BE_CONSUMED, TRIAL_EXPIRED, TRAIAL_ALERT_SHOWN
	}

	/**
	 * A content that can be stored as an entry of a compressed archive
	 */
	public abstract interface ZippableContent {
		/**
		 * @return The entry name used within the archive
		 */
		public abstract String getEntryName();
	}

}
