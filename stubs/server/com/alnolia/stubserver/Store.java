/*
 * Stand-in replacement of the app's REST server: the data it keeps in memory (accounts, sign-in
 * tokens, profiles with their child entities, purchases) and the work each call does on it, from
 * what the client sends. StubServer does the HTTP side and calls one method here per endpoint,
 * holding the store's lock.
 */
package com.alnolia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps accounts, sign-in sessions, profile trees and purchases in instance maps and lists. Each
 * endpoint method reads the request body, changes that state and returns the JSON answer, or
 * throws Fail carrying an error code. A profile is a tree of Node whose fields sit in a
 * JsonObject, and json and complete turn it back into nested Dto or Dtos keys. profileData routes
 * the generic profile calls by method, path and body keys, using schema rows read once from the
 * assets folder, or guesses from path and body when that file is missing. One counter issues ids
 * for nodes, purchases, name-change requests and error logs, while accounts have their own.
 */
final class Store {

	// Response.ErrorType codes
	static final String NOT_AUTHORIZED = "message.error.device.notAuthorized";
	static final String ACCOUNT_NOT_EXISTS = "message.error.account.notExists";
	static final String INVALID_TOKEN_FACEBOOK = "message.error.facebook.invalidToken";
	static final String INVALID_TOKEN_LINKEDIN = "message.error.linkedin.invalidToken";
	static final String ELEMENT_NOT_FOUND = "message.error.element.notFound";
	static final String OLD_DATA = "message.error.old.data";
	static final String FREE_PLAN_LIMITATION = "message.error.account.freeProfileNum";
	static final String FORBIDDEN = "message.error.forbidden";
	/** The server's own code for a wrong password: the account tab takes FORBIDDEN as a refused name change. */
	static final String WRONG_PASSWORD = "message.error.account.wrongPassword";
	static final String STILL_PURCHASED = "message.error.product.stillPurchased";
	static final String STILL_PREMIUM = "message.error.account.stillPremium";
	static final String PURCHASE_ERROR = "message.error.purchase";
	static final String TRIAL_EXPIRED = "message.error.account.trialExpired";

	/** InAppBillingManager.PurchaseType.PREMIUM_ACCOUNT.getId() */
	static final String PREMIUM_SKU = "com.android.icv.premium_account";

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/** Keys of a body that are never stored as fields of an entity. */
	private static final Set<String> NOT_FIELDS = new HashSet<>(Arrays.asList("id", "parentEntityVersion", "customSRowId", "reordering"));
	private static final Set<String> VERSION_KEYS = new HashSet<>(Arrays.asList("id", "entityVersion", "parentEntityVersion"));

	/** An answer with an error code, sent as {status:"error", errorCode, errorDesc}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	/** One entity: the profile itself, a child of a profile, or a child of a child. */
	static final class Node {
		long id;
		String type;
		/** Sent as <type>Dto (one object) rather than <type>Dtos (a list). */
		boolean single;
		/** Its "data" field holds an uploaded image in base64, handed out as a URL. */
		boolean image;
		JsonObject f = new JsonObject();
		List<Node> kids = new ArrayList<>();
		Node parent;
	}

	static final class Account {
		long id;
		String email;
		String password;
		String firstName;
		String lastName;
		String plan = "FREE";
		long signupTime;
		long entityVersion;
		/** Social network ("facebook", "linkedin") to the user id that signs in with it. */
		final Map<String, String> snIds = new HashMap<>();
		/** Social network to its current access token; present while connected. */
		final Map<String, String> snTokens = new HashMap<>();
		final Map<String, JsonObject> devices = new LinkedHashMap<>();
		long referralInstallCount;
		long referralPremiumCount;
		final List<JsonObject> purchases = new ArrayList<>();
		final List<Node> profiles = new ArrayList<>();
		Node photo;
		int passwordResets;
		final List<JsonObject> wordExports = new ArrayList<>();
		/** Raised by every change of the account's data, whichever device made it. */
		long dataVersion;

		boolean isPremium() {
			return "PREMIUM".equals(plan);
		}
	}

	/** A sign-in token, issued to one device of one account. */
	static final class Session {
		String token;
		Account account;
		String deviceId;
		/** The account's dataVersion this device has seen; -1 until its first full download. */
		long synced = -1;
	}

	private final String assets;
	private final Map<Long, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	/** Invited e-mail address to the id of the account that invited it. */
	private final Map<String, Long> invites = new HashMap<>();
	/** Account id of a signed-up invitee to the id of the account that invited it. */
	private final Map<Long, Long> referrals = new HashMap<>();
	final List<JsonObject> errorLog = new ArrayList<>();
	final List<JsonObject> nameChangeRequests = new ArrayList<>();
	private long nextId = 1;
	private long nextAccountId = 1;
	/** Base of the image URLs handed out, "http://<host the client called>". */
	String imageBase = "";

	private Map<String, JsonObject> rowsByUrl;
	private String customSectionType = "custom";
	private String customSectionUrl;

	Store(String assets) {
		this.assets = assets;
	}

	// ------------------------------------------------------------------
	// Accounts and sign-in
	// ------------------------------------------------------------------

	Session session(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null) {
			throw new Fail(NOT_AUTHORIZED, "device not authorized");
		}
		return s;
	}

	JsonObject signup(JsonObject b) {
		String email = str(b, "email");
		if (email == null || !EMAIL.matcher(email).matches()) {
			throw new Fail(FORBIDDEN, "invalid e-mail address");
		}
		if (byEmail(email) != null) {
			throw new Fail(FORBIDDEN, "an account with this e-mail address exists");
		}
		checkPasswordStrength(str(b, "password"));
		Account a = newAccount();
		a.email = email.toLowerCase();
		a.password = str(b, "password");
		Long inviter = invites.remove(a.email);
		if (inviter != null && accounts.containsKey(inviter)) {
			accounts.get(inviter).referralInstallCount++;
			referrals.put(a.id, inviter);
		}
		return signIn(a, b);
	}

	JsonObject login(JsonObject b) {
		Account a = byEmail(str(b, "email"));
		if (a == null) {
			throw new Fail(ACCOUNT_NOT_EXISTS, "no account with this e-mail address");
		}
		checkPassword(a, str(b, "password"));
		return signIn(a, b);
	}

	JsonObject loginSocial(String sn, JsonObject b) {
		String token = str(b, sn + "AccessToken");
		String userId = socialUser(sn, token);
		Account a = bySocial(sn, userId);
		if (a == null) {
			a = newAccount();
			a.snIds.put(sn, userId);
		}
		a.snTokens.put(sn, token);
		return signIn(a, b);
	}

	JsonObject renewSocial(Account a, String sn, JsonObject b) {
		String token = str(b, "value");
		String userId = socialUser(sn, token);
		Account other = bySocial(sn, userId);
		if (other != null && other != a) {
			throw new Fail(FORBIDDEN, "this " + sn + " user is linked to another account");
		}
		a.snIds.put(sn, userId);
		a.snTokens.put(sn, token);
		a.entityVersion = version(b, a.entityVersion);
		return accountVersion(a);
	}

	JsonObject disconnectSocial(Account a, String sn) {
		a.snTokens.remove(sn);
		a.entityVersion++;
		return accountVersion(a);
	}

	void privacy(String id, String type) {
		Account a = "MANUAL".equals(type) || type == null ? byEmail(id) : bySocial(type.toLowerCase(), id);
		if (a == null) {
			throw new Fail(ACCOUNT_NOT_EXISTS, "no account for " + id);
		}
	}

	JsonObject authorization(Session s) {
		Account a = s.account;
		JsonObject o = new JsonObject();
		o.addProperty("accountId", a.id);
		o.addProperty("referralInstallCount", a.referralInstallCount);
		o.addProperty("referralPremiumCount", a.referralPremiumCount);
		o.addProperty("accountPlan", a.plan);
		o.addProperty("restAuthToken", s.token);
		o.addProperty("isTrialExpired", isTrialExpired(a));
		o.addProperty("isLastModifier", s.synced == a.dataVersion);
		return o;
	}

	boolean isTrialExpired(Account a) {
		return !a.isPremium() && System.currentTimeMillis() - a.signupTime > StubServer.trialMillis;
	}

	void changePassword(Account a, JsonObject b) {
		checkPassword(a, str(b, "oldPassword"));
		checkPasswordStrength(str(b, "newPassword"));
		a.password = str(b, "newPassword");
	}

	/** The reset mail cannot be sent from here; the request is counted on the account. */
	void resetPassword(Account a) {
		if (a == null) {
			throw new Fail(ACCOUNT_NOT_EXISTS, "no account with this e-mail address");
		}
		a.passwordResets++;
	}

	Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	JsonObject account(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("entityVersion", a.entityVersion);
		o.addProperty("email", a.email);
		o.addProperty("firstName", a.firstName);
		o.addProperty("lastName", a.lastName);
		o.addProperty("verified", false);
		o.addProperty("plan", a.plan);
		o.addProperty("connectedToFacebook", a.snTokens.containsKey("facebook"));
		o.addProperty("connectedToLinkedin", a.snTokens.containsKey("linkedin"));
		JsonArray devices = new JsonArray();
		for (JsonObject d : a.devices.values()) {
			devices.add(d.deepCopy());
		}
		o.add("accountDevices", devices);
		if (a.photo != null) {
			o.add("photoDto", json(a.photo));
		}
		return o;
	}

	/**
	 * Only the names can be changed here. A premium account whose names are set cannot change
	 * them: that needs a name-change request.
	 */
	JsonObject updateAccount(Account a, JsonObject b) {
		String first = str(b, "firstName");
		String last = str(b, "lastName");
		boolean changed = !same(first, a.firstName) || !same(last, a.lastName);
		if (changed && a.isPremium() && !empty(a.firstName) && !empty(a.lastName)) {
			throw new Fail(FORBIDDEN, "the names of a premium account change only by request");
		}
		a.firstName = first;
		a.lastName = last;
		a.entityVersion = version(b, a.entityVersion);
		JsonObject o = accountVersion(a);
		o.addProperty("firstName", a.firstName);
		o.addProperty("lastName", a.lastName);
		return o;
	}

	JsonObject nameChangeRequest(Account a, JsonObject b) {
		JsonObject r = new JsonObject();
		r.addProperty("id", nextId++);
		r.addProperty("accountId", a.id);
		r.addProperty("firstName", str(b, "firstName"));
		r.addProperty("lastName", str(b, "lastName"));
		r.addProperty("time", System.currentTimeMillis());
		nameChangeRequests.add(r);
		return r;
	}

	JsonObject logError(Account a, JsonObject b) {
		JsonObject r = b == null ? new JsonObject() : b.deepCopy();
		r.addProperty("id", nextId++);
		r.addProperty("accountId", a.id);
		errorLog.add(r);
		return r;
	}

	JsonObject invite(Account a, String email) {
		if (email == null || !EMAIL.matcher(email).matches()) {
			throw new Fail(FORBIDDEN, "invalid e-mail address");
		}
		if (byEmail(email) == null) {
			invites.put(email.toLowerCase(), a.id);
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("email", email);
		return o;
	}

	JsonObject deleteAccount(Account a, String password) {
		if (a.password != null) {
			checkPassword(a, password);
		}
		accounts.remove(a.id);
		sessions.values().removeIf(s -> s.account == a);
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		return o;
	}

	JsonObject saveAccountPhoto(Account a, JsonObject b) {
		if (a.photo == null) {
			a.photo = node("photo", true);
		}
		a.photo.f.addProperty("entityVersion", version(b, lng(a.photo.f.get("entityVersion"))));
		a.photo.f.add("data", b.get("data"));
		a.photo.image = true;
		a.entityVersion = Math.max(a.entityVersion, lng(b.get("parentEntityVersion")));
		return json(a.photo);
	}

	JsonObject deleteAccountPhoto(Account a, JsonObject b) {
		if (a.photo == null) {
			throw new Fail(ELEMENT_NOT_FOUND, "no photo");
		}
		JsonObject o = json(a.photo);
		a.photo = null;
		a.entityVersion = Math.max(a.entityVersion, lng(b == null ? null : b.get("parentEntityVersion")));
		return o;
	}

	/** A change made with this device's token: the device stays in step only if it was. */
	void touch(Session s) {
		Account a = s.account;
		boolean inStep = s.synced == a.dataVersion;
		a.dataVersion++;
		if (inStep) {
			s.synced = a.dataVersion;
		}
	}

	private Account newAccount() {
		Account a = new Account();
		a.id = nextAccountId++;
		a.signupTime = System.currentTimeMillis();
		accounts.put(a.id, a);
		return a;
	}

	private JsonObject signIn(Account a, JsonObject b) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString();
		s.account = a;
		JsonArray devices = b.has("accountDevices") && b.get("accountDevices").isJsonArray() ? b.getAsJsonArray("accountDevices") : new JsonArray();
		for (JsonElement e : devices) {
			JsonObject d = e.getAsJsonObject().deepCopy();
			d.remove("lastAccess");
			s.deviceId = str(d, "deviceId");
			a.devices.put(String.valueOf(s.deviceId), d);
		}
		sessions.put(s.token, s);
		return authorization(s);
	}

	private Account bySocial(String sn, String userId) {
		for (Account a : accounts.values()) {
			if (userId != null && userId.equals(a.snIds.get(sn))) {
				return a;
			}
		}
		return null;
	}

	/** Tokens of the sign-in stand-ins: "fb-<userId>" for Facebook, "li-<userId>" for LinkedIn. */
	private static String socialUser(String sn, String token) {
		String prefix = "facebook".equals(sn) ? "fb-" : "li-";
		if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
			throw new Fail("facebook".equals(sn) ? INVALID_TOKEN_FACEBOOK : INVALID_TOKEN_LINKEDIN, "invalid " + sn + " token");
		}
		return token.substring(prefix.length());
	}

	private static void checkPassword(Account a, String password) {
		if (a.password == null || !a.password.equals(password)) {
			throw new Fail(WRONG_PASSWORD, "wrong password");
		}
	}

	/** At least 8 characters, with at least one letter and one digit (as Utility.isValidPassword). */
	private static void checkPasswordStrength(String password) {
		if (password == null || password.length() < 8 || !password.matches(".*\\p{L}.*") || !password.matches(".*\\d.*")) {
			throw new Fail(FORBIDDEN, "password too weak: at least 8 characters with letters and digits");
		}
	}

	private static JsonObject accountVersion(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("entityVersion", a.entityVersion);
		return o;
	}

	// ------------------------------------------------------------------
	// Purchases
	// ------------------------------------------------------------------

	/** Premium only with a store receipt: a Google Play receipt for the premium sku, or an Amazon receipt. */
	JsonObject purchasePremium(Account a, JsonObject b) {
		if (a.isPremium()) {
			throw new Fail(STILL_PREMIUM, "the account is premium already");
		}
		String store = str(b, "store");
		boolean valid = false;
		if ("GOOGLE".equals(store) && str(b, "googleReceipt") != null) {
			try {
				JsonObject receipt = JsonParser.parseString(str(b, "googleReceipt")).getAsJsonObject();
				valid = PREMIUM_SKU.equals(str(receipt, "productId")) && !empty(str(receipt, "orderId")) && !empty(str(receipt, "purchaseToken"));
			} catch (RuntimeException e) {
				valid = false;
			}
		} else if ("AMAZON".equals(store)) {
			valid = !empty(str(b, "amazonReceiptId")) && !empty(str(b, "amazonUserId"));
		}
		if (!valid) {
			throw new Fail(PURCHASE_ERROR, "no valid store receipt for " + PREMIUM_SKU);
		}
		a.plan = "PREMIUM";
		a.entityVersion = version(b, a.entityVersion);
		Long inviter = referrals.get(a.id);
		if (inviter != null && accounts.containsKey(inviter)) {
			accounts.get(inviter).referralPremiumCount++;
		}
		JsonObject p = purchaseRecord(a, "PREMIUM_ACCOUNT", PREMIUM_SKU);
		p.addProperty("store", store);
		JsonObject o = accountVersion(a);
		o.addProperty("plan", a.plan);
		return o;
	}

	JsonObject purchase(Account a, JsonObject b) {
		String type = str(b, "productType");
		String code = str(b, "productCode");
		if ("THEME".equals(type)) {
			if (code == null) {
				throw new Fail(PURCHASE_ERROR, "no product code");
			}
			for (JsonObject p : a.purchases) {
				if ("THEME".equals(str(p, "productType")) && code.equals(str(p, "productCode"))) {
					throw new Fail(STILL_PURCHASED, "theme " + code + " purchased already");
				}
			}
			return purchaseRecord(a, type, code).deepCopy();
		} else if ("EXTERNAL_PROFILE".equals(type)) {
			requirePremium(a);
			JsonObject dto = b.has("profileDto") && b.get("profileDto").isJsonObject() ? b.getAsJsonObject("profileDto") : new JsonObject();
			String first = str(dto, "externalFirstName");
			String last = str(dto, "externalLastName");
			for (Node p : a.profiles) {
				if (p.f.has("external") && p.f.get("external").getAsBoolean() && same(first, str(p.f, "externalFirstName")) && same(last, str(p.f, "externalLastName"))) {
					throw new Fail(STILL_PURCHASED, "an external profile for " + first + " " + last + " exists");
				}
			}
			Node p = newProfile(a, str(dto, "name"), str(dto, "langCode"));
			p.f.addProperty("external", true);
			p.f.addProperty("externalFirstName", first);
			p.f.addProperty("externalLastName", last);
			Node registry = single(p, "registry", true);
			registry.f.addProperty("firstName", first);
			registry.f.addProperty("lastName", last);
			JsonObject o = purchaseRecord(a, type, code).deepCopy();
			o.add("profileDto", json(p));
			return o;
		}
		throw new Fail(PURCHASE_ERROR, "unknown product type " + type);
	}

	JsonArray purchases(Account a, String productType) {
		JsonArray list = new JsonArray();
		for (JsonObject p : a.purchases) {
			if (productType == null || productType.equals(str(p, "productType"))) {
				list.add(p.deepCopy());
			}
		}
		return list;
	}

	private JsonObject purchaseRecord(Account a, String type, String code) {
		JsonObject p = new JsonObject();
		p.addProperty("id", nextId++);
		p.addProperty("productType", type);
		p.addProperty("productCode", code);
		p.addProperty("purchaseTime", System.currentTimeMillis());
		a.purchases.add(p);
		return p;
	}

	// ------------------------------------------------------------------
	// Profiles
	// ------------------------------------------------------------------

	Node profile(Account a, long id) {
		for (Node p : a.profiles) {
			if (p.id == id) {
				return p;
			}
		}
		throw new Fail(ELEMENT_NOT_FOUND, "no profile " + id);
	}

	/** Every profile of the account, or only the one asked for, in the shape CacheDB.saveCompleteProfile reads. */
	JsonArray download(Account a, Long profileId) {
		JsonArray list = new JsonArray();
		for (Node p : a.profiles) {
			if (profileId == null || p.id == profileId) {
				list.add(complete(p));
			}
		}
		if (profileId != null && list.size() == 0) {
			throw new Fail(ELEMENT_NOT_FOUND, "no profile " + profileId);
		}
		return list;
	}

	/** The first own profile is free; more need premium. */
	JsonObject addProfile(Account a, JsonObject b) {
		checkTrial(a);
		int own = 0;
		for (Node p : a.profiles) {
			if (!(p.f.has("external") && p.f.get("external").getAsBoolean())) {
				own++;
			}
		}
		if (own > 0 && !a.isPremium()) {
			throw new Fail(FREE_PLAN_LIMITATION, "a free account has one profile");
		}
		return json(newProfile(a, str(b, "name"), str(b, "langCode")));
	}

	JsonObject deleteProfile(Account a, long id) {
		Node p = profile(a, id);
		a.profiles.remove(p);
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		return o;
	}

	JsonArray duplicate(Account a, long id, JsonObject b) {
		checkTrial(a);
		requirePremium(a);
		Node source = profile(a, id);
		Node p = copy(source, null);
		p.f.addProperty("name", str(b, "name") != null ? str(b, "name") : str(source.f, "name"));
		if (str(b, "langCode") != null) {
			p.f.addProperty("langCode", str(b, "langCode"));
		}
		p.f.remove("source");
		p.f.addProperty("ordering", a.profiles.size());
		p.f.addProperty("entityVersion", 0);
		Node photo = child(p, "photo");
		p.f.addProperty("photoId", photo == null ? 0 : photo.id);
		a.profiles.add(p);
		JsonArray list = new JsonArray();
		list.add(complete(p));
		return list;
	}

	/** A profile built from the social user the account is connected with. */
	JsonArray importSocial(Account a, String sn, JsonObject b, String lang) {
		checkTrial(a);
		requirePremium(a);
		String userId = socialUser(sn, a.snTokens.get(sn));
		String name = str(b, "name");
		Node p = newProfile(a, name != null ? name : ("facebook".equals(sn) ? "Facebook" : "LinkedIn"), str(b, "langCode") != null ? str(b, "langCode") : lang);
		p.f.addProperty("source", sn);
		Node registry = single(p, "registry", true);
		registry.f.addProperty("firstName", a.firstName);
		registry.f.addProperty("lastName", a.lastName);
		Node website = addKid(p, node("website", false));
		website.f.addProperty("entityVersion", 0);
		website.f.addProperty("ordering", 0);
		website.f.addProperty("name", "facebook".equals(sn) ? "Facebook" : "LinkedIn");
		website.f.addProperty("url", "facebook".equals(sn) ? "facebook.com/profile.php?id=" + userId : "linkedin.com/profile/view?id=" + userId);
		JsonArray list = new JsonArray();
		list.add(complete(p));
		return list;
	}

	/**
	 * A profile read from the file the client sends: the names and e-mail of a Europass XML, or,
	 * for any other file, a profile named after its first line.
	 */
	JsonArray importEuropass(Account a, JsonObject b, String lang) {
		checkTrial(a);
		requirePremium(a);
		byte[] file;
		try {
			file = Base64.getMimeDecoder().decode(str(b, "value") == null ? "" : str(b, "value"));
		} catch (IllegalArgumentException e) {
			throw new Fail(FORBIDDEN, "the file is not base64");
		}
		String text = new String(file, StandardCharsets.UTF_8);
		String first = xml(text, "FirstName");
		String last = xml(text, "Surname");
		String email = xml(text, "Contact");
		String name;
		if (first != null || last != null) {
			name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		} else {
			name = "";
			for (String line : text.split("\\r?\\n")) {
				if (!line.trim().isEmpty()) {
					name = line.trim();
					break;
				}
			}
			name = name.length() > 60 ? name.substring(0, 60) : name;
		}
		if (name.isEmpty()) {
			throw new Fail(FORBIDDEN, "the file is empty");
		}
		Node p = newProfile(a, name, lang);
		p.f.addProperty("source", "europass");
		if (first != null || last != null) {
			Node registry = single(p, "registry", true);
			registry.f.addProperty("firstName", first);
			registry.f.addProperty("lastName", last);
		}
		if (email != null && EMAIL.matcher(email).matches()) {
			single(p, "contact", true).f.addProperty("email", email);
		}
		JsonArray list = new JsonArray();
		list.add(complete(p));
		return list;
	}

	/** PUT /v2/profile/project/addTo: moves a project under an education or position entry. */
	JsonObject associateProject(Node profile, long parentId, long projectId, long entityVersion, String parentType) {
		Node project = find(profile, projectId);
		Node parent = find(profile, parentId);
		if (project == null || parent == null) {
			throw new Fail(ELEMENT_NOT_FOUND, "no project " + projectId + " or no parent " + parentId);
		}
		project.parent.kids.remove(project);
		addKid(parent, project);
		project.f.remove("educationId");
		project.f.remove("positionId");
		project.f.addProperty(("position".equals(parentType) ? "position" : "education") + "Id", parent.id);
		project.f.addProperty("entityVersion", entityVersion);
		return json(project);
	}

	void checkTrial(Account a) {
		if (isTrialExpired(a)) {
			throw new Fail(TRIAL_EXPIRED, "the trial has expired");
		}
	}

	void requirePremium(Account a) {
		if (!a.isPremium()) {
			throw new Fail(FREE_PLAN_LIMITATION, "premium only");
		}
	}

	JsonObject exportWord(Account a, Node p) {
		requirePremium(a);
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("name", str(p.f, "name"));
		o.addProperty("time", System.currentTimeMillis());
		a.wordExports.add(o);
		return o.deepCopy();
	}

	/**
	 * Every other call on a profile's data, told apart by method, path, query, headers and body as
	 * ProfileService and the photo services send them. Returns a JsonObject for the calls whose
	 * client reads a ResponseItem and a JsonArray (the new or saved item first) for a
	 * ResponseListItems.
	 */
	JsonElement profileData(Account a, Node profile, String method, String path, String property, long object, long parent, JsonObject b) {
		checkTrial(a);
		String p = path;
		boolean reorder = false;
		for (String suffix : new String[] { "/reorderByParent", "/deleteByParent", "/reorder" }) {
			if (p.endsWith(suffix)) {
				p = p.substring(0, p.length() - suffix.length());
				reorder = true;
			}
		}
		if (reorder || b != null && b.has("reordering")) {
			return reorder(profile, object, b);
		}
		JsonObject row = row(p);
		if ("PUT".equals(method)) {
			if (object != 0) {
				return updateItem(profile, object, b);
			}
			if (property != null) {
				Node n = profile;
				n.f.add(property, value(b, property, n.f.get(property)));
				n.f.addProperty("entityVersion", version(b, lng(n.f.get("entityVersion"))));
				return json(n);
			}
			if (parent != 0) {
				return listOf(deleteRelation(find(profile, parent), lastSegment(p)));
			}
			if ("/v2/profile".equals(p)) {
				apply(profile, b);
				return json(profile);
			}
			Node label = customLabel(profile, row, b);
			if (label != null) {
				label.f.add("value", seedLabel(str(b, "code")));
				label.f.addProperty("custom", false);
				label.f.addProperty("entityVersion", version(b, lng(label.f.get("entityVersion"))));
				return json(label);
			}
			if (isRelationPath(p)) {
				return deleteRelation(single(profile, rowId(parentPath(p)), true), lastSegment(p));
			}
			// A photo or signature: deleting a single entity of the row
			Node n = child(profile, rowId(p));
			if (n == null) {
				throw new Fail(ELEMENT_NOT_FOUND, "no " + rowId(p));
			}
			profile.kids.remove(n);
			if ("photo".equals(n.type)) {
				profile.f.addProperty("photoId", 0);
			}
			parentVersion(profile, b);
			return json(n);
		}

		if (b == null) {
			throw new Fail(ELEMENT_NOT_FOUND, "no body for " + path);
		}
		if (parent != 0 && lng(b.get("id")) == parent) {
			// One-item custom section: its value is kept on the section itself
			Node section = find(profile, parent);
			if (section == null) {
				throw new Fail(ELEMENT_NOT_FOUND, "no custom section " + parent);
			}
			section.f.add("value", b.get("value"));
			section.f.addProperty("entityVersion", version(b, lng(section.f.get("entityVersion"))));
			return json(section);
		}
		if (parent != 0) {
			Node owner = find(profile, parent);
			if (owner == null) {
				throw new Fail(ELEMENT_NOT_FOUND, "no parent " + parent);
			}
			return listOf(saveRelation(owner, lastSegment(p), b));
		}
		if (b.has("customSRowId")) {
			Node section = find(profile, lng(b.get("customSRowId")));
			if (section == null) {
				throw new Fail(ELEMENT_NOT_FOUND, "no custom section " + str(b, "customSRowId"));
			}
			return newListItem(a, section, "custom" + String.valueOf(str(section.f, "type")).toLowerCase(), b);
		}
		Node label = customLabel(profile, row, b);
		if (label != null) {
			label.f.add("value", b.get("value"));
			label.f.addProperty("custom", true);
			label.f.addProperty("entityVersion", version(b, lng(label.f.get("entityVersion"))));
			return json(label);
		}
		Node settings = settingsNode(profile, row, b, property);
		if (settings != null) {
			applySettings(settings, b);
			return json(settings);
		}
		if (isRelationPath(p)) {
			return saveRelation(single(profile, rowId(parentPath(p)), true), lastSegment(p), b);
		}
		if (isCustomSectionPath(p, b)) {
			return newListItem(a, profile, customSectionType, b);
		}
		if (property != null || !isListRow(row, b)) {
			// ONE, FIXED and DIRECT_DETAIL rows, photo and signature: one entity of the row's type
			Node n = single(profile, rowId(p), true);
			apply(n, b);
			if (b.has("data") && "photo".equals(n.type)) {
				profile.f.addProperty("photoId", n.id);
			}
			parentVersion(profile, b);
			return json(n);
		}
		Node owner = profile;
		for (String key : new String[] { "educationId", "positionId" }) {
			if (lng(b.get(key)) != 0) {
				owner = find(profile, lng(b.get(key)));
				if (owner == null) {
					throw new Fail(ELEMENT_NOT_FOUND, "no " + key + " " + str(b, key));
				}
			}
		}
		return newListItem(a, owner, rowId(p), b);
	}

	/** A list item or a custom section; a free account adds at most two items to a list. */
	private JsonArray newListItem(Account a, Node owner, String type, JsonObject b) {
		List<Node> siblings = children(owner, type);
		if (!a.isPremium() && siblings.size() >= 2 && !type.equals(customSectionType)) {
			throw new Fail(FREE_PLAN_LIMITATION, "a free account has two items in a list");
		}
		Node n = addKid(owner, node(type, false));
		n.f.addProperty("ordering", siblings.size());
		apply(n, b);
		parentVersion(owner, b);
		JsonArray list = new JsonArray();
		list.add(json(n));
		for (Node s : siblings) {
			list.add(json(s));
		}
		return list;
	}

	private JsonObject updateItem(Node profile, long id, JsonObject b) {
		Node n = find(profile, id);
		if (n == null) {
			throw new Fail(ELEMENT_NOT_FOUND, "no item " + id);
		}
		if (b != null && b.has("entityVersion") && lng(b.get("entityVersion")) <= lng(n.f.get("entityVersion"))) {
			throw new Fail(OLD_DATA, "item " + id + " was changed by another device");
		}
		apply(n, b);
		return json(n);
	}

	/** New order of the items listed, after deleting the one in the object header, if any. */
	private JsonArray reorder(Node profile, long object, JsonObject b) {
		if (object != 0) {
			Node gone = find(profile, object);
			if (gone == null) {
				throw new Fail(ELEMENT_NOT_FOUND, "no item " + object);
			}
			gone.parent.kids.remove(gone);
			if ("photo".equals(gone.type)) {
				profile.f.addProperty("photoId", 0);
			}
		}
		JsonArray list = new JsonArray();
		JsonArray items = b != null && b.has("reordering") && b.get("reordering").isJsonArray() ? b.getAsJsonArray("reordering") : new JsonArray();
		for (int i = 0; i < items.size(); i++) {
			JsonObject item = items.get(i).getAsJsonObject();
			Node n = find(profile, lng(item.get("id")));
			if (n != null) {
				n.f.addProperty("ordering", i);
				if (item.has("entityVersion")) {
					n.f.addProperty("entityVersion", lng(item.get("entityVersion")));
				}
				list.add(json(n));
			}
		}
		return list;
	}

	private JsonElement saveRelation(Node owner, String type, JsonObject b) {
		Node n = single(owner, type, true);
		apply(n, b);
		parentVersion(owner, b);
		return json(n);
	}

	private JsonObject deleteRelation(Node owner, String type) {
		Node n = owner == null ? null : child(owner, type);
		if (n == null) {
			throw new Fail(ELEMENT_NOT_FOUND, "no " + type);
		}
		owner.kids.remove(n);
		return json(n);
	}

	// ------------------------------------------------------------------
	// Settings
	// ------------------------------------------------------------------

	/** The custom label named by the body's code: {code, value?, entityVersion}. */
	private Node customLabel(Node profile, JsonObject row, JsonObject b) {
		if (b == null || !b.has("code")) {
			return null;
		}
		boolean labelRow = row != null && String.valueOf(str(row, "entity")).startsWith("customLabel");
		for (String key : b.keySet()) {
			if (!labelRow && !key.equals("code") && !key.equals("value") && !VERSION_KEYS.contains(key)) {
				return null;
			}
		}
		for (Node n : children(profile, "customLabel")) {
			if (str(b, "code").equals(str(n.f, "code"))) {
				return n;
			}
		}
		if (labelRow) {
			Node n = addKid(profile, node("customLabel", false));
			n.f.addProperty("code", str(b, "code"));
			return n;
		}
		return null;
	}

	/**
	 * The settings entity a body is for: the row's entity when the schema names it, else the
	 * options entity that holds every key sent (as a field or as a name of its NvlDtoList).
	 */
	private Node settingsNode(Node profile, JsonObject row, JsonObject b, String property) {
		String entity = row == null ? null : str(row, "entity");
		Node named = entity == null ? null : child(profile, entity);
		if (entity != null && (entity.endsWith("Option") || named != null && settingsLike(named))) {
			return single(profile, entity, true);
		}
		Set<String> keys = new HashSet<>(b.keySet());
		keys.removeAll(VERSION_KEYS);
		if (property != null) {
			keys.add(property);
		}
		if (keys.isEmpty()) {
			return null;
		}
		for (Node n : profile.kids) {
			if (!settingsLike(n)) {
				continue;
			}
			boolean all = true;
			for (String key : keys) {
				all &= n.f.has(key) || nvlItem(n, key) != null;
			}
			if (all) {
				return n;
			}
		}
		return null;
	}

	/** An options entity: "<x>Option", or one holding a "<x>NvlDtoList". */
	private static boolean settingsLike(Node n) {
		boolean options = n.type.endsWith("Option");
		for (String field : n.f.keySet()) {
			options |= field.endsWith("NvlDtoList");
		}
		return options;
	}

	private void applySettings(Node n, JsonObject b) {
		for (String key : b.keySet()) {
			if (VERSION_KEYS.contains(key)) {
				continue;
			}
			JsonObject item = n.f.has(key) ? null : nvlItem(n, key);
			if (item != null) {
				JsonElement v = b.get(key);
				item.add("value", v.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(v.getAsString()));
			} else if (!key.endsWith("NvlDtoList")) {
				n.f.add(key, value(b, key, n.f.get(key)));
			}
		}
		n.f.addProperty("entityVersion", version(b, lng(n.f.get("entityVersion"))));
	}

	private static JsonObject nvlItem(Node n, String name) {
		for (Map.Entry<String, JsonElement> e : n.f.entrySet()) {
			if (e.getKey().endsWith("NvlDtoList") && e.getValue().isJsonArray()) {
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					if (item.isJsonObject() && name.equals(str(item.getAsJsonObject(), "name"))) {
						return item.getAsJsonObject();
					}
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------
	// The schema and the default profile (src/main/assets)
	// ------------------------------------------------------------------

	/** The schema row (or section) whose url is the path, or null without a schema. */
	private JsonObject row(String url) {
		if (rowsByUrl == null) {
			Path file = Paths.get(assets, "schema_v2.1.json");
			if (!Files.exists(file)) {
				return null;
			}
			Map<String, JsonObject> rows = new HashMap<>();
			JsonArray sections = JsonParser.parseString(read(file)).getAsJsonObject().getAsJsonArray("sections");
			List<JsonObject> sorted = new ArrayList<>();
			for (JsonElement e : sections) {
				sorted.add(e.getAsJsonObject());
			}
			sorted.sort(Comparator.comparingLong(s -> lng(s.get("ordering"))));
			for (JsonObject section : sorted) {
				addRows(rows, section.getAsJsonArray("rows"));
				if (str(section, "url") != null) {
					JsonObject sectionRow = new JsonObject();
					sectionRow.addProperty("id", str(section, "id"));
					sectionRow.addProperty("type", "SECTION");
					rows.putIfAbsent(str(section, "url"), sectionRow);
				}
			}
			if (!sorted.isEmpty()) {
				JsonObject last = sorted.get(sorted.size() - 1);
				customSectionType = str(last, "id");
				customSectionUrl = str(last, "url");
			}
			rowsByUrl = rows;
		}
		return rowsByUrl.get(url);
	}

	private static void addRows(Map<String, JsonObject> rows, JsonArray list) {
		if (list == null) {
			return;
		}
		for (JsonElement e : list) {
			JsonObject r = e.getAsJsonObject();
			if (str(r, "url") != null) {
				rows.putIfAbsent(str(r, "url"), r);
			}
			addRows(rows, r.getAsJsonArray("rows"));
		}
	}

	private boolean hasSchema() {
		row("");
		return rowsByUrl != null;
	}

	/** The entity type of a row's items: its schema id, or the last part of the url. */
	private String rowId(String url) {
		JsonObject r = row(url);
		return r != null && str(r, "id") != null ? str(r, "id") : lastSegment(url);
	}

	/** <parent row url>/<relation row id> */
	private boolean isRelationPath(String p) {
		if (hasSchema()) {
			return row(p) == null && row(parentPath(p)) != null;
		}
		return p.startsWith("/v2/profile/") && p.substring("/v2/profile/".length()).contains("/");
	}

	private boolean isCustomSectionPath(String p, JsonObject b) {
		if (hasSchema()) {
			return p.equals(customSectionUrl);
		}
		return b.has("label") && b.has("type");
	}

	/** Without a schema, a body with an id is an existing single entity and one without is a new list item. */
	private boolean isListRow(JsonObject row, JsonObject b) {
		if (row != null) {
			String type = String.valueOf(str(row, "type")).toUpperCase();
			return type.equals("LIST") || type.contains("GROUPED");
		}
		return !hasSchema() && !b.has("id") && !b.has("data");
	}

	/** The default profile of the app's assets, or a bare one with what CacheDB needs. */
	private JsonObject seed() {
		Path file = Paths.get(assets, "profileDto_default_v1.8.json");
		if (Files.exists(file)) {
			return JsonParser.parseString(read(file)).getAsJsonObject();
		}
		JsonObject seed = new JsonObject();
		JsonObject profile = new JsonObject();
		profile.addProperty("entityVersion", 0);
		profile.addProperty("external", false);
		profile.addProperty("modelExport", "europeo_blue");
		profile.addProperty("photoId", 0);
		profile.addProperty("isPhotoCircle", true);
		seed.add("profileDto", profile);
		JsonObject font = new JsonObject();
		font.addProperty("entityVersion", 0);
		String[] sizes = { "fontSizeXSmall", "fontSizeSmall", "fontSizeMedium", "fontSizeLarge", "fontSizeXLarge" };
		for (int i = 0; i < sizes.length; i++) {
			font.addProperty(sizes[i], 8 + i * 2);
		}
		font.addProperty("currentFontName", "Helvetica");
		font.addProperty("currentFontPostscriptName", "Helvetica");
		font.addProperty("currentFontPath", "/helvetica.ttf");
		seed.add("fontOptionDto", font);
		seed.add("customLabelDtos", new JsonArray());
		return seed;
	}

	private JsonElement seedLabel(String code) {
		JsonObject seed = seed();
		if (seed.has("customLabelDtos")) {
			for (JsonElement e : seed.getAsJsonArray("customLabelDtos")) {
				if (code != null && code.equals(str(e.getAsJsonObject(), "code"))) {
					return e.getAsJsonObject().get("value");
				}
			}
		}
		return JsonNull.INSTANCE;
	}

	private Node newProfile(Account a, String name, String langCode) {
		JsonObject seed = seed();
		Node p = node("profile", true);
		if (seed.has("profileDto")) {
			for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("profileDto").entrySet()) {
				if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) {
					p.f.add(e.getKey(), e.getValue().deepCopy());
				}
			}
		}
		p.f.addProperty("name", name);
		p.f.addProperty("langCode", langCode);
		p.f.addProperty("external", false);
		p.f.remove("source");
		p.f.addProperty("photoId", 0);
		p.f.addProperty("ordering", a.profiles.size());
		if (!p.f.has("entityVersion")) {
			p.f.addProperty("entityVersion", 0);
		}
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			String key = e.getKey();
			if (key.startsWith("profile") || e.getValue().isJsonNull()) {
				continue;
			}
			if (key.equals("customLabelDtos")) {
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					addKid(p, fromJson("customLabel", false, item.getAsJsonObject(), false));
				}
			} else if (key.endsWith("Dtos")) {
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					addKid(p, fromJson(key.substring(0, key.length() - 4), false, item.getAsJsonObject(), false));
				}
			} else if (key.endsWith("Dto")) {
				addKid(p, fromJson(key.substring(0, key.length() - 3), true, e.getValue().getAsJsonObject(), false));
			}
		}
		a.profiles.add(p);
		return p;
	}

	// ------------------------------------------------------------------
	// Entities
	// ------------------------------------------------------------------

	/** The profile as ProfileComplete: profileDto, then <type>Dto / <type>Dtos, customLabelDtos. */
	private JsonObject complete(Node p) {
		JsonObject o = new JsonObject();
		o.add("profileDto", fields(p));
		JsonArray labels = new JsonArray();
		for (Map.Entry<String, List<Node>> group : groups(p).entrySet()) {
			if (group.getKey().equals("customLabel")) {
				for (Node n : group.getValue()) {
					labels.add(fields(n));
				}
			} else {
				add(o, group.getKey(), group.getValue());
			}
		}
		o.add("customLabelDtos", labels);
		return o;
	}

	/** A child entity with its own children under "_<type>Dto(s)", as saveSubEntities reads them. */
	JsonObject json(Node n) {
		JsonObject o = fields(n);
		if (n.type.equals("profile")) {
			return o;
		}
		for (Map.Entry<String, List<Node>> group : groups(n).entrySet()) {
			add(o, "_" + group.getKey(), group.getValue());
		}
		return o;
	}

	private void add(JsonObject o, String key, List<Node> nodes) {
		if (nodes.size() == 1 && nodes.get(0).single) {
			o.add(key + "Dto", json(nodes.get(0)));
		} else {
			JsonArray list = new JsonArray();
			for (Node n : nodes) {
				list.add(json(n));
			}
			o.add(key + "Dtos", list);
		}
	}

	private JsonObject fields(Node n) {
		JsonObject o = n.f.deepCopy();
		o.addProperty("id", n.id);
		if (!o.has("entityVersion")) {
			o.addProperty("entityVersion", 0);
		}
		if (n.image) {
			o.addProperty("data", o.has("data") && !o.get("data").isJsonNull() ? imageBase + "/icv/img/" + n.id + "?v=" + lng(o.get("entityVersion")) : "");
		}
		return o;
	}

	private static Map<String, List<Node>> groups(Node n) {
		Map<String, List<Node>> groups = new LinkedHashMap<>();
		List<Node> kids = new ArrayList<>(n.kids);
		kids.sort(Comparator.comparingLong(k -> lng(k.f.get("ordering"))));
		for (Node k : kids) {
			groups.computeIfAbsent(k.type, t -> new ArrayList<>()).add(k);
		}
		return groups;
	}

	/** The image bytes of the photo, signature or logo with this id, in any account. */
	byte[] image(long id) {
		for (Account a : accounts.values()) {
			Node found = a.photo != null && a.photo.id == id ? a.photo : null;
			for (Node p : a.profiles) {
				found = found != null ? found : find(p, id);
			}
			if (found != null && found.image && str(found.f, "data") != null) {
				try {
					return Base64.getMimeDecoder().decode(str(found.f, "data"));
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	/** The profile's name and the text of its items, for the stand-in CV documents. */
	List<String> cvLines(Node n, String indent) {
		hasSchema();
		List<String> lines = new ArrayList<>();
		for (List<Node> group : groups(n).values()) {
			for (Node k : group) {
				if (settingsLike(k) || k.type.equals("customLabel") || k.image || "true".equals(str(k.f, "hide"))) {
					continue;
				}
				// A custom section shows its label and, for a one-item section, its value
				boolean section = k.type.equals(customSectionType) && k.parent.type.equals("profile");
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, JsonElement> e : k.f.entrySet()) {
					String key = e.getKey();
					if (!e.getValue().isJsonPrimitive() || key.equals("entityVersion") || key.equals("ordering") || key.endsWith("Id")
							|| key.equals("hide") || key.equals("enabled") || key.equals("latitude") || key.equals("longitude")
							|| section && !key.equals("label") && !key.equals("value")) {
						continue;
					}
					String value = e.getValue().getAsString();
					if (!value.isEmpty() && !value.equals("false")) {
						text.append(text.length() > 0 ? " - " : "").append(value);
					}
				}
				if (text.length() > 0) {
					lines.add(indent + k.type + ": " + text);
				}
				lines.addAll(cvLines(k, indent + "    "));
			}
		}
		return lines;
	}

	private Node node(String type, boolean single) {
		Node n = new Node();
		n.id = nextId++;
		n.type = type;
		n.single = single;
		return n;
	}

	private static Node addKid(Node parent, Node kid) {
		kid.parent = parent;
		parent.kids.add(kid);
		return kid;
	}

	private Node fromJson(String type, boolean single, JsonObject o, boolean lowerCase) {
		Node n = node(lowerCase ? type.toLowerCase() : type, single);
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			String key = e.getKey();
			if (e.getValue().isJsonNull() || key.equals("id")) {
				continue;
			}
			if (key.startsWith("_") && key.endsWith("Dtos")) {
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					addKid(n, fromJson(key.substring(1, key.length() - 4), false, item.getAsJsonObject(), true));
				}
			} else if (key.startsWith("_") && key.endsWith("Dto")) {
				addKid(n, fromJson(key.substring(1, key.length() - 3), true, e.getValue().getAsJsonObject(), true));
			} else {
				n.f.add(key, e.getValue().deepCopy());
			}
		}
		return n;
	}

	private Node copy(Node source, Node parent) {
		Node n = node(source.type, source.single);
		n.image = source.image;
		n.f = source.f.deepCopy();
		if (parent != null) {
			addKid(parent, n);
		}
		for (Node k : source.kids) {
			Node c = copy(k, n);
			for (String key : new String[] { "educationId", "positionId" }) {
				if (c.f.has(key)) {
					c.f.addProperty(key, n.id);
				}
			}
		}
		return n;
	}

	static Node find(Node root, long id) {
		if (root.id == id) {
			return root;
		}
		for (Node k : root.kids) {
			Node found = find(k, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Node child(Node parent, String type) {
		for (Node k : parent.kids) {
			if (k.type.equals(type)) {
				return k;
			}
		}
		return null;
	}

	private static List<Node> children(Node parent, String type) {
		List<Node> list = new ArrayList<>();
		for (Node k : parent.kids) {
			if (k.type.equals(type)) {
				list.add(k);
			}
		}
		list.sort(Comparator.comparingLong(k -> lng(k.f.get("ordering"))));
		return list;
	}

	/** The one child of this type, made when there is none yet. */
	private Node single(Node parent, String type, boolean create) {
		Node n = child(parent, type);
		if (n == null && create) {
			n = addKid(parent, node(type, true));
			n.f.addProperty("entityVersion", 0);
		}
		return n;
	}

	/** Stores the body's fields on the entity; a null value removes the field. */
	private static void apply(Node n, JsonObject b) {
		if (b == null) {
			return;
		}
		for (Map.Entry<String, JsonElement> e : b.entrySet()) {
			String key = e.getKey();
			if (NOT_FIELDS.contains(key) || key.startsWith("_") || key.endsWith("Dto") || key.endsWith("Dtos")) {
				continue;
			}
			if (e.getValue().isJsonNull()) {
				n.f.remove(key);
			} else if (key.equals("entityVersion") || key.equals("ordering") || key.equals("educationId") || key.equals("positionId")) {
				n.f.addProperty(key, lng(e.getValue()));
			} else {
				n.f.add(key, e.getValue().deepCopy());
			}
		}
		if (b.has("data") && !b.get("data").isJsonNull()) {
			n.image = true;
		}
		if (!n.f.has("entityVersion")) {
			n.f.addProperty("entityVersion", 0);
		}
	}

	private static void parentVersion(Node parent, JsonObject b) {
		long version = lng(b == null ? null : b.get("parentEntityVersion"));
		if (version > lng(parent.f.get("entityVersion"))) {
			parent.f.addProperty("entityVersion", version);
		}
	}

	/** The body's value for the key, kept a number when the stored one is a number. */
	private static JsonElement value(JsonObject b, String key, JsonElement old) {
		JsonElement v = b == null ? null : b.get(key);
		if (v == null || v.isJsonNull()) {
			return JsonNull.INSTANCE;
		}
		if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() && v.isJsonPrimitive()) {
			try {
				double d = Double.parseDouble(v.getAsString());
				return d == Math.rint(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
			} catch (NumberFormatException e) {
				return v.deepCopy();
			}
		}
		return v.deepCopy();
	}

	/** The entity version the client sends, else one more than the stored one. */
	private static long version(JsonObject b, long current) {
		return b != null && b.has("entityVersion") && !b.get("entityVersion").isJsonNull() ? lng(b.get("entityVersion")) : current + 1;
	}

	private static JsonArray listOf(JsonElement item) {
		JsonArray list = new JsonArray();
		list.add(item);
		return list;
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	/** A number sent as 4, 4.0 or "4.0"; 0 when missing or not a number. */
	static long lng(JsonElement e) {
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
			return 0;
		}
		return id(e.getAsString());
	}

	static long id(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return (long) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String lastSegment(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static String parentPath(String url) {
		return url.substring(0, Math.max(0, url.lastIndexOf('/')));
	}

	private static String xml(String text, String element) {
		Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + element + "(?:\\s[^>]*)?>([^<]*)</").matcher(text);
		return m.find() && !m.group(1).trim().isEmpty() ? m.group(1).trim() : null;
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
