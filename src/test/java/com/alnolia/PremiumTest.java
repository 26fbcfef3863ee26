/*
 * Drives the dashboard through in-app purchases end to end: premium from the plan button or from a
 * gated feature, a theme from the purchases grid, a paid external profile, restores of store
 * purchases made outside the app's flow, and a purchase left pending when the server can't record
 * it. Each test signs up a fresh account and waits until the store has prices for the product
 * under test. It then acts on real views and waits until both the local settings and the server's
 * own answer, read back through AccountService, agree. Until a test calls
 * InAppBillingService.setSellingEnabled(true), the store is expected to answer unpaid. The static
 * view helpers find things by text or type, as a user would.
 */
package com.alnolia;

import static com.alnolia.SocialTest.ask;
import static com.alnolia.SocialTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.managers.inappbilling.InAppBillingManager.PurchaseType;
import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ResponseListItems;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAuthorization;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardActivity.DashboardTab;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.ui.views.ADView;
import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.joanzapata.pdfview.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PremiumTest extends AppTestBase {

	private static final String PASSWORD = "Secret123";
	/**
	 * The premium product's store id, used both to wait for its price and to buy it straight from
	 * the store.
	 */
	private static final String PREMIUM = PurchaseType.PREMIUM_ACCOUNT.getId();

	/**
	 * Depth-first, in child order, including views that are not shown, unlike textView; a Button
	 * counts too, since it is a TextView. A view that is neither a TextView nor a ViewGroup gives
	 * an empty list.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Only the direct children are searched. Throwing AssertionError makes a missing list fail the
	 * test with a message rather than a NullPointerException later.
	 */
	private static RecyclerView recycler(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof RecyclerView) return (RecyclerView) parent.getChildAt(i);
		}
		throw new AssertionError("no list");
	}

	/** The shown row of the list that holds that text. */
	private static View row(RecyclerView list, String text) {
		// A RecyclerView's children are only the rows bound now, so a row scrolled out of view is
		// not found and the failure lists the texts that are shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/**
	 * The view itself is tried before its children, so the outermost clickable view on the first
	 * depth-first branch wins; the result is null when nothing in the tree listens for clicks.
	 */
	private static View clickable(View view) {
		if (view.hasOnClickListeners()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = clickable(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the view that shows that text, as the user does: the nearest clickable view holding it. */
	private static void tap(View root, String text) {
		// Only a shown TextView whose whole text matches is taken; when there is none, every list
		// in the tree is scrolled to its end and the search runs once more.
		View view = textView(root, text);
		if (view == null) {
			// Scrolled down to it
			scrollToEnd(root);
			view = textView(root, text);
		}
		while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
		// The view is null here either when the text was never found or when no ancestor listens
		// for clicks.
		if (view == null) throw new AssertionError("nothing to tap for " + text + " in " + texts(root));
		view.performClick();
		// Lets the click's posted work, such as a dialog or a started activity, run before the
		// caller looks for it.
		idle();
	}

	/**
	 * Each list is scrolled to its last adapter position and idled so that the rows there are
	 * bound. Its children are visited after the scroll, so nested lists in the freshly bound rows
	 * are scrolled too.
	 */
	private static void scrollToEnd(View view) {
		if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
			((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
			idle();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) scrollToEnd(((ViewGroup) view).getChildAt(i));
	}

	private static View textView(View view, String text) {
		// isShown skips a hidden view with the same text, such as a row that is laid out but not
		// on screen.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = textView(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The trial alert is closed first so that it can't cover later dialogs. The wait ends only
	 * once the billing manager can sell the sku, because the tests read prices from the UI.
	 */
	private DashboardActivity signUpWithPrices(String sku) throws Exception {
		DashboardActivity d = closeTrialAlert(signUp(newEmail(), PASSWORD));
		waitUntil(() -> d.managerInAppBilling.isPurchable(sku));
		return d;
	}

	private static String serverPlan(DashboardActivity d) throws Exception {
		// A new service on the activity's own settings and dispatcher asks the server itself, so
		// assertions check what was recorded remotely, not the local cache.
		AccountService service = new AccountService(d.settings, d.serviceOperationsDispatcher);
		return ((ResponseAuthorization) ask(service, service::checkAuthorization)).data.accountPlan;
	}

	private static List<String> serverThemes(DashboardActivity d) throws Exception {
		AccountService service = new AccountService(d.settings, d.serviceOperationsDispatcher);
		List<String> codes = new ArrayList<String>();
		// Only each purchased theme's productCode is kept, so tests can check a theme code such as
		// "01".
		for (DataItem item : ((ResponseListItems) ask(service, service::getPurchasedThemes)).data) codes.add(item.getString("productCode"));
		return codes;
	}

	@Test
	public void buysPremiumFromPremiumDialog() throws Exception {
		DashboardActivity d = signUpWithPrices(PREMIUM);
		select(d, DashboardTab.ACCOUNT);
		// The plan is shown on the first child of the buy-premium container, and tapping it opens
		// the premium dialog.
		Button plan = (Button) ((ViewGroup) d.findViewById(R.id.button_buy_premium)).getChildAt(0);
		assertEquals("FREE", plan.getText().toString());
		plan.performClick();
		idle();
		PurchasePremiumAccountDialog dialog = (PurchasePremiumAccountDialog) ShadowDialog.getLatestDialog();
		List<String> shown = texts(dialog.findViewById(R.id.layout_container));
		assertTrue(shown.contains("$9.99"));
		// The second price is matched inside the joined list, because it appears only as part of a
		// longer text.
		assertTrue(shown.toString().contains("$2.99"));

		InAppBillingService.setSellingEnabled(true);
		dialog.findViewById(R.id.button_purchase).performClick();
		// Premium alone is not enough: the wait also needs the pending purchase cleared, so that
		// the server has recorded it before serverPlan asks.
		waitUntil(() -> d.settings.getAccount().isPremium() && d.settings.getPendingPurchase() == null);
		idle();
		assertEquals("PREMIUM", plan.getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.view_ad).getVisibility());
		assertEquals("PREMIUM", serverPlan(d));
	}

	@Test
	public void adsShowForFreeAccountOnly() throws Exception {
		DashboardActivity d = signUpWithPrices(PREMIUM);
		ADView ad = (ADView) d.findViewById(R.id.view_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// A free account's ad container holds the ads library's AdView as its first child.
		assertTrue(ad.getChildAt(0) instanceof AdView);

		buyPremium(d);
		waitUntil(() -> ad.getVisibility() == View.GONE);
		ADView adAgain = (ADView) launch(DashboardActivity.class).findViewById(R.id.view_ad);
		assertEquals(View.GONE, adAgain.getVisibility());
		// A dashboard launched after the purchase doesn't even build the ad: it is hidden and has
		// no child.
		assertEquals(0, adAgain.getChildCount());
	}

	@Test
	public void buysThemeFromPurchasesTab() throws Exception {
		DashboardActivity d = signUpWithPrices(PurchaseType.THEME.getId("01"));
		buyPremium(d);
		select(d, DashboardTab.PURCHASES);
		RecyclerView grid = recycler((ViewGroup) d.findViewById(R.id.tab_purchases));
		// Tapping a theme's preview image opens its PDF preview beside the colours list.
		row(grid, "Classic").findViewById(R.id.image_preview).performClick();
		idle();

		// The preview of the first colour, then of the colour picked
		ViewGroup pdf = (ViewGroup) d.findViewById(R.id.view_pdf);
		waitUntil(() -> ((PDFView) pdf.getChildAt(0)).getPageCount() > 0);
		// The previewed file's name carries the theme code and the colour, here the first colour.
		assertTrue(((PDFView) pdf.getChildAt(0)).getFile().getName().contains("01_blue"));
		RecyclerView colours = recycler((ViewGroup) pdf.getParent());
		// The colour row's click target is a descendant of the row, so the nearest view that has a
		// click listener is clicked.
		clickable(row(colours, "Green")).performClick();
		waitUntil(() -> ((PDFView) pdf.getChildAt(0)).getPageCount() > 0);
		assertTrue(((PDFView) pdf.getChildAt(0)).getFile().getName().contains("01_green"));
		assertEquals(View.VISIBLE, row(colours, "Green").findViewById(R.id.view_selected).getVisibility());

		Button buy = (Button) d.findViewById(R.id.button_selected);
		buy.performClick();
		// The first tap only brings the price onto the button. The second tap buys, once the store
		// is allowed to sell.
		waitUntil(() -> "$1.99".equals(buy.getText().toString()));
		InAppBillingService.setSellingEnabled(true);
		buy.performClick();
		waitUntil(() -> d.settings.isThemePurchased("01") && d.settings.getPendingPurchase() == null);
		idle();
		// row throws unless a shown row carries the purchased label, so this line is itself the
		// assertion.
		row(grid, d.getString(R.string.ui_purchase_purchased));
		assertTrue(texts(grid).contains("Modern"));
		assertTrue(serverThemes(d).contains("01"));
	}

	@Test
	public void buysExternalProfile() throws Exception {
		DashboardActivity d = signUpWithPrices(PurchaseType.EXTERNAL_PROFILE.getId());
		buyPremium(d);
		select(d, DashboardTab.PROFILES);
		d.findViewById(R.id.button_add_external).performClick();
		idle();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.field_name)).setText("Anna CV");
		((EditText) create.findViewById(R.id.field_external_name)).setText("Anna");
		((EditText) create.findViewById(R.id.field_external_surname)).setText("Rossi");
		// The positive button is tapped twice before the dialog shows its priced purchase button.
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Button buy = (Button) create.findViewById(R.id.button_purchase);
		assertEquals("$2.99", buy.getText().toString());

		InAppBillingService.setSellingEnabled(true);
		buy.performClick();
		// Waits until the paid profile is cached locally and the purchase is no longer pending.
		waitUntil(() -> externalProfile(d) != null && d.settings.getPendingPurchase() == null);
		assertEquals("Anna CV", externalProfile(d).getName());
		idle();
		assertTrue(texts(d.findViewById(R.id.tab_profiles)).contains("Anna CV"));
	}

	/**
	 * Returns the first cached profile of the account that is external, or null while there is
	 * none, which the callers' waits poll on.
	 */
	private static Profile externalProfile(DashboardActivity d) {
		for (Entity e : d.cacheDB.loadProfileEntities(d.settings.getAccount())) {
			if (((Profile) e.value).isExternal()) return (Profile) e.value;
		}
		return null;
	}

	@Test
	public void restoresStorePurchasesFromMoreTab() throws Exception {
		DashboardActivity d = signUpWithPrices(PREMIUM);
		// Premium and a theme bought through the store outside this app's purchase flow
		Activity elsewhere = Robolectric.buildActivity(Activity.class).setup().get();
		InAppBillingService.setSellingEnabled(true);
		InAppBillingService.connect(store -> {
			store.launchPurchaseFlow(elsewhere, PREMIUM, 1);
			store.launchPurchaseFlow(elsewhere, PurchaseType.THEME.getId("02"), 1);
		});
		idle();
		// The store purchases alone don't change the account: the app hasn't heard of them yet.
		assertFalse(d.settings.getAccount().isPremium());

		select(d, DashboardTab.MORE);
		// Restoring reads the store's purchases and records both the plan and the theme, locally
		// and on the server.
		d.findViewById(R.id.button_restore_purchases).performClick();
		waitUntil(() -> d.settings.getAccount().isPremium() && d.settings.isThemePurchased("02"));
		assertEquals("PREMIUM", serverPlan(d));
		assertTrue(serverThemes(d).contains("02"));
	}

	@Test
	public void restoresStorePurchasesFromThemesSettings() throws Exception {
		DashboardActivity d = signUpWithPrices(PurchaseType.THEME.getId("03"));
		// The theme is bought at the store before the profile exists, so the app doesn't know of
		// it.
		Activity elsewhere = Robolectric.buildActivity(Activity.class).setup().get();
		InAppBillingService.setSellingEnabled(true);
		InAppBillingService.connect(store -> store.launchPurchaseFlow(elsewhere, PurchaseType.THEME.getId("03"), 1));
		idle();

		// The first profile, opened at its CV settings' themes
		select(d, DashboardTab.PROFILES);
		d.findViewById(R.id.button_add).performClick();
		idle();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.field_name)).setText("Mine");
		// Two taps on the positive button, as the create dialog needs, then an idle to let the
		// profile be added to the list.
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		tap(d.findViewById(R.id.tab_profiles), "Mine");
		Activity profile = followStartedActivity();
		View root = profile.getWindow().getDecorView();
		tap(root, profile.getString(R.string.section_settings_settings));
		// The theme row shows the profile's theme (the default profile's)
		tap(root, "europeo Blue");
		// The bought theme is not listed yet, since the app hasn't heard of it.
		assertFalse(texts(root).contains("Elegant"));

		tap(root, profile.getString(R.string.ui_purchase_restore));
		waitUntil(() -> d.settings.isThemePurchased("03") && texts(root).contains("Elegant"));
		assertTrue(serverThemes(d).contains("03"));
	}

	@Test
	public void pendingPurchaseBlocksPurchasesAndIsRestoredAfterSync() throws Exception {
		DashboardActivity d = signUpWithPrices(PREMIUM);
		// The store sells, but the server cannot be reached to record it
		InAppBillingService.setSellingEnabled(true);
		// Set so that the server can't record the sale while the store still makes it, as the
		// comment above says.
		System.setProperty("stub.unavailable", "true");
		try {
			d.managerInAppBilling.purchasePremiumAccount();
			waitUntil(() -> d.getString(R.string.message_error_purchase).equals(lastAlertMessage()));
		} finally {
			// Cleared in finally even when the wait times out, so that later tests still reach the
			// server.
			System.clearProperty("stub.unavailable");
		}
		assertTrue(d.settings.getPendingPurchase() != null);
		assertFalse(d.settings.getAccount().isPremium());

		// While it is pending, nothing else can be bought
		ShadowAlertDialog.reset();
		d.managerInAppBilling.purchaseTheme(d.settings.getModels().models[0]);
		idle();
		assertEquals(d.getString(R.string.message_error_purchase), lastAlertMessage());
		assertFalse(d.settings.isThemePurchased(d.settings.getModels().models[0].code));

		// The next sync records and consumes it
		select(d, DashboardTab.MORE);
		// The sync both records the pending purchase on the server and clears it locally.
		d.findViewById(R.id.button_synchronize).performClick();
		waitUntil(() -> d.settings.getAccount().isPremium() && d.settings.getPendingPurchase() == null);
		assertEquals("PREMIUM", serverPlan(d));
	}

	@Test
	public void freeAccountIsGatedAndUnpaidStoreRefuses() throws Exception {
		DashboardActivity d = signUpWithPrices(PREMIUM);
		select(d, DashboardTab.PROFILES);
		// Importing is gated on a free account: the premium dialog opens instead.
		d.findViewById(R.id.button_import).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);

		// The store answers unpaid
		ShadowDialog.getLatestDialog().findViewById(R.id.button_purchase).performClick();
		// With selling off the store answers unpaid: nothing is left pending and the server still
		// has the free plan.
		waitUntil(() -> d.getString(R.string.message_error_purchase_failed).equals(lastAlertMessage()));
		assertFalse(d.settings.getAccount().isPremium());
		assertNull(d.settings.getPendingPurchase());
		assertEquals("FREE", serverPlan(d));

		// Offline, the store is not asked even when it would sell
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The connectivity broadcast is sent after the network is removed, so that the app's
		// receiver sees the loss; the store would now sell, but it must not even be asked.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		InAppBillingService.setSellingEnabled(true);
		d.managerInAppBilling.purchasePremiumAccount();
		idle();
		assertEquals(d.getString(R.string.message_alert_online), lastAlertMessage());
		assertFalse(d.settings.getAccount().isPremium());
		assertEquals("FREE", serverPlan(d));
	}
}
