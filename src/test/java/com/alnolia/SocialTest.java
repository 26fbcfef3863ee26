/*
 * Drives the app's social sign-in flows end to end through its real screens: Facebook sign-up and
 * login from the login screen, connecting and disconnecting Facebook on the dashboard's account
 * tab, importing profiles from Facebook and LinkedIn, and the More tab's Facebook link. Each
 * Facebook sign-in is answered by popping the FacebookActivity that the screen started for a
 * result and feeding a result code back to that screen. Results are checked both in the cached
 * settings and by asking the server again through AccountService, so a cache that merely looks
 * right does not pass.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TabHost;

import com.alnolia.cache.Entity;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAccount;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.SNLoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardActivity.DashboardTab;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.utilities.social.EngineSocialNetwork.SN;
import com.facebook.login.LoginManager;
import com.linkedin.platform.LinkedInOAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends AppTestBase {

	/**
	 * Shared by every e-mail sign-up in these tests.
	 */
	private static final String PASSWORD = "Secret123";

	/** Hands the stand-in sign-in screen's answer back to the activity that started it, as the host does. */
	void answerFacebook(Activity activity, int resultCode) throws Exception {
		// Waits until the screen has really started FacebookActivity for a result, so a click
		// still on its way is not answered too early.
		ShadowActivity.IntentForResult started = nextStartedForResult(activity, com.facebook.FacebookActivity.class);
		// receiveResult matches the answer to its request through the started Intent, so it must
		// be the one taken off the list; only the result code is sent, with no data Intent.
		shadowOf(activity).receiveResult(started.intent, resultCode, null);
	}

	/** The next activity of that class started for a result, taken off the host's lists (those started before it too). */
	ShadowActivity.IntentForResult nextStartedForResult(Activity activity, Class<?> started) throws Exception {
		// Each pass pops one intent from the activity's started-for-result list; intents for other
		// classes are dropped and the loop polls again.
		waitUntil(() -> {
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			// The same start also sits on the application's started-activity list; popping it
			// there keeps later peekNextStartedActivity checks from seeing this screen instead of
			// the one they wait for.
			if (next != null) shadowOf(app).getNextStartedActivity();
			// A lambda cannot assign a local variable, so the match is stored in the field found;
			// the trailing != null only turns that assignment into a true result.
			return next != null && next.intent.getComponent().getClassName().equals(started.getName()) && (found = next) != null;
		});
		return found;
	}

	/**
	 * Written only inside nextStartedForResult's wait condition and read right after the wait
	 * ends.
	 */
	private ShadowActivity.IntentForResult found;

	/** Runs one request through the app's own service and waits for the server's answer. */
	static Response ask(ICVService service, Runnable request) throws Exception {
		// Both callbacks fill the same slot, so the caller gets either a success or an error
		// Response and must check which; the one-element array lets the anonymous listener set it.
		final Response[] answer = new Response[1];
		service.setServiceListener(new ICVServiceTask.ServiceListener() {
			public void onResponseReceived(Response response) {
				answer[0] = response;
			}

			public void onResponseError(Response response) {
				answer[0] = response;
			}
		});
		// The listener is in place before the request runs, so an answer that comes quickly is not
		// missed.
		request.run();
		waitUntil(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Switches by tab index, which relies on DashboardTab's declaration order matching the
	 * TabHost's tab order; idle() then lets the switch take effect before the caller looks up the
	 * tab's views.
	 */
	static void select(DashboardActivity d, DashboardTab tab) {
		((TabHost) d.findViewById(android.R.id.tabhost)).setCurrentTab(tab.ordinal());
		idle();
	}

	/**
	 * Returns the first cached profile of the signed-in account whose source matches ignoring
	 * case, or null while none has arrived; tests poll it until an import reaches the cache.
	 */
	private Profile importedProfile(DashboardActivity d, String source) {
		for (Entity e : d.cacheDB.loadProfileEntities(d.settings.getAccount())) {
			if (source.equalsIgnoreCase(((Profile) e.value).getSource())) return (Profile) e.value;
		}
		return null;
	}

	/** Signs up with Facebook from the login screen and opens the dashboard. */
	private DashboardActivity signUpWithFacebook(String userId) throws Exception {
		// Chooses which Facebook user the sign-in below is for; the same id later reaches the same
		// account.
		LoginManager.signedInUserId = userId;
		LoginActivity login = launch(LoginActivity.class);
		// The register button first, so the Facebook button signs up rather than logs in.
		login.findViewById(R.id.button_init_register).performClick();
		login.findViewById(R.id.button_facebook).performClick();
		answerFacebook(login, Activity.RESULT_OK);
		// Either the policy dialog or a newly opened screen ends the wait.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(app).peekNextStartedActivity() != null);
		// A new Facebook user has no account yet: the privacy policy is asked first
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With the policy accepted, the sign-up goes on and the next screen opens once the server
		// has answered.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The login screen closes itself when it hands over to the dashboard.
		assertTrue(login.isFinishing());
		return (DashboardActivity) followStartedActivity();
	}

	@Test
	public void signsUpAndLogsInWithFacebook() throws Exception {
		// nanoTime keeps the id unique, so no earlier test's account is reached.
		String userId = "fb" + System.nanoTime();
		DashboardActivity d = signUpWithFacebook(userId);
		// A successful sign-up stores the server's REST token.
		assertNotNull(d.settings.getRestOAuthToken());
		// The connection must show both in the cached account and on the account tab's switch,
		// which may update after the dashboard opens, hence the wait.
		waitUntil(() -> d.settings.getAccount().isConnectedToFacebook() && ((Switch) d.findViewById(R.id.switch_facebook)).isChecked());
		long accountId = d.settings.getAccount().getId();

		// Logging in again with the same Facebook user reaches the same account, without the policy
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_login).performClick();
		login.findViewById(R.id.button_facebook).performClick();
		answerFacebook(login, Activity.RESULT_OK);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		DashboardActivity again = (DashboardActivity) followStartedActivity();
		// Asks the server directly, so the id compared is the server's own and not a cached one.
		AccountService service = new AccountService(again.settings, again.serviceOperationsDispatcher);
		ResponseAccount account = (ResponseAccount) ask(service, service::get);
		assertEquals(accountId, account.data.getId());
	}

	@Test
	public void facebookLoginFailuresStayOnLoginScreen() throws Exception {
		// Cancelled in Facebook's screen
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_login).performClick();
		login.findViewById(R.id.button_facebook).performClick();
		// RESULT_CANCELED plays the user backing out of Facebook's screen.
		answerFacebook(login, Activity.RESULT_CANCELED);
		idle();
		// The cancellation is reported in an alert and no screen is opened.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(app).peekNextStartedActivity());

		// Logging in (not signing up) with a Facebook user that has no account shows the server's error
		ShadowAlertDialog.reset();
		// A fresh id with no account behind it.
		LoginManager.signedInUserId = "fb" + System.nanoTime();
		login.findViewById(R.id.button_facebook).performClick();
		answerFacebook(login, Activity.RESULT_OK);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void connectsAndDisconnectsFacebookFromAccountTab() throws Exception {
		// Starts from an e-mail account, so Facebook is not yet connected.
		DashboardActivity d = closeTrialAlert(signUp(newEmail(), PASSWORD));
		select(d, DashboardTab.ACCOUNT);
		Switch facebook = (Switch) d.findViewById(R.id.switch_facebook);
		assertFalse(facebook.isChecked());

		LoginManager.signedInUserId = "fb" + System.nanoTime();
		// Turning the switch on starts the Facebook sign-in, answered on the next line.
		facebook.performClick();
		answerFacebook(d, Activity.RESULT_OK);
		waitUntil(() -> facebook.isChecked());
		assertTrue(d.settings.getAccount().isConnectedToFacebook());
		AccountService service = new AccountService(d.settings, d.serviceOperationsDispatcher);
		// The server must agree with the cache, not only the switch.
		assertTrue(((ResponseAccount) ask(service, service::get)).data.isConnectedToFacebook());

		// A disconnect the server does not answer leaves it connected, and the switch on
		System.setProperty("stub.unavailable", "true");
		try {
			facebook.performClick();
			// Confirms the disconnect question; the unanswered call then brings up the system
			// error alert.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitForAlert(d.getString(R.string.message_error_system));
		} finally {
			System.clearProperty("stub.unavailable");
		}
		assertTrue(facebook.isChecked());

		// Disconnecting asks first
		waitUntil(() -> d.serviceOperationsDispatcher.isConnected());
		facebook.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the dialog is the disconnect question and not a leftover alert.
		assertEquals(d.getString(R.string.message_alert_disconnectSocial), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !d.settings.getAccount().isConnectedToFacebook());
		assertFalse(facebook.isChecked());
		assertFalse(((ResponseAccount) ask(service, service::get)).data.isConnectedToFacebook());
	}

	@Test
	public void connectsAndDisconnectsFacebookWhileNoAccountIsCached() throws Exception {
		DashboardActivity d = closeTrialAlert(signUp(newEmail(), PASSWORD));
		select(d, DashboardTab.ACCOUNT);
		Switch facebook = (Switch) d.findViewById(R.id.switch_facebook);
		LoginManager.signedInUserId = "fb" + System.nanoTime();
		facebook.performClick();
		answerFacebook(d, Activity.RESULT_OK);
		// Before the server's answers come, the cache is emptied, as by a reload whose account has not come yet
		d.cacheDB.reset(d.settings.getAccount());
		waitUntil(() -> facebook.isChecked());
		AccountService service = new AccountService(d.settings, d.serviceOperationsDispatcher);
		assertTrue(((ResponseAccount) ask(service, service::get)).data.isConnectedToFacebook());

		facebook.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The latest dialog after confirming is taken as the progress dialog; its hiding marks the
		// end of the disconnect.
		Dialog loader = ShadowDialog.getLatestDialog();
		waitUntil(() -> !loader.isShowing());
		assertFalse(((ResponseAccount) ask(service, service::get)).data.isConnectedToFacebook());
	}

	@Test
	public void facebookUserOfAnotherAccountIsRefused() throws Exception {
		String userId = "fb" + System.nanoTime();
		// A sync of the Facebook user still running would cache that account, connected, as the next user's.
		waitForFirstSync(signUpWithFacebook(userId));
		DashboardActivity d = closeTrialAlert(signUp(newEmail(), PASSWORD));
		select(d, DashboardTab.ACCOUNT);
		Switch facebook = (Switch) d.findViewById(R.id.switch_facebook);
		// Clears earlier alerts so waitForAlert cannot be satisfied by a dialog from the sign-ups.
		ShadowAlertDialog.reset();
		// The Facebook user already tied to the first account.
		LoginManager.signedInUserId = userId;
		facebook.performClick();
		answerFacebook(d, Activity.RESULT_OK);
		waitForAlert(app.getString(R.string.message_error_system)); // the account tab's alert, after the server's
		// After the refusal, both the switch and the cached account stay disconnected.
		assertFalse(facebook.isChecked());
		assertFalse(d.settings.getAccount().isConnectedToFacebook());
	}

	@Test
	public void importsProfileFromFacebook() throws Exception {
		DashboardActivity d = closeTrialAlert(signUpWithFacebook("fb" + System.nanoTime()));
		buyPremium(d);
		select(d, DashboardTab.PROFILES);
		d.findViewById(R.id.button_import).performClick();
		// Picks the first entry of the import-source list, which this test expects to be Facebook
		// since the imported profile's source is checked as facebook.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Choosing a source opens the naming dialog, found as the latest dialog.
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.field_name)).setText("From Facebook");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The import finishes asynchronously, so the cache is polled for the new profile.
		waitUntil(() -> importedProfile(d, "facebook") != null);
		assertEquals("From Facebook", importedProfile(d, "facebook").getName());
	}

	@Test
	public void signsInToLinkedinAgainWhenTokenIsInvalidThenRetries() throws Exception {
		DashboardActivity d = closeTrialAlert(signUp(newEmail(), PASSWORD));
		buyPremium(d);
		select(d, DashboardTab.PROFILES);
		DashboardTabProfilesList tab = (DashboardTabProfilesList) d.findViewById(R.id.tab_profiles);
		// Calls the tab's import directly with LinkedIn instead of going through the source list.
		tab.importFrom(SN.LINKEDIN);
		idle();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.field_name)).setText("From LinkedIn");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The naming dialog must close once the name is confirmed.
		assertFalse(create.isShowing());

		// The account has no LinkedIn token: the server refuses, and the app signs in through the web page
		ShadowActivity.IntentForResult started = nextStartedForResult(d, SNLoginActivity.class);
		// The page is launched from the very Intent the dashboard started, so it gets the extras
		// the app passed.
		SNLoginActivity page = launch(SNLoginActivity.class, started.intent);
		String memberId = "li" + System.nanoTime();
		WebView web = findWebView(page);
		// The page must begin by loading LinkedIn's authorize URL.
		assertEquals(LinkedInOAuth.getAuthorizeUrl(), shadowOf(web).getLastLoadedUrl());
		// Plays LinkedIn redirecting to the callback with a code; the page's WebViewClient catches
		// it and finishes with a result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LinkedInOAuth.getCallbackUrl() + "?code=" + memberId);
		assertTrue(page.isFinishing());
		// Results are not passed between activities here on their own, so the page's result code
		// and Intent are handed to the dashboard against the original request.
		shadowOf(d).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

		// With the token obtained, the app retries the refused import without another click.
		waitUntil(() -> importedProfile(d, "linkedin") != null);
		assertEquals("From LinkedIn", importedProfile(d, "linkedin").getName());
		assertTrue(d.settings.getAccount().isConnectedToLinkedin());
		AccountService service = new AccountService(d.settings, d.serviceOperationsDispatcher);
		// The server, not only the cache, must now show LinkedIn connected.
		assertTrue(((ResponseAccount) ask(service, service::get)).data.isConnectedToLinkedin());
	}

	private static WebView findWebView(Activity activity) {
		// Assumes the page's content view holds the WebView as its first child; any other layout
		// fails the cast.
		return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void likesOnFacebookFromMoreTab() throws Exception {
		DashboardActivity d = signUp(newEmail(), PASSWORD);
		select(d, DashboardTab.MORE);
		d.findViewById(R.id.button_like_on_facebook).performClick();
		// The button opens the page through a VIEW intent, so only the intent is checked, not a
		// loaded page.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Only the host is checked, so the page's path can change without breaking the test.
		assertTrue(page.getData().getHost().contains("facebook.com"));
	}
}
