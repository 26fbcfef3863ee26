package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.schema.SchemaItem;
import com.alnolia.model.profile.complete.ProfileComplete;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.stubserver.StubServer;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.ui.dialogs.DialogLoading;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.utilities.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: sign up, log in, privacy, password reset, log out, trial. */
public class AccountTest extends AppTestBase {

	private static final String PASSWORD = "Secret123";

	@Test
	public void signUpChecksPasswordsThenStoresTokenAndOpensDashboard() throws Exception {
		String email = newEmail();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_register).performClick();
		fill(login, email, PASSWORD, "Secret124");
		assertEquals(app.getString(R.string.message_error_account_passwordNotEqual), lastAlertMessage());
		fill(login, email, "weakpass", "weakpass");
		assertEquals(app.getString(R.string.message_error_account_passwordTooWeak), lastAlertMessage());

		fill(login, email, PASSWORD, PASSWORD);
		waitForAlert(Constants.URL_PRIVACY_POLICIY);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		DashboardActivity dash = settle((DashboardActivity) followStartedActivity());
		assertTrue(login.isFinishing());
		assertNotNull(dash.settings.getRestOAuthToken());
		// the account the sync downloaded is the one the server created
		assertEquals(email, dash.settings.getAccount().getEMail());
	}

	@Test
	public void loginShowsServerErrorsThenOpensDashboard() throws Exception {
		String email = newEmail();
		String firstToken = settle(signUp(email, PASSWORD)).settings.getRestOAuthToken();

		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_login).performClick();
		fill(login, newEmail(), PASSWORD, null);
		waitForAlert(SchemaItem.getLabel(app, Response.ErrorType.ACCOUNT_NOT_EXISTS.getCode()));
		fill(login, email, "Wrong1234", null);
		waitForAlert(SchemaItem.getLabel(app, Response.ErrorType.FORBIDDEN.getCode()));
		assertNull(shadowOf(app).peekNextStartedActivity());

		fill(login, email, PASSWORD, null);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof DashboardActivity);
		assertTrue(login.isFinishing());
		assertNotEquals(firstToken, login.settings.getRestOAuthToken());
	}

	@Test
	public void refusingPrivacyStopsSignUp() throws Exception {
		String email = newEmail();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_register).performClick();
		fill(login, email, PASSWORD, PASSWORD);
		waitForAlert(Constants.URL_PRIVACY_POLICIY);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertNull(login.settings.getRestOAuthToken());

		// nothing reached the server: logging in with that address finds no account
		login.onBackPressed();
		login.findViewById(R.id.button_init_login).performClick();
		fill(login, email, PASSWORD, null);
		waitForAlert(SchemaItem.getLabel(app, Response.ErrorType.ACCOUNT_NOT_EXISTS.getCode()));
	}

	@Test
	public void resetPasswordFromLoginScreen() throws Exception {
		String email = newEmail();
		settle(signUp(email, PASSWORD));
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_login).performClick();

		requestReset(login, "not-an-address");
		assertEquals(app.getString(R.string.message_error_account_invalidEmail), lastAlertMessage());
		requestReset(login, newEmail());
		waitForAlert(SchemaItem.getLabel(app, Response.ErrorType.ACCOUNT_NOT_EXISTS.getCode()));
		requestReset(login, email);
		waitUntil(() -> loaderSucceeded(R.string.message_success_emailSent));
	}

	@Test
	public void logoutSyncsQueuedChangesThenAsksAndClearsSession() throws Exception {
		DashboardActivity dash = settle(signUp(newEmail(), PASSWORD));
		Account account = dash.settings.getAccount();
		profiles(dash).onProfileCreated("Queued CV", null);
		dash.findViewById(R.id.button_logout).performClick();

		// the queued profile is sent before the question
		waitForAlert(app.getString(R.string.message_alert_logout));
		assertFalse(service.needToSynchronize());
		assertEquals(1, downloadProfiles(dash).length);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dash.isFinishing());
		assertTrue(followStartedActivity() instanceof LoginActivity);
		assertNull(dash.settings.getRestOAuthToken());
		assertEquals(-1L, dash.settings.getAccount().getId());
		assertTrue(dash.cacheDB.isCacheEmpty(account));
	}

	@Test
	public void trialAlertShowsOnceForFreeAccount() throws Exception {
		DashboardActivity dash = signUp(newEmail(), PASSWORD);
		waitUntil(() -> !service.isSynchronizing() && dash.settings.getAccount().getId() != -1L);
		waitForAlert(app.getString(R.string.web_home_pricing_free_trial));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dash.settings.wasTrialAlertShown());
		assertFalse(dash.settings.isTrialExpired());

		// the host keeps the finished login screen resumed too, so count the alerts already shown
		int shown = trialAlerts();
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing());
		idle();
		assertEquals(shown, trialAlerts());
	}

	@Test
	public void expiredTrialBlocksProfilesAndOffersPremium() throws Exception {
		DashboardActivity dash = settle(signUp(newEmail(), PASSWORD));
		DashboardTabProfilesList profiles = profiles(dash);
		profiles.onProfileCreated("First CV", null);
		waitUntil(() -> !service.needToSynchronize() && !service.isSynchronizing());
		Entity profile = dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0];

		long trial = StubServer.trialMillis;
		StubServer.trialMillis = -1;
		try {
			// a change made now stays queued: the sync that learns of the expiry sends nothing
			profiles.onProfileCreated("Second CV", null);
			waitUntil(() -> dash.settings.isTrialExpired() && !service.isSynchronizing());
			waitForAlert(app.getString(R.string.message_error_account_trialExpired));
			assertTrue(service.needToSynchronize());
			assertEquals(1, downloadProfiles(dash).length);

			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);

			profiles.createNew();
			assertEquals(app.getString(R.string.message_error_account_trialExpired), lastAlertMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			profiles.onOpen(profile);
			assertEquals(app.getString(R.string.message_error_account_trialExpired), lastAlertMessage());
			assertNull(shadowOf(app).peekNextStartedActivity());
		} finally {
			StubServer.trialMillis = trial;
		}
	}

	// ------------------------------------------------------------------

	private int trialAlerts() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && app.getString(R.string.web_home_pricing_free_trial).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				count++;
		return count;
	}

	/** Waits for the first sync of a new dashboard and closes the trial alert it brings. */
	private DashboardActivity settle(DashboardActivity dash) throws Exception {
		waitUntil(() -> !service.isSynchronizing() && dash.settings.getAccount().getId() != -1L);
		waitForAlert(app.getString(R.string.web_home_pricing_free_trial));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dash;
	}

	private static DashboardTabProfilesList profiles(DashboardActivity dash) {
		return (DashboardTabProfilesList) dash.findViewById(R.id.tab_profiles);
	}

	private void fill(LoginActivity login, String email, String password, String confirm) {
		((EditText) login.findViewById(R.id.field_email)).setText(email);
		((EditText) login.findViewById(R.id.field_password)).setText(password);
		((EditText) login.findViewById(R.id.field_confirm_password)).setText(confirm);
		login.findViewById(R.id.button_ok).performClick();
		idle();
	}

	private void requestReset(LoginActivity login, String email) {
		login.findViewById(R.id.button_password_reset).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.field_1)).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String lastAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void waitForAlert(String message) throws Exception {
		waitUntil(() -> message.equals(lastAlertMessage()));
	}

	private static boolean loaderSucceeded(int messageResId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof DialogLoading)) return false;
		TextView text = (TextView) dialog.findViewById(R.id.text_message);
		return dialog.findViewById(R.id.icon).getVisibility() == View.VISIBLE
				&& dialog.getContext().getString(messageResId).equals(String.valueOf(text.getText()));
	}

	/** The user's profiles as the server holds them, downloaded through the app's service. */
	private ProfileComplete[] downloadProfiles(ICVActivity activity) throws Exception {
		final Response[] answer = new Response[1];
		ProfileService serviceProfile = new ProfileService(activity.settings, activity.serviceOperationsDispatcher);
		serviceProfile.setServiceListener(new ICVServiceTask.ServiceListener() {
			public void onResponseReceived(Response response) {
				answer[0] = response;
			}

			public void onResponseError(Response response) {
				answer[0] = response;
			}
		});
		serviceProfile.download();
		waitUntil(() -> answer[0] != null);
		return ((ResponseGetDownloadedProfiles) answer[0]).data;
	}
}
