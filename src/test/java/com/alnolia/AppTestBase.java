/*
 * Plays the Android host around the app. Robolectric runs the activities and the dispatcher
 * service on its main looper, while the app's requests go over HTTP on background threads to the
 * stub server started in the static block. Tests open screens with launch or signUp, follow the
 * activities the app starts with followStartedActivity, and move time on with idle or waitUntil.
 * waitUntil mixes looper steps with real sleeps until a condition holds. The first launch of a
 * test starts the dispatcher, and tearDown destroys it and resets billing, so only the stub
 * server's accounts outlive a test.
 */
package com.alnolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.alnolia.cache.OperationsDispatcherService;
import com.android.vending.billing.InAppBillingService;
import com.alnolia.stubserver.StubServer;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric against the stub server, which is started once per JVM on this machine. It plays the
 * Android host: it starts the services that the app asks for, hands their binder to bindService, and launches the
 * activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class })
public abstract class AppTestBase {

	/** Robolectric's own TabHost shadow keeps the tabs in a list and shows every tab at once: the real one runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// An empty shadow for TabSpec as well, so the real TabSpec code runs together with the real
	// TabHost.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static {
		// A system property outlives the class loader that runs this block, so a second loading of
		// this class does not start another server.
		if (System.getProperty("icv.url.services") == null) {
			// start's return value is used as the port of every URL below.
			String host = "http://127.0.0.1:" + StubServer.start(0);
			System.setProperty("icv.url.services", host + "/icv/");
			System.setProperty("icv.url.health", host + "/app/resources/assets/img/health.png");
			System.setProperty("icv.url.bucket", host);
		}
	}

	protected Application app;
	protected OperationsDispatcherService service;
	// The controller is kept so that tearDown can destroy the very service this test started.
	private ServiceController<OperationsDispatcherService> serviceController;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownHost() {
		if (serviceController != null) serviceController.destroy();
		// Resetting billing stops a sale enabled by buyPremium from carrying over to the next
		// test.
		InAppBillingService.reset();
	}

	/** Starts the dispatcher as the host does for startService, and lets bindService reach it. */
	protected void startService() {
		// There is one dispatcher per test, and later launches reuse it.
		if (service != null) return;
		Intent intent = new Intent(app, OperationsDispatcherService.class);
		serviceController = Robolectric.buildService(OperationsDispatcherService.class, intent).create().startCommand(0, 1);
		service = serviceController.get();
		// bindService for the dispatcher's component then gets this instance's binder, so
		// activities talk to the service that the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OperationsDispatcherService.class), service.onBind(intent));
	}

	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return launchController(activityClass, intent).get();
	}

	/** Launches the activity as launch does, and keeps its controller, to pause or recreate it as the system does. */
	protected <T extends Activity> ActivityController<T> launchController(Class<T> activityClass, Intent intent) {
		startService();
		// setup takes the activity through creation to resumed and visible, and idle then runs
		// what those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	protected <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(app, activityClass));
	}

	/** Launches the activity that the app started last, as the host would. */
	@SuppressWarnings("unchecked")
	protected Activity followStartedActivity() throws ClassNotFoundException {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Returns null when nothing was started or the intent names no component, as with a web
		// page or a mail chooser.
		if (intent == null || intent.getComponent() == null) return null;
		// The started intent is passed on, so the launched activity sees its extras.
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/**
	 * Signs a new user up through the login screen, accepting the privacy policy, and opens the dashboard that the app
	 * starts.
	 */
	protected DashboardActivity signUp(String email, String password) throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_register).performClick();
		submit(login, email, password, password);
		// The alert of this sign-up: an earlier step's alerts, or a trial notice of an earlier dashboard, are not it.
		waitUntil(() -> privacyAlert() != null || shadowOf(app).peekNextStartedActivity() != null);
		// When the app already started the dashboard without asking, the privacy click is skipped.
		if (shadowOf(app).peekNextStartedActivity() == null) {
			privacyAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return (DashboardActivity) followStartedActivity();
	}

	private AlertDialog privacyAlert() {
		// All shown dialogs are searched, not only the latest, and the alert must still be showing
		// and carry the privacy title.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& app.getString(R.string.web_privacy).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
		}
		return null;
	}

	protected static void clickAlert(int button) {
		// Acts on the latest alert even if it is already closed, so callers must know which alert
		// is on top.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static String lastAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert was shown or the latest one is closed, so the message of a
		// dismissed alert never matches.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void waitForAlert(String message) throws Exception {
		waitUntil(() -> message.equals(lastAlertMessage()));
	}

	/**
	 * Answers the free-trial notice of a new user's dashboard, which every sync shows until it is answered (else it
	 * comes amid later steps), and waits for the first sync to cache the account.
	 */
	protected DashboardActivity closeTrialAlert(DashboardActivity dash) throws Exception {
		waitForAlert(dash.getString(R.string.web_home_pricing_free_trial));
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		return waitForFirstSync(dash);
	}

	/** Waits until the first sync of the signed-in user has cached the account and ended. */
	protected <T extends ICVActivity> T waitForFirstSync(T activity) throws Exception {
		// Both conditions are needed, because a sync may end before the account is cached or the
		// account may be cached mid-sync.
		waitUntil(() -> !service.isSynchronizing() && activity.cacheDB.getEntityAccount(activity.settings.getAccount()) != null);
		idle();
		return activity;
	}

	/** Buys premium; the billing stand-in sells only because this test's own call lets it. */
	protected void buyPremium(ICVActivity activity) throws Exception {
		// The purchase is saved against the cached account, which the first sync stores.
		waitForFirstSync(activity);
		// Selling stays enabled until tearDown resets billing.
		InAppBillingService.setSellingEnabled(true);
		activity.managerInAppBilling.purchasePremiumAccount();
		// Recorded by the server, then consumed in the store: a sync's end would take a purchase still pending for one to restore.
		waitUntil(() -> activity.settings.getAccount().isPremium() && activity.settings.getPendingPurchase() == null);
	}

	/** Turns the device's network on or off, as the host announces it. */
	protected void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network type is always Wi-Fi, and online picks both the detailed and the plain
		// state.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// The broadcast tells the app's receivers, as the host would, and idle lets them run.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** Fills the open login or sign-up form and sends it. */
	protected static void submit(LoginActivity login, String email, String password, String confirm) {
		((EditText) login.findViewById(R.id.field_email)).setText(email);
		((EditText) login.findViewById(R.id.field_password)).setText(password);
		((EditText) login.findViewById(R.id.field_confirm_password)).setText(confirm);
		// confirm may be null for the login form, which setText shows as empty.
		login.findViewById(R.id.button_ok).performClick();
		idle();
	}

	private static int users;

	/** A new user's e-mail address, unique in this JVM (the stub server lives as long as the JVM). */
	protected static String newEmail() {
		return "user" + System.nanoTime() + "." + (++users) + "@example.org";
	}

	protected static void idle() {
		// Runs only the tasks already due on the main looper, without waiting for background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds: the app's requests run on
	 * background threads.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Every wait has a 60-second limit in real time.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Each round moves the looper's clock on by 20 ms so that delayed posts fall due, then
			// sleeps 20 ms of real time so background requests make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			// The condition is checked before the deadline, so a condition that holds on the last
			// round still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
