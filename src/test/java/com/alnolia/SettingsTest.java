/*
 * Drives the profile settings screens end to end under Robolectric against a local server, and
 * checks after each change what a second device of the same user downloads. Every test first calls
 * openSettings, which fills the email, dashboard, activity and entityProfile fields that the later
 * helpers read. The helpers find views by walking the view tree in order, match labels by exact
 * text, and wait for the sync service to go idle before they query the server. Row positions in
 * the returned settings list are fixed by the schema, so the tests index them directly.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.Fonts;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.stubserver.StubServer;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.profile.settings.SettingsFragment;
import com.alnolia.ui.views.ICVSectionRowView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestBase {

	/**
	 * The same password as SyncTest, so its calls that act as another device can sign in as this
	 * user.
	 */
	private static final String PASSWORD = SyncTest.PASSWORD;
	/**
	 * A fresh address is made on each openSettings call, so each test has its own account; server
	 * and wordExports look the account up by it.
	 */
	private String email;
	private DashboardActivity dashboard;
	private ProfileMasterDetailActivity activity;
	private Entity entityProfile;

	/** Signs up, creates a profile from the profiles tab, opens it and its settings section. */
	private List<ICVSectionRowView> openSettings() throws Exception {
		return openSettings(null);
	}

	/** themeBoughtElsewhere: a theme the user bought on another device before this one downloads the profile. */
	private List<ICVSectionRowView> openSettings(String themeBoughtElsewhere) throws Exception {
		// The purchase goes in after sign-up but before the profile is made, so this device learns
		// of it only when it restores purchases.
		email = newEmail();
		dashboard = closeTrialAlert(signUp(email, PASSWORD));
		// Waits until the first sync after sign-up has finished, so the purchase and the new
		// profile are not mixed into it.
		waitUntil(() -> !service.isSynchronizing() && service.isConnected());
		if (themeBoughtElsewhere != null) {
			SyncTest.call("POST", "/v2/account/purchase", SyncTest.otherDevice(email), null, "{\"productType\":\"THEME\",\"productCode\":\"" + themeBoughtElsewhere + "\"}");
		}
		DashboardTabProfilesList tab = (DashboardTabProfilesList) dashboard.findViewById(R.id.tab_profiles);
		// Creates the profile in the first system language offered; renameProfileAndSeeItsLanguage
		// reads that language back from the cached entity.
		tab.onProfileCreated("My CV", dashboard.settings.getSupportedLanguages().systemLanguagesDto[0]);
		waitSent();
		// Takes the first cached profile, which is the only one, because the account is new.
		entityProfile = service.cacheDB.loadProfileEntities(service.settings.getAccount())[0];
		ProfileMasterDetailActivity.open(dashboard, entityProfile);
		activity = (ProfileMasterDetailActivity) followStartedActivity();
		// Section 3, row 0 of the schema opens the settings list in the master frame; the tests
		// rely on its row order, such as 0 name, 1 language, 2 theme, 3 font, 4 sizes, 5 section
		// order, 6 print, 7 offsets, 8 date formats and 9 labels.
		SchemaSection section = activity.settings.getSchema().sections[3];
		activity.onRowSelected(section, section.rows[0]);
		idle();
		return all(master().getView(), ICVSectionRowView.class);
	}

	private void waitSent() throws Exception {
		waitUntil(() -> !service.needToSynchronize() && !service.isSynchronizing());
	}

	private Fragment master() {
		return activity.getFragmentManager().findFragmentById(R.id.frame_master);
	}

	private Fragment detail() {
		return activity.getFragmentManager().findFragmentById(R.id.frame_detail);
	}

	/**
	 * Walks the tree depth-first and puts each parent before its children, so the list follows
	 * layout order and get(0) is the first match on screen.
	 */
	private static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private static String text(View view) {
		StringBuilder text = new StringBuilder();
		// Puts a '|' after every label, so a check such as "HOBBIES|AWARDS|" means two whole
		// labels that sit next to each other in that order.
		for (TextView label : all(view, TextView.class)) text.append(label.getText()).append('|');
		return text.toString();
	}

	/** Clicks the view that shows this text, or the nearest parent that takes clicks. */
	private static void click(View root, String text) {
		for (TextView label : all(root, TextView.class)) {
			if (text.equals(label.getText().toString())) {
				View view = label;
				while (!view.hasOnClickListeners()) view = (View) view.getParent();
				view.performClick();
				idle();
				return;
			}
		}
		// Lists lay out only the rows on screen: scroll to the end and look again
		for (RecyclerView list : all(root, RecyclerView.class)) {
			// Only a list with more adapter items than laid-out children can hide the label; after
			// scrolling to the last item, the search starts again from the root.
			if (list.getAdapter().getItemCount() > list.getChildCount()) {
				list.scrollToPosition(list.getAdapter().getItemCount() - 1);
				idle();
				click(root, text);
				return;
			}
		}
		throw new AssertionError("nothing shows " + text);
	}

	private static void slide(View root, int index, int steps) {
		SeekBar bar = all(root, SeekBar.class).get(index);
		// Each step moves the bar by 1000 progress units. Calling onStopTrackingTouch by hand
		// makes the listener act as if the user had lifted a finger, and this is what applies the
		// change.
		bar.setProgress(bar.getProgress() + steps * 1000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	/** Goes back to the settings list. */
	private List<ICVSectionRowView> back() {
		// Always goes back at least once, then keeps going until the master frame holds the
		// SettingsFragment again, with at most three steps. So one level of the date format list
		// takes one step, and one level deeper takes two.
		for (int i = 0; i < 3 && (i == 0 || !(master() instanceof SettingsFragment)); i++) {
			activity.back();
			idle();
		}
		// The settings fragment may have been built again, so the rows are looked up afresh and
		// the caller must use this list instead of its old one.
		return all(master().getView(), ICVSectionRowView.class);
	}

	private void save() {
		shadowOf(activity).clickMenuItem(R.id.save);
		idle();
	}

	/** The server's copy of the profile, read by the same user on another device. */
	private JsonObject server() throws Exception {
		// Takes the first profile in the download, which only works while the account has a single
		// profile.
		return SyncTest.call("GET", "/v2/profile/download", SyncTest.otherDevice(email), null, null).getAsJsonArray("data").get(0).getAsJsonObject();
	}

	/**
	 * Looks inside the named DTO for its first member that holds an array, and returns the value
	 * of the entry whose name matches as a string (so booleans come back as "false"), or null if
	 * there is none. If the DTO has no array member at all, findFirst().get() throws.
	 */
	private static String nvl(JsonObject complete, String dto, String name) {
		for (Object item : complete.getAsJsonObject(dto).entrySet().stream().filter(e -> e.getValue().isJsonArray()).findFirst().get().getValue().getAsJsonArray()) {
			JsonObject o = (JsonObject) item;
			if (name.equals(o.get("name").getAsString())) return o.get("value").getAsString();
		}
		return null;
	}

	@Test
	public void renameProfileAndSeeItsLanguage() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		String langCode = ((DataItem) entityProfile.value).getString("langCode");
		assertTrue(text(rows.get(1)).contains(Languages.getLanguageName(activity, langCode)));
		assertTrue(text(rows.get(0)).contains("My CV"));

		rows.get(0).performClick();
		idle();
		EditText field = all(detail().getView(), EditText.class).get(0);
		field.requestFocus();
		// Focuses the field and touches it before typing, as a user would.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		field.setText("Renamed CV");
		save();
		waitSent();
		assertEquals("Renamed CV", server().getAsJsonObject("profileDto").get("name").getAsString());
		// The row updates after the save has gone out, so the test waits for it instead of
		// asserting at once.
		waitUntil(() -> text(rows.get(0)).contains("Renamed CV"));
	}

	@Test
	public void chooseThemeAndColourWithPreviewAfterRestoringPurchases() throws Exception {
		List<ICVSectionRowView> rows = openSettings("02");

		rows.get(2).performClick();
		idle();
		View themes = master().getView();
		// Before a restore, the list shows only themes owned on this device; the theme bought
		// elsewhere ("Modern") is missing until restore purchases fetches it.
		assertTrue(text(themes).contains("europeo2|"));
		assertFalse(text(themes).contains("Modern"));
		click(themes, activity.getString(R.string.ui_purchase_restore));
		waitUntil(() -> text(themes).contains("Modern|"));

		click(themes, "Modern");
		// Picking the theme renders a preview PDF in blue into the cache; picking Green renders a
		// second file, and the code in those file names matches the modelExport value that is
		// saved.
		File preview = new File(activity.getCacheDir(), "theme_02_blue.pdf");
		waitUntil(preview::exists);
		click(detail().getView(), "Green");
		waitUntil(new File(activity.getCacheDir(), "theme_02_green.pdf")::exists);
		save();
		waitSent();
		assertEquals("02_green", server().getAsJsonObject("profileDto").get("modelExport").getAsString());
		assertTrue(text(back().get(2)).contains("Modern Green"));
	}

	@Test
	public void chooseFontTypeAndSizesThenRestoreDefaults() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		Fonts.FontFile font = null;
		for (Fonts.FontFamily family : activity.settings.getFonts().fontFamilies) {
			for (Fonts.FontFile file : family.fontFiles) {
				// Keeps the last font file across all families whose path is not
				// "/DejaVuSans.ttf", so the chosen font differs from that file.
				if (!file.path.equals("/DejaVuSans.ttf")) font = file;
			}
		}
		rows.get(3).performClick();
		idle();
		click(detail().getView(), font.name);
		// Tapping a font is sent with no save call, so the test only waits for sync.
		waitSent();
		assertEquals(font.path, server().getAsJsonObject("fontOptionDto").get("currentFontPath").getAsString());
		assertTrue(text(rows.get(3)).contains(font.name));

		rows.get(4).performClick();
		idle();
		// Moves the third bar by 4 steps, and the test expects 16 for the medium size. Restore
		// then puts medium back to 12 and extra large to 18.
		slide(detail().getView(), 2, 4);
		waitSent();
		assertEquals(16f, server().getAsJsonObject("fontOptionDto").get("fontSizeMedium").getAsFloat(), 0.01);
		click(detail().getView(), activity.getString(R.string.ui_restore));
		waitSent();
		JsonObject sizes = server().getAsJsonObject("fontOptionDto");
		assertEquals(12f, sizes.get("fontSizeMedium").getAsFloat(), 0.01);
		assertEquals(18f, sizes.get("fontSizeXLarge").getAsFloat(), 0.01);
	}

	@Test
	public void chooseDateFormatAndEditThenRestoreCustomLabel() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		rows.get(8).performClick();
		idle();
		// A date format row opens a second list in the master frame; its first row opens the
		// choices in the detail frame.
		all(master().getView(), ICVSectionRowView.class).get(0).performClick();
		idle();
		click(detail().getView(), "yyyy");
		waitSent();
		assertEquals("yyyy", nvl(server(), "fmtOptionDto", "fmtPosition"));

		// The master frame now shows the date format list, so back is needed to get the settings
		// rows again.
		rows = back();
		rows.get(9).performClick();
		idle();
		all(master().getView(), ICVSectionRowView.class).get(0).performClick();
		idle();
		EditText field = all(detail().getView(), EditText.class).get(0);
		field.setText("Jobs");
		save();
		waitSent();
		JsonObject label = label(server(), "section.cvBase.position");
		assertEquals("Jobs", label.get("value").getAsString());
		// A label saved with its own text is marked custom, and restore clears that mark.
		assertTrue(label.get("custom").getAsBoolean());

		click(detail().getView(), activity.getString(R.string.ui_restore));
		waitSent();
		assertFalse(label(server(), "section.cvBase.position").get("custom").getAsBoolean());
	}

	/**
	 * Finds the label with this code in customLabelDtos, or returns null if none has it.
	 */
	private static JsonObject label(JsonObject complete, String code) {
		for (JsonElement label : complete.getAsJsonArray("customLabelDtos")) {
			if (code.equals(label.getAsJsonObject().get("code").getAsString())) return label.getAsJsonObject();
		}
		return null;
	}

	@Test
	public void changeBooleanAndNumberOptions() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		rows.get(6).performClick();
		idle();
		// The first switch of the print options is sent at once; the server then reads printPhoto
		// as "false".
		all(detail().getView(), CompoundButton.class).get(0).performClick();
		waitSent();
		assertEquals("false", nvl(server(), "printOptionDto", "printPhoto"));

		rows.get(7).performClick();
		idle();
		slide(detail().getView(), 0, 5);
		waitSent();
		assertEquals(20f, Float.parseFloat(nvl(server(), "offOptionDto", "offTop")), 0.01);
	}

	@Test
	public void reorderSectionsWithCustomSections() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		SchemaSection custom = activity.settings.getSchema().sections[4];
		for (String name : new String[] { "Hobbies", "Awards" }) {
			// Passing a null item opens the editor for a new custom section; each one is saved and
			// synced before the next one is made.
			activity.onEditCustomSectionRowSelected(custom, custom.rows[0], null);
			idle();
			all(detail().getView(), EditText.class).get(0).setText(name);
			save();
			waitSent();
		}
		rows.get(5).performClick();
		idle();
		SubsectionsFragment order = (SubsectionsFragment) detail();
		RecyclerView list = all(order.getView(), RecyclerView.class).get(0);
		// Custom sections are listed after the predefined ones, so the list is scrolled to its end
		// before the check.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle();
		assertTrue(text(order.getView()), text(order.getView()).contains("HOBBIES|AWARDS|"));
		// The edit menu item turns on edit mode, where drops are taken.
		shadowOf(activity).clickMenuItem(R.id.edit);
		// As the drag and drop hands them on: registry moves below place, the custom sections swap
		order.onDrop(0, 0, 2);
		order.onDrop(1, 0, 1);
		save();
		waitSent();
		JsonObject complete = server();
		assertEquals("2", nvl(complete, "sectionOrderOptionDto", "registry"));
		assertEquals("0", nvl(complete, "sectionOrderOptionDto", "contact"));
		String first = null;
		for (JsonElement section : complete.getAsJsonArray("customDtos")) {
			// The section whose ordering is 0 comes first, and after the swap that is "Awards".
			if (section.getAsJsonObject().get("ordering").getAsLong() == 0) first = section.getAsJsonObject().get("label").getAsString();
		}
		assertEquals("Awards", first);
		// Opened again, the order list shows the custom sections in their saved order
		rows.get(5).performClick();
		idle();
		list = all(detail().getView(), RecyclerView.class).get(0);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle();
		assertTrue(text(detail().getView()), text(detail().getView()).contains("AWARDS|HOBBIES|"));
	}

	@Test
	public void sectionsOrderListsMoreCustomSectionsThanPredefinedOnes() throws Exception {
		List<ICVSectionRowView> rows = openSettings();
		SchemaSection custom = activity.settings.getSchema().sections[4];
		// One more than the 12 predefined sections of the order list
		for (int i = 1; i <= 13; i++) {
			activity.onEditCustomSectionRowSelected(custom, custom.rows[0], null);
			idle();
			all(detail().getView(), EditText.class).get(0).setText("Section " + i);
			save();
			waitSent();
		}
		rows.get(5).performClick();
		idle();
		RecyclerView list = all(detail().getView(), RecyclerView.class).get(0);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle();
		assertTrue(text(detail().getView()), text(detail().getView()).contains("SECTION 13|"));
	}

	@Test
	public void cloneAndExportAsWordArePremium() throws Exception {
		openSettings();
		View settings = master().getView();
		click(settings, activity.getString(R.string.ui_profile_clone));
		// Not premium: the premium offer shows instead
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);
		ShadowDialog.getLatestDialog().dismiss();
		buyPremium(activity);

		click(settings, activity.getString(R.string.ui_profile_clone));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Clone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the cache holds two profiles, the original and the clone.
		waitUntil(() -> service.cacheDB.loadProfileEntities(service.settings.getAccount()).length == 2);
		assertTrue(SyncTest.call("GET", "/v2/profile/download", SyncTest.otherDevice(email), null, null).toString().contains("\"name\":\"Clone\""));

		click(settings, activity.getString(R.string.ui_exportWord));
		// Export asks for confirmation first; the wait ends when the server has recorded exactly
		// one Word export for this account.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> wordExports() == 1);
	}

	/** The Word exports the server has made for this user (it mails them; the stand-in counts them). */
	private int wordExports() throws Exception {
		java.lang.reflect.Field field = StubServer.class.getDeclaredField("store");
		field.setAccessible(true);
		Object store = field.get(null);
		java.lang.reflect.Method byEmail = store.getClass().getDeclaredMethod("byEmail", String.class);
		byEmail.setAccessible(true);
		Object account = byEmail.invoke(store, email);
		field = account.getClass().getDeclaredField("wordExports");
		field.setAccessible(true);
		return ((List<?>) field.get(account)).size();
	}
}
