/*
 * Tests the app's offline queue and synchronization against the server: changes made through the
 * profiles tab and ProfileService are kept as queued operations in the cache and sent when the app
 * can reach the server. A second device logs the same user in over plain HTTP to read and change
 * the server's data on its own, and the server's error log is read by reflection. Tests cut the
 * app off with setOnline or the stub.unreachable property, then poll the queue, the sync state and
 * the cache until each flow settles.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Login;
import com.alnolia.services.Response;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.stubserver.StubServer;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.OperationBadErrorActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

public class SyncTest extends AppTestBase {

	/**
	 * Used both by the sign-up and by otherDevice's login, so the two must stay the same.
	 */
	static final String PASSWORD = "Secret123";
	/**
	 * Set by signUpAndSync for the test in progress; otherDevice logs in with it.
	 */
	private String email;
	private DashboardActivity dashboard;

	@After
	public void serverBack() {
		// Runs after every test, so one that fails while the server is unreachable does not break
		// the tests after it.
		System.clearProperty("stub.unreachable");
	}

	/** Signs a new user up and waits for the first synchronization (the cache is empty: a full reload). */
	private void signUpAndSync() throws Exception {
		email = newEmail();
		dashboard = closeTrialAlert(signUp(email, PASSWORD));
		// The first sync must be over and the app connected, or the tests' queue assertions would
		// race with it.
		waitUntil(() -> !service.isSynchronizing() && service.isConnected());
	}

	/** Creates a profile as the create-profile dialog hands it to the profiles tab. */
	private Entity createProfile(String name) {
		DashboardTabProfilesList tab = (DashboardTabProfilesList) dashboard.findViewById(R.id.tab_profiles);
		// Uses the first system language for the new profile.
		tab.onProfileCreated(name, dashboard.settings.getSupportedLanguages().systemLanguagesDto[0]);
		idle();
		Entity[] profiles = service.cacheDB.loadProfileEntities(service.settings.getAccount());
		// Relies on the new profile being the last cached entity.
		return profiles[profiles.length - 1];
	}

	private void rename(Entity entityProfile, String name) {
		((DataItem) entityProfile.value).setString("name", name);
		new ProfileService(service.settings, service).modify(entityProfile, null, "name");
		idle();
	}

	private List<Operation> queue() {
		return service.cacheDB.loadOperations(service.settings.getAccount());
	}

	private String cachedNames() {
		StringBuilder names = new StringBuilder();
		for (Entity entity : service.cacheDB.loadProfileEntities(service.settings.getAccount())) {
			// Each name gets a trailing ';', so one profile named A gives "A;" and none gives an
			// empty string.
			names.append(((DataItem) entity.value).getString("name")).append(';');
		}
		return names.toString();
	}

	// The same user on another device: its own sign-in token and its own calls to the server (SettingsTest too).

	static JsonObject call(String method, String path, String token, String profileId, String body) throws Exception {
		// The path follows the services base URL plus "api", e.g. "/v2/profile" becomes that base
		// followed by "api/v2/profile".
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("icv.url.services") + "api" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", "application/json");
		// Token and profile id travel in headers; a null leaves that header out.
		if (token != null) connection.setRequestProperty("restAuthToken", token);
		if (profileId != null) connection.setRequestProperty("profile", profileId);
		if (body != null) {
			// setDoOutput must come before getOutputStream, which otherwise refuses to write.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws on an error status, so a refused call fails the test here; the \A
		// delimiter makes next() return the whole body.
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return JsonParser.parseString(in.useDelimiter("\\A").next()).getAsJsonObject();
		}
	}

	static String otherDevice(String email) throws Exception {
		JsonObject login = new JsonObject();
		login.addProperty("email", email);
		login.addProperty("password", PASSWORD);
		// A fresh login yields a token of its own, apart from the one the app holds.
		return call("POST", "/v2/account/login", null, null, login.toString()).getAsJsonObject("data").get("restAuthToken").getAsString();
	}

	private String otherDevice() throws Exception {
		return otherDevice(email);
	}

	/** The user's profiles on the server, profileDto by profileDto. */
	static JsonArray serverProfiles(String token) throws Exception {
		JsonArray profiles = new JsonArray();
		// Each downloaded entry wraps its profile under profileDto; only that object is kept.
		for (com.google.gson.JsonElement complete : call("GET", "/v2/profile/download", token, null, null).getAsJsonArray("data")) {
			profiles.add(complete.getAsJsonObject().getAsJsonObject("profileDto"));
		}
		return profiles;
	}

	@SuppressWarnings("unchecked")
	private static List<JsonObject> errorLog() throws Exception {
		// Reads the list kept in the server's static store; the list itself is returned, so a
		// later size() sees reports added since.
		java.lang.reflect.Field store = StubServer.class.getDeclaredField("store");
		store.setAccessible(true);
		Object s = store.get(null);
		java.lang.reflect.Field log = s.getClass().getDeclaredField("errorLog");
		log.setAccessible(true);
		return (List<JsonObject>) log.get(s);
	}

	@Test
	public void offlineChangesAreQueuedAndSentInOrderWhenOnline() throws Exception {
		signUpAndSync();
		setOnline(false);
		assertFalse(service.isConnected());

		Entity profile = createProfile("Offline CV");
		rename(profile, "Renamed offline");
		// Two queued operations: the create and the rename.
		assertEquals(2, queue().size());
		// A server id of 0 means the created profile has not reached the server yet.
		assertEquals(0, service.cacheDB.getEntityId(service.settings.getAccount(), profile.clientKey));
		assertEquals(0, serverProfiles(otherDevice()).size());

		setOnline(true);
		// Back online, the queue is sent in order: the create, then the rename that refers to it.
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing());
		JsonArray onServer = serverProfiles(otherDevice());
		assertEquals(1, onServer.size());
		assertEquals("Renamed offline", onServer.get(0).getAsJsonObject().get("name").getAsString());
		Entity cached = service.cacheDB.loadProfileEntities(service.settings.getAccount())[0];
		// After the sync, the cached entity carries the id the server gave it.
		assertEquals(onServer.get(0).getAsJsonObject().get("id").getAsLong(), service.cacheDB.getEntityId(service.settings.getAccount(), cached.clientKey));
		assertEquals("Renamed offline;", cachedNames());
	}

	@Test
	public void realTimeCallsGoOutAtOnceWhileQueuedOnesWaitForSync() throws Exception {
		signUpAndSync();
		Entity profile = createProfile("First");
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing());
		setOnline(false);
		rename(profile, "Queued");

		final Response[] answer = new Response[1];
		AccountService accounts = new AccountService(service.settings, service);
		accounts.setServiceListener(new ICVServiceTask.ServiceListener() {
			@Override
			public void onResponseReceived(Response response) { answer[0] = response; }
			@Override
			public void onResponseError(Response response) { answer[0] = response; }
		});
		// Login is a real-time call: it goes out and succeeds although the app is offline, while
		// the queued rename stays unsent.
		accounts.login(new Login(email, PASSWORD, "1.0"));
		waitUntil(() -> answer[0] != null);
		assertTrue(answer[0].hasSucceeded());
		assertEquals(1, queue().size());
		// The server still has the old name, so the queued change did not go out with the login.
		assertEquals("First", serverProfiles(otherDevice()).get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void syncOnDemandReloadsAllWhenAnotherDeviceChangedTheData() throws Exception {
		// The binding synchronized first: the cache was empty, so all was loaded
		signUpAndSync();
		assertFalse(service.cacheDB.isCacheEmpty(service.settings.getAccount()));
		Entity profile = createProfile("Mine");
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing());
		long id = service.cacheDB.getEntityId(service.settings.getAccount(), profile.clientKey);

		String other = otherDevice();
		JsonObject name = new JsonObject();
		name.addProperty("name", "Changed elsewhere");
		// Renames through the other device, addressing the profile by the server id the app got.
		call("PUT", "/v2/profile?property=name", other, String.valueOf(id), name.toString());

		final Boolean[] result = new Boolean[1];
		// The listener stores each sync's outcome; null means none has reported yet.
		service.setSynchronizationListener(success -> result[0] = success);
		service.synchronize();
		waitUntil(() -> result[0] != null);
		assertTrue(result[0]);
		assertEquals("Changed elsewhere;", cachedNames());

		// A sync that cannot run tells its listener so
		setOnline(false);
		service.synchronize();
		// Asserted with no wait, so an offline sync must report failure at once.
		assertFalse(result[0]);
	}

	@Test
	public void networkErrorSwitchesToHealthPollingUntilTheServerAnswers() throws Exception {
		signUpAndSync();
		// Every request fails from here, so the sync the new profile starts ends with a network
		// error.
		System.setProperty("stub.unreachable", "true");
		Entity profile = createProfile("While down");
		waitUntil(() -> !service.isSynchronizing());
		assertFalse(service.isConnected());
		assertEquals(1, queue().size());

		System.clearProperty("stub.unreachable");
		// The health check is polled every 10 s
		waitUntil(() -> queue().isEmpty() && service.isConnected() && !service.isSynchronizing());
		assertEquals("While down", serverProfiles(otherDevice()).get(0).getAsJsonObject().get("name").getAsString());
		// The retried create has given the cached profile a server id.
		assertNotEquals(0, service.cacheDB.getEntityId(service.settings.getAccount(), profile.clientKey));
	}

	@Test
	public void syncCutShortByTheNetworkTellsItsListenerSo() throws Exception {
		signUpAndSync();
		final Boolean[] result = new Boolean[1];
		service.setSynchronizationListener(success -> result[0] = success);
		// Requests run on AsyncTask's shared pool; its finished-task count shows when the
		// authorization's reply is back.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long sent = requests.getCompletedTaskCount();
		service.synchronizeSilently();
		// The server answers the authorization; the answer waits on the main thread
		long end = System.currentTimeMillis() + 60000;
		// Waits up to 60 s for one more finished task and none running, so the authorization is
		// answered but its result not yet handled on the main thread.
		while (requests.getCompletedTaskCount() == sent || requests.getActiveCount() > 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// then, out of reach, it leaves the change that this sync sends unanswered
		System.setProperty("stub.unreachable", "true");
		// createProfile's idle() lets the paused sync go on, and the change it sends finds the
		// server unreachable.
		createProfile("Cut off");
		waitUntil(() -> result[0] != null);
		assertFalse(result[0]);
		// The unanswered change stays queued for a later sync.
		assertEquals(1, queue().size());
	}

	@Test
	public void refusedChangesAreDroppedAndTheCacheReloaded() throws Exception {
		signUpAndSync();
		// Free plan: the other device has created the one free profile meanwhile
		String other = otherDevice();
		JsonObject created = new JsonObject();
		created.addProperty("name", "From the other device");
		created.addProperty("langCode", "en");
		call("POST", "/v2/profile", other, null, created.toString());
		setOnline(false);
		// Created offline, so the app does not yet know the server already holds the one free
		// profile.
		createProfile("Second, refused");
		setOnline(true);
		// The refused create is dropped from the queue and the reload leaves only the other
		// device's profile cached.
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing() && cachedNames().equals("From the other device;"));
		assertEquals(1, serverProfiles(other).size());
	}

	@Test
	public void expiredTrialStopsSending() throws Exception {
		signUpAndSync();
		setOnline(false);
		createProfile("Not sent");
		long trial = StubServer.trialMillis;
		// A trial length of 0 makes it expire at once; the static value is restored in finally
		// since every test shares the server.
		StubServer.trialMillis = 0;
		try {
			setOnline(true);
			waitUntil(() -> service.settings.isTrialExpired() && !service.isSynchronizing());
			// Expiry keeps the create from being sent, so it stays queued and the server stays
			// empty.
			assertEquals(1, queue().size());
			assertEquals(0, serverProfiles(otherDevice()).size());
		} finally {
			StubServer.trialMillis = trial;
		}
	}

	@Test
	public void notAuthorizedLogsOut() throws Exception {
		signUpAndSync();
		// Clears earlier starts so the wait below sees only the one the logout causes.
		shadowOf(app).clearNextStartedActivities();
		// A token the server does not know makes the sync unauthorized.
		service.settings.setRestOAuthToken("revoked");
		service.synchronize();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(service.settings.getRestOAuthToken());
		assertTrue(service.cacheDB.isCacheEmpty(service.settings.getAccount()));
	}

	@Test
	public void otherErrorMarksTheChangePendingUntilRetryOrIgnore() throws Exception {
		signUpAndSync();
		Entity profile = createProfile("Gone");
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing());
		// The error-log size before the refusal; reports are counted from it.
		int reports = errorLog().size();

		shadowOf(app).clearNextStartedActivities();
		setOnline(false);
		new ProfileService(service.settings, service).delete(profile);
		// Refused once the deletion has reached the server, and followed by another change
		rename(profile, "Renamed after deletion");
		createProfile("New");
		setOnline(true);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null && !service.isSynchronizing());
		// The refused rename and the create behind it stay queued.
		assertEquals(2, queue().size());
		waitUntil(() -> errorLog().size() == reports + 1);
		// The deletion itself went through, so the server holds no profile.
		assertEquals(0, serverProfiles(otherDevice()).size());

		OperationBadErrorActivity error = (OperationBadErrorActivity) followStartedActivity();
		// Retry closes the error screen and sends the refused change again.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_retry).performClick();
		assertTrue(error.isFinishing());
		// Sent again and refused again
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null && !service.isSynchronizing() && errorLog().size() == reports + 2);
		assertEquals(2, queue().size());

		followStartedActivity();
		// Ignore drops the refused change.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ignore).performClick();
		// Dropped: the change after it goes out, and the cache is reloaded
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing() && cachedNames().equals("New;"));
		assertEquals("New", serverProfiles(otherDevice()).get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void reloadDropsTheRefusedChangesFromTheQueueToo() throws Exception {
		signUpAndSync();
		Entity profile = createProfile("Deleted elsewhere");
		waitUntil(() -> queue().isEmpty() && !service.isSynchronizing());
		// Done from the other device against the profile's server id, so the app's cache still
		// holds the profile.
		call("POST", "/v2/profile", otherDevice(), String.valueOf(service.cacheDB.getEntityId(service.settings.getAccount(), profile.clientKey)), null);
		setOnline(false);
		rename(profile, "Renamed here");
		setOnline(true);
		// Refused (the profile is gone), then, in the same sync, the reload that the other device's change brings
		waitUntil(() -> !service.isSynchronizing() && cachedNames().isEmpty());
		assertTrue(queue().isEmpty());
		// Nothing pending is left for a sync to send.
		assertFalse(service.needToSynchronize());
		// so Log out has nothing left to send and asks at once
		dashboard.findViewById(R.id.button_logout).performClick();
		// The alert shown is the plain logout question.
		assertEquals(app.getString(R.string.message_alert_logout), lastAlertMessage());
	}

	@Test
	public void noConnectionAlertShowsWhileOfflineAndCanBeClosed() throws Exception {
		signUpAndSync();
		View alert = dashboard.findViewById(R.id.view_alert_no_connectivity);
		// Starts from the hidden state, waited for since the alert may still show right after the
		// first sync.
		waitUntil(() -> alert.getVisibility() == View.GONE);
		setOnline(false);
		waitUntil(() -> alert.getVisibility() == View.VISIBLE);
		alert.findViewById(R.id.button_close).performClick();
		waitUntil(() -> alert.getVisibility() == View.GONE);
		// Closing the alert also turns it off in the settings.
		assertFalse(dashboard.settings.isAlertNoConnectionEnabled());
	}
}
