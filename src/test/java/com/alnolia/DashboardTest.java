/*
 * Drives the dashboard through Robolectric the way a user would: it signs up, taps tabs, steps
 * through the create-profile dialog, swipes list rows and imports a file. Each test then checks
 * both the local cache and a forced full reload from the server. Every test starts from
 * dashboard(), which leaves a fresh account on the profiles tab after its first sync. The static
 * helpers (create, row, list, profiles, findText, collect) are shared with PhotoTest. UI work and
 * syncing finish later than the click that starts them, so helpers call idle() after clicks and
 * wait on conditions with waitUntil instead of asserting at once.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardActivity.DashboardTab;
import com.alnolia.ui.dashboard.ProfileView;
import com.alnolia.ui.dialogs.CreateProfileDialog;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVSectionRowView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class DashboardTest extends AppTestBase {

	@Test
	public void dashboardOpensWithFiveTabsAndSyncs() throws Exception {
		// closeTrialAlert is applied to the result of signUp, so the free-trial notice is gone
		// before the tab host is inspected.
		DashboardActivity dash = closeTrialAlert(signUp(newEmail(), "Secret123"));
		TabHost tabs = (TabHost) dash.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// It opens on the account tab.
		assertEquals(DashboardTab.ACCOUNT.ordinal(), tabs.getCurrentTab());
		// The action bar title follows the selected tab, so at start it must equal the ACCOUNT
		// tab's label string.
		assertEquals(app.getString(DashboardTab.ACCOUNT.getLabel()), String.valueOf(dash.getActionBar().getTitle()));
		// Bound: the first sync ran against the server and brought its authorization.
		waitUntil(() -> service.authorization != null && !service.isSynchronizing());
		// The profiles tab is opened only after the first sync has finished, so a new account with
		// no profiles must show the empty-list message.
		showProfiles(dash);
		// findText matches the whole text exactly, so a longer or differently cased string would
		// not count.
		assertNotNull(findText(list(dash), app.getString(R.string.ui_profile_empty)));
	}

	@Test
	public void createProfileIsCachedSentAndShown() throws Exception {
		DashboardActivity dash = dashboard();
		// create(..., 1) taps the second language row, which is expected to match
		// systemLanguagesDto[1].
		String lang = dash.settings.getSupportedLanguages().systemLanguagesDto[1].code;
		create(dash, "First CV", 1);
		Profile profile = profiles(dash).get(0);
		assertEquals("First CV", profile.getName());
		assertEquals(lang, profile.getLangCode());
		ProfileView row = row(dash, "First CV");
		// Each row shows a flag background and a photo drawable even when the user has set no
		// picture.
		assertNotNull(row.findViewById(R.id.image_flag).getBackground());
		assertNotNull(((ImageView) row.findViewById(R.id.image_photo)).getDrawable());
		// The import-source icon stays GONE for a profile made by hand; the Europass test expects
		// it VISIBLE for an imported one.
		assertEquals(View.GONE, row.findViewById(R.id.image_import_source).getVisibility());
		// Reloaded from the server, the profile is there with its language.
		Profile reloaded = reload(dash).get(0);
		assertEquals("First CV", reloaded.getName());
		assertEquals(lang, reloaded.getLangCode());
		// After the round trip through the server, the profile must carry a positive id.
		assertTrue(reloaded.getId() > 0);
	}

	@Test
	public void secondProfileNeedsPremium() throws Exception {
		DashboardActivity dash = dashboard();
		// One profile is allowed on a free account; this fills that allowance.
		create(dash, "Free", 0);
		// With the free allowance used, the add button opens the premium offer rather than the
		// create dialog; idle() runs the posted work that shows it.
		list(dash).findViewById(R.id.button_add).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// After buying premium, the same add button leads to the create dialog and a second
		// profile can be saved.
		buyPremium(dash);
		create(dash, "Paid", 0);
		assertEquals(2, reload(dash).size());
	}

	@Test
	public void swipeRightDuplicatesWithPremium() throws Exception {
		DashboardActivity dash = dashboard();
		create(dash, "Original", 0);
		// First wait for the create's own sync to end, then start another sync and wait until
		// nothing is pending, so the original is settled on the server before it is swiped.
		waitUntil(() -> !service.isSynchronizing());
		dash.serviceOperationsDispatcher.synchronize();
		waitUntil(() -> !service.isSynchronizing() && !service.needToSynchronize());
		swipe(dash, "Original", true);
		// Free: the premium offer shows, no duplicate dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);
		ShadowDialog.getLatestDialog().dismiss();
		buyPremium(dash);
		// With premium, a right swipe opens a CreateProfileDialog prefilled from the swiped row
		// instead of the offer.
		swipe(dash, "Original", true);
		CreateProfileDialog dialog = (CreateProfileDialog) ShadowDialog.getLatestDialog();
		fillCreateDialog(dialog, "Copy", 0);
		// Both conditions are needed: the cache must hold two profiles and the list must have
		// bound the new row.
		waitUntil(() -> profiles(dash).size() == 2 && row(dash, "Copy") != null);
		List<String> names = new ArrayList<>();
		for (Profile p : reload(dash)) names.add(p.getName());
		assertTrue(names.contains("Copy") && names.contains("Original"));
	}

	@Test
	public void swipeLeftDeletesAfterConfirm() throws Exception {
		DashboardActivity dash = dashboard();
		create(dash, "Doomed", 0);
		swipe(dash, "Doomed", false);
		// The positive button of the confirmation alert is what actually deletes the profile.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> row(dash, "Doomed") == null);
		assertEquals(0, profiles(dash).size());
		// The delete must reach the server too, since reload replaces the cache with the server's
		// copy.
		assertTrue(reload(dash).isEmpty());
	}

	@Test
	public void importEuropassFromDeviceFile() throws Exception {
		DashboardActivity dash = dashboard();
		buyPremium(dash);
		// A minimal Europass-style XML with a name and one email, written to the app's cache
		// directory so the picker can hand back a file Uri.
		File file = new File(app.getCacheDir(), "cv.xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write("<SkillsPassport><LearnerInfo><Identification><PersonName><FirstName>Anna</FirstName>"
					+ "<Surname>Rossi</Surname></PersonName><ContactInfo><Email><Contact>anna@example.org</Contact></Email></ContactInfo>"
					+ "</Identification></LearnerInfo></SkillsPassport>\n");
		}
		list(dash).findViewById(R.id.button_import).performClick();
		// The import button opens a chooser; item 1 is taken as the device-file source, which
		// starts a picker for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(dash).getNextStartedActivityForResult().intent;
		// Answers the picker as a file manager would, with RESULT_OK and the file Uri as data.
		shadowOf(dash).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitUntil(() -> row(dash, "Anna Rossi") != null);
		assertTrue(profiles(dash).get(0).isImportedFromEuropass());
		assertEquals(View.VISIBLE, row(dash, "Anna Rossi").findViewById(R.id.image_import_source).getVisibility());
		assertEquals("Anna Rossi", reload(dash).get(0).getName());
		// Reads the contact entity stored under the first profile's clientKey; the two trailing
		// booleans are passed unchanged to cacheDB.getEntity.
		Entity contact = dash.cacheDB.getEntity(dash.settings.getAccount(), "contact", dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0].clientKey, true, false);
		// The email in the XML must end up in the contact item's "email" field.
		assertEquals("anna@example.org", ((DataItem) contact.value).getString("email"));
	}

	@Test
	public void tapOpensProfileSections() throws Exception {
		DashboardActivity dash = dashboard();
		create(dash, "Mine", 0);
		// R.id.front is the clickable face of the swipeable row; clicking the row container itself
		// would not open the profile.
		row(dash, "Mine").findViewById(R.id.front).performClick();
		Activity profile = followStartedActivity();
		assertTrue(profile instanceof ProfileMasterDetailActivity);
		// The opened profile must show at least one section row.
		assertFalse(collect(profile.getWindow().getDecorView(), ICVSectionRowView.class).isEmpty());
	}

	@Test
	public void externalProfileListedInItsOwnSection() throws Exception {
		DashboardActivity dash = dashboard();
		buyPremium(dash);
		// This button starts a profile for someone else; the dialog gets extra name and surname
		// fields.
		list(dash).findViewById(R.id.button_add_external).performClick();
		CreateProfileDialog dialog = (CreateProfileDialog) ShadowDialog.getLatestDialog();
		// idle() lets the dialog finish showing before its fields are filled.
		idle();
		((EditText) dialog.findViewById(R.id.field_external_name)).setText("Luca");
		((EditText) dialog.findViewById(R.id.field_external_surname)).setText("Bianchi");
		fillCreateDialog(dialog, "For Luca", 0);
		// An external profile needs a purchase step after the usual dialog steps; without this
		// click no row appears.
		dialog.findViewById(R.id.button_purchase).performClick();
		waitUntil(() -> row(dash, "For Luca") != null);
		// The section header is compared in upper case, as the list shows it.
		assertNotNull(findText(list(dash), app.getString(R.string.ui_profile_list_externalHeader).toUpperCase()));
		// The external person's name and surname are joined with one space under the row.
		assertEquals("Luca Bianchi", ((TextView) row(dash, "For Luca").findViewById(R.id.text_external_info)).getText().toString());
		// No own profile yet: the own section shows the empty message.
		assertNotNull(findText(list(dash), app.getString(R.string.ui_profile_empty)));
		assertTrue(reload(dash).get(0).isExternal());
	}

	@Test
	public void cancelledSwipesPutTheRowBackAndChangeNothing() throws Exception {
		DashboardActivity dash = dashboard();
		create(dash, "Kept", 0);
		buyPremium(dash);
		// Delete refused.
		swipe(dash, "Kept", false);
		// Refusing the delete must leave the profile in place and animate the row back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> rowOnScreen(dash, "Kept"));
		// Duplicate given up with Back: the next new profile is a new one, not a copy.
		swipe(dash, "Kept", true);
		// cancel() is what Back does to a dialog; the duplicate must then be dropped, so the next
		// create makes a plain new profile.
		ShadowDialog.getLatestDialog().cancel();
		waitUntil(() -> rowOnScreen(dash, "Kept"));
		create(dash, "Fresh", 1);
		// Index 1 relies on the cache returning profiles in the order they were created.
		Profile fresh = profiles(dash).get(1);
		assertEquals(dash.settings.getSupportedLanguages().systemLanguagesDto[1].code, fresh.getLangCode());
		List<String> names = new ArrayList<>();
		for (Profile p : reload(dash)) names.add(p.getName());
		assertEquals(2, names.size());
		assertTrue(names.contains("Kept") && names.contains("Fresh"));
	}

	/**
	 * Only a row that can be found may be checked. The row is walked up to the list's direct
	 * child, because a swipe moves and fades that child. Back in place means translationX 0 and
	 * alpha exactly 1.
	 */
	private static boolean rowOnScreen(DashboardActivity dash, String name) {
		View row = row(dash, name);
		while (row.getParent() != list(dash)) row = (View) row.getParent();
		return row.getTranslationX() == 0 && row.getAlpha() == 1;
	}

	// --- helpers ---

	/** A new user's dashboard, its first sync (the full load of an empty cache) done, the free-trial notice closed and the profiles tab shown. */
	static DashboardActivity dashboard(AppTestBase test) throws Exception {
		// Static and taking the test instance, so PhotoTest can build the same starting state
		// through its own AppTestBase.
		return showProfiles(test.closeTrialAlert(test.signUp(newEmail(), "Secret123")));
	}

	/** Taps the profiles tab. */
	static DashboardActivity showProfiles(DashboardActivity dash) {
		((TabHost) dash.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(DashboardTab.PROFILES.ordinal()).performClick();
		// The tab click posts the tab switch; idle() runs it before the caller looks for the list.
		idle();
		return dash;
	}

	private DashboardActivity dashboard() throws Exception {
		return dashboard(this);
	}

	static ICVRecyclerView list(DashboardActivity dash) {
		// The first ICVRecyclerView found depth-first under the profiles tab.
		return collect(dash.findViewById(R.id.tab_profiles), ICVRecyclerView.class).get(0);
	}

	static List<Profile> profiles(DashboardActivity dash) {
		List<Profile> list = new ArrayList<>();
		// Reads only the local cache, in the order loadProfileEntities returns it; no sync is
		// started.
		for (Entity e : dash.cacheDB.loadProfileEntities(dash.settings.getAccount())) list.add((Profile) e.value);
		return list;
	}

	/** The profiles as the server has them: a full reload of the cache. */
	private List<Profile> reload(DashboardActivity dash) throws Exception {
		// A forced invalidation is started only when no sync is running. The wait ends once
		// needToForceCacheInvalidation is cleared, so the cache holds a full reload.
		waitUntil(() -> !service.isSynchronizing());
		service.synchronizeForcingCacheInvalidation();
		waitUntil(() -> !service.isSynchronizing() && !dash.settings.needToForceCacheInvalidation());
		return profiles(dash);
	}

	static void create(DashboardActivity dash, String name, int language) throws Exception {
		list(dash).findViewById(R.id.button_add).performClick();
		fillCreateDialog((CreateProfileDialog) ShadowDialog.getLatestDialog(), name, language);
		// Returns only once the list shows a row with this exact name.
		waitUntil(() -> row(dash, name) != null);
	}

	static void fillCreateDialog(CreateProfileDialog dialog, String name, int language) {
		idle(); // the dialog hears of its showing through its handler
		((EditText) dialog.findViewById(R.id.field_name)).setText(name);
		// The dialog is stepped: positive after the name, then a language row, then positive again
		// to confirm.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The language rows follow the container's two leading children.
		((LinearLayout) dialog.findViewById(R.id.layout_container_languages)).getChildAt(2 + language).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ProfileView row(DashboardActivity dash, String name) {
		ICVRecyclerView list = list(dash);
		// idle() lets pending binds run, so text_name holds the current name before the match.
		idle();
		for (ProfileView v : collect(list, ProfileView.class)) {
			// The first row whose name matches exactly; null when none does.
			if (name.equals(((TextView) v.findViewById(R.id.text_name)).getText().toString())) return v;
		}
		return null;
	}

	/** A finger drags the row sideways across most of its width, through the list's touch handling. */
	private void swipe(DashboardActivity dash, String name, boolean right) throws Exception {
		RecyclerView list = list(dash);
		View row = row(dash, name);
		while (row.getParent() != list) row = (View) row.getParent();
		float y = row.getTop() + row.getHeight() / 2f;
		// Starts 10 pixels in from one edge and ends 10 pixels from the other. On a list 500 wide,
		// a right swipe runs from 10 to 490.
		float from = right ? 10 : list.getWidth() - 10, to = right ? list.getWidth() - 10 : 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 30 ms apart along the line. With the 10→490 example, move 5 sits at 10 +
			// 480 * 5 / 10 = 250.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		// The finger lifts at the far point 330 ms after the down event.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, y, 0));
		// Every swipe in these tests ends in a dialog (confirm, premium offer or create), so the
		// helper returns only once one is showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	static TextView findText(View root, String text) {
		// Depth-first, so the first match nearest the top of the tree wins; null if no TextView
		// has exactly this text.
		for (TextView v : collect(root, TextView.class)) {
			if (text.equals(v.getText().toString())) return v;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> collect(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add((T) root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(collect(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}
}
