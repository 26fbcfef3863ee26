/*
 * Covers the account flows around the dashboard: sign-up with its local password checks and
 * privacy question, login with server errors, password reset, logout with its sync, and the trial
 * alert and its expiry. Each test uses a new address so the single stub server shared by the JVM
 * never meets an existing account. waitForAlert is used wherever the answer comes from the server,
 * and lastAlertMessage where the check runs locally. Tests that change the server's behaviour,
 * through a system property or StubServer.trialMillis, restore it in finally so later tests see
 * the usual server.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.account.Account;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.stubserver.StubServer;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.utilities.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign up, log in, privacy, password reset, log out, trial. */
public class AccountTest extends AccountTestBase {

	@Test
	public void signUpChecksPasswordsThenStoresTokenAndOpensDashboard() throws Exception {
		String email = newEmail();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_register).performClick();
		// The mismatch and the weak password are caught locally, so their alert already shows
		// right after submit.
		submit(login, email, PASSWORD, "Secret124");
		assertEquals(app.getString(R.string.message_error_account_passwordNotEqual), lastAlertMessage());
		submit(login, email, "weakpass", "weakpass");
		assertEquals(app.getString(R.string.message_error_account_passwordTooWeak), lastAlertMessage());

		// a new address: the privacy check asks first
		submit(login, email, PASSWORD, PASSWORD);
		// The privacy question is recognised by the policy address in its message.
		waitForAlert(Constants.URL_PRIVACY_POLICY);
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		DashboardActivity dash = (DashboardActivity) followStartedActivity();
		assertTrue(login.isFinishing());
		// The sign-up stores a REST token before the dashboard is used.
		assertNotNull(dash.settings.getRestOAuthToken());
		// the account that the first sync downloads is the one the server created
		waitUntil(() -> email.equals(dash.settings.getAccount().getEMail()));
	}

	@Test
	public void loginShowsServerErrorsThenOpensDashboard() throws Exception {
		String email = newEmail();
		// dashboard signs up, so the account exists; its first token is kept to show below that
		// the login issues a different one.
		String firstToken = dashboard(email).settings.getRestOAuthToken();

		LoginActivity login = loginForm();
		submit(login, newEmail(), PASSWORD, null);
		waitForAlert(label(Response.ErrorType.ACCOUNT_NOT_EXISTS));
		submit(login, email, "Wrong1234", null);
		waitForAlert(app.getString(R.string.message_error_account_wrongPassword));
		// Neither server error starts an activity.
		assertNull(shadowOf(app).peekNextStartedActivity());

		submit(login, email, PASSWORD, null);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof DashboardActivity);
		assertTrue(login.isFinishing());
		// The successful login replaces the sign-up token with a new one.
		assertNotEquals(firstToken, login.settings.getRestOAuthToken());
	}

	@Test
	public void refusingPrivacyStopsSignUp() throws Exception {
		String email = newEmail();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_register).performClick();
		submit(login, email, PASSWORD, PASSWORD);
		waitForAlert(Constants.URL_PRIVACY_POLICY);
		// Refusing the policy must stop the sign-up before any activity starts or any token is
		// stored.
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertNull(login.settings.getRestOAuthToken());

		// nothing reached the server: logging in with that address finds no account
		login.onBackPressed();
		login.findViewById(R.id.button_init_login).performClick();
		submit(login, email, PASSWORD, null);
		waitForAlert(label(Response.ErrorType.ACCOUNT_NOT_EXISTS));
	}

	@Test
	public void resetPasswordFromLoginScreen() throws Exception {
		String email = newEmail();
		dashboard(email);
		LoginActivity login = loginForm();

		// A malformed address is refused locally, while the unknown one below is refused by the
		// server.
		requestReset(login, "not-an-address");
		assertEquals(app.getString(R.string.message_error_account_invalidEmail), lastAlertMessage());
		requestReset(login, newEmail());
		waitForAlert(label(Response.ErrorType.ACCOUNT_NOT_EXISTS));
		requestReset(login, email);
		waitUntil(() -> loaderSucceeded(R.string.message_success_emailSent));
	}

	@Test
	public void logoutSyncsQueuedChangesThenAsksAndClearsSession() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		Account account = dash.settings.getAccount();
		// Creating the profile only queues it for the next sync.
		profiles(dash).onProfileCreated("Queued CV", null);
		dash.findViewById(R.id.button_logout).performClick();

		// the queued profile is sent before the question
		waitForAlert(app.getString(R.string.message_alert_logout));
		// By the time the question shows, the queue is empty and the server holds the one profile.
		assertFalse(service.needToSynchronize());
		assertEquals(1, downloadProfiles(dash).length);

		// Cancelled: a later sync's end does not ask again; asked anew, it asks at once
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		// The alert that was just answered is kept to compare it with later alerts.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing());
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		dash.findViewById(R.id.button_logout).performClick();
		// The second click must create a fresh alert at once instead of waiting for another sync.
		assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		// Confirming finishes the dashboard, opens login, drops the token, resets the stored
		// account and empties its cache.
		assertTrue(dash.isFinishing());
		assertTrue(followStartedActivity() instanceof LoginActivity);
		assertNull(dash.settings.getRestOAuthToken());
		assertEquals(-1L, dash.settings.getAccount().getId());
		assertTrue(dash.cacheDB.isCacheEmpty(account));
	}

	@Test
	public void logoutWhoseSyncFailsStaysAndSyncsOnce() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		// The API answers 503 while its health check stays up: the queued profile cannot be sent
		System.setProperty("stub.unavailable", "true");
		try {
			profiles(dash).onProfileCreated("Unsent CV", null);
			// The failed sync started by the new profile must be over while the service still
			// reports a connection.
			waitUntil(() -> !service.isSynchronizing() && service.isConnected());
			// Broadcasts are counted before the click, so only the syncs started by the logout are
			// measured.
			int started = syncsStarted();
			dash.findViewById(R.id.button_logout).performClick();
			// the sync fails in a moment; no other sync starts after it
			long end = System.currentTimeMillis() + 3000;
			// No event marks that no further sync will come, so real time is allowed to pass while
			// the looper keeps running.
			waitUntil(() -> System.currentTimeMillis() > end);
			assertEquals(started + 1, syncsStarted());
		} finally {
			System.clearProperty("stub.unavailable");
		}
		// The profile stays queued and the token stays, so the logout did not go ahead.
		assertTrue(service.needToSynchronize());
		assertNotNull(dash.settings.getRestOAuthToken());
	}

	/**
	 * Counts every synchronization-started broadcast that the app has sent so far. Callers compare
	 * two counts, not absolute values.
	 */
	private int syncsStarted() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (OperationsDispatcherService.ACTION_SYNCHRONIZATION_STARTED.equals(intent.getAction())) count++;
		return count;
	}

	@Test
	public void trialAlertShowsOnceForFreeAccount() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		// dashboard already answered the trial alert, so the flag is set while the trial is still
		// running.
		assertTrue(dash.settings.wasTrialAlertShown());
		assertFalse(dash.settings.isTrialExpired());

		// the host keeps the finished login screen resumed too, so the alerts already shown are counted
		int shown = trialAlerts();
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing());
		idle();
		// A later sync shows no further trial alert, so the count is unchanged.
		assertEquals(shown, trialAlerts());
	}

	@Test
	public void expiredTrialBlocksProfilesAndOffersPremium() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		DashboardTabProfilesList profiles = profiles(dash);
		profiles.onProfileCreated("First CV", null);
		waitUntil(() -> !service.needToSynchronize() && !service.isSynchronizing());
		// The first profile as cached after its sync; it is kept to try opening it once the trial
		// has ended.
		Entity profile = dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0];

		long trial = StubServer.trialMillis;
		// -1 leads the next sync to report the trial as expired, as the wait below checks. The old
		// value is restored in finally.
		StubServer.trialMillis = -1;
		try {
			// a change made now stays queued: the sync that learns of the expiry sends nothing
			profiles.onProfileCreated("Second CV", null);
			waitUntil(() -> dash.settings.isTrialExpired() && !service.isSynchronizing());
			waitForAlert(app.getString(R.string.message_error_account_trialExpired));
			assertTrue(service.needToSynchronize());
			// The server still holds one profile, because the second one was held back.
			assertEquals(1, downloadProfiles(dash).length);

			clickAlert(AlertDialog.BUTTON_POSITIVE);
			// Answering yes to the expiry alert opens the premium purchase dialog.
			assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);

			profiles.createNew();
			// Creating a profile is blocked with the same alert, and so is opening one, which
			// starts no activity.
			assertEquals(app.getString(R.string.message_error_account_trialExpired), lastAlertMessage());
			clickAlert(AlertDialog.BUTTON_NEGATIVE);
			profiles.onOpen(profile);
			assertEquals(app.getString(R.string.message_error_account_trialExpired), lastAlertMessage());
			assertNull(shadowOf(app).peekNextStartedActivity());
		} finally {
			StubServer.trialMillis = trial;
		}
	}

	/**
	 * Counts every shown alert whose message is the free-trial text, whether it is still showing
	 * or already closed.
	 */
	private int trialAlerts() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && app.getString(R.string.web_home_pricing_free_trial).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				count++;
		return count;
	}

	private static DashboardTabProfilesList profiles(DashboardActivity dash) {
		return (DashboardTabProfilesList) dash.findViewById(R.id.tab_profiles);
	}

	private static void requestReset(LoginActivity login, String email) {
		// Opens the reset dialog, types the address into its field_1 and confirms. A local
		// validation alert is visible at once, while a server reply needs waiting for.
		login.findViewById(R.id.button_password_reset).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.field_1)).setText(email);
		clickAlert(AlertDialog.BUTTON_POSITIVE);
	}

	/** The user's profiles as the server holds them, downloaded through the app's service. */
	private static Object[] downloadProfiles(DashboardActivity dash) throws Exception {
		// A new ProfileService with the dashboard's settings and dispatcher, so answer can set its
		// listener freely.
		ProfileService serviceProfile = new ProfileService(dash.settings, dash.serviceOperationsDispatcher);
		return ((ResponseGetDownloadedProfiles) answer(serviceProfile, serviceProfile::download)).data;
	}
}
