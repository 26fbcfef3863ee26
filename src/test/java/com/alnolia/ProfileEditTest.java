/*
 * Edits a profile through its master-detail screen as a user would: tapping rows of the section
 * list, typing into detail fields, choosing in dialogs, swiping, dragging and selecting items of
 * the real options menu. Each test signs up, creates and opens one profile, and after saving
 * checks the server's copy, downloaded again through ProfileService and searched as JSON, and
 * sometimes the local cache. HostGeocoder answers geocoding with whatever address a test sets.
 * Static state is reset before each test and pending requests are drained after it, so that one
 * test's work can't reach the next. Rows are addressed by section and row of the master list, so
 * the indices follow the schema's order.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.profile.ProfileSectionsFragment;
import com.alnolia.ui.profile.list.ProfileListItemDateView;
import com.alnolia.ui.profile.list.ProfileListItemGoogleMapView;
import com.alnolia.ui.profile.list.ProfileListItemSelectionView;
import com.alnolia.ui.profile.list.ProfileListItemView;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVSectionRowView;
import com.alnolia.ui.views.SegmentedGroup;
import com.alnolia.utilities.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Editing a profile opened on the dashboard: sections, items, lists, relations, custom sections. */
@Config(shadows = ProfileEditTest.HostGeocoder.class)
public class ProfileEditTest extends AppTestBase {

	/**
	 * The host's geocoder: it finds the address that a test gives it, near any point or by its street; given null, it
	 * answers null, as a geocoder without a backend may.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Shared by every geocoder instance; a test sets it before the geocoder is used, and
		 * resetHost empties it. Null makes both lookups answer null.
		 */
		static List<Address> found = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The coordinates are ignored: whatever list is set, null included, is the answer.
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Null is returned as it is. Otherwise the list is returned only when the name
			// contains the first address's thoroughfare, and an empty list is returned for other
			// names. With found holding Main Street, "12 Main Street" gets found, while "1 Elm
			// Street" gets an empty list, and so does any name when found is empty.
			return found == null || !found.isEmpty() && name.contains(found.get(0).getThoroughfare()) ? found : new ArrayList<Address>();
		}
	}

	/**
	 * The opened profile screen; replaced after a recreate, and still null when a test fails
	 * before opening, in which case settle skips its sync.
	 */
	private ProfileMasterDetailActivity pmda;
	private ActivityController<ProfileMasterDetailActivity> pmdaController;

	@Before
	public void resetHost() {
		// Static state outlives a test in Robolectric's class loader.
		OperationsDispatcherService.isEditingProfile = false;
		// A fresh empty list, so a test that sets no address gets no match.
		HostGeocoder.found = new ArrayList<>();
	}

	/**
	 * Runs only when a profile was opened, since only then can a request be pending.
	 */
	@After
	public void settle() throws Exception {
		// A request still under way would answer into the next test.
		if (pmda != null) sync();
	}

	/** Signs up, creates a profile as the dashboard's CreateProfileDialog does, and opens it as the dashboard's tap does. */
	private void openProfile() throws Exception {
		DashboardActivity dashboard = closeTrialAlert(signUp(newEmail(), "Secret123"));
		DashboardTabProfilesList tab = (DashboardTabProfilesList) dashboard.findViewById(R.id.tab_profiles);
		// Creates the profile the way the dialog would, with the first system language, and
		// without showing the dialog.
		tab.onProfileCreated("My CV", dashboard.settings.getSupportedLanguages().systemLanguagesDto[0]);
		sync();
		Entity profile = dashboard.cacheDB.loadProfileEntities(dashboard.settings.getAccount())[0];
		// The sync must have given the profile a server id before it is opened.
		assertTrue(((Profile) profile.value).getId() > 0);
		ProfileMasterDetailActivity.open(dashboard, profile);
		// Launched as followStartedActivity does, with its controller kept to recreate it.
		pmdaController = launchController(ProfileMasterDetailActivity.class, shadowOf(app).getNextStartedActivity());
		pmda = pmdaController.get();
	}

	/** Sends the queue; a sync already running (as on binding) ignores the call, so it is asked again. */
	private void sync() throws Exception {
		// Polls: while a sync runs it keeps waiting; once none runs it is done if nothing is
		// queued, and otherwise it starts a sync and waits again. So a sync that binding started
		// is awaited, and then the queue it ignored is sent.
		waitUntil(() -> {
			if (service.isSynchronizing()) return false;
			if (!service.needToSynchronize()) return true;
			service.synchronize();
			return false;
		});
	}

	/** The profile as the server has it, downloaded again through the app's ProfileService. */
	private String serverProfile() throws Exception {
		// Syncs first so that the edits just saved have reached the server.
		sync();
		List<Response> got = new ArrayList<>();
		ProfileService ps = new ProfileService(pmda.settings, service);
		// Both answers are collected so that the wait ends either way.
		ps.setServiceListener(new ICVServiceTask.ServiceListener() {
			public void onResponseReceived(Response response) { got.add(response); }
			public void onResponseError(Response response) { got.add(response); }
		});
		ps.download(((Profile) profileEntity().value).getId());
		waitUntil(() -> !got.isEmpty());
		// The first downloaded profile is serialised with the app's own Gson, so tests can match
		// keys and values as text.
		return Utility.gson().toJson(((ResponseGetDownloadedProfiles) got.get(0)).data[0]);
	}

	/** A field of every item the server holds under the key, at any depth, in the items' order. */
	private List<String> serverItems(String dtosKey, String key) throws Exception {
		List<JsonObject> items = new ArrayList<>();
		collect(JsonParser.parseString(serverProfile()), dtosKey, items);
		// Sorting by the numeric ordering gives the user's order, not the order of the JSON.
		items.sort((a, b) -> Double.compare(a.get("ordering").getAsDouble(), b.get("ordering").getAsDouble()));
		List<String> values = new ArrayList<>();
		// getAsString turns numbers and booleans into their text, so false becomes "false" and
		// 39.78 becomes "39.78".
		for (JsonObject o : items) values.add(o.get(key).getAsString());
		return values;
	}

	/**
	 * Arrays are searched element by element. In an object, a key equal to dtosKey gives its
	 * object, or every element of its array. Every value is then searched as well, the matched one
	 * included, so items nested under a matched item are found too.
	 */
	private static void collect(JsonElement e, String dtosKey, List<JsonObject> out) {
		if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collect(x, dtosKey, out);
		if (!e.isJsonObject()) return;
		for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
			if (en.getKey().equals(dtosKey) && en.getValue().isJsonObject()) out.add(en.getValue().getAsJsonObject());
			if (en.getKey().equals(dtosKey) && en.getValue().isJsonArray()) for (JsonElement x : en.getValue().getAsJsonArray()) out.add(x.getAsJsonObject());
			collect(en.getValue(), dtosKey, out);
		}
	}

	private Entity profileEntity() {
		// The first cached profile of the account; each test creates only one.
		return pmda.cacheDB.loadProfileEntities(pmda.settings.getAccount())[0];
	}

	private int cachedCount(String type) {
		// Counts the cached entities of that type under the profile's clientKey.
		return pmda.cacheDB.getEntities(pmda.settings.getAccount(), type, profileEntity().clientKey, true, false).length;
	}

	private Fragment master() {
		return pmda.getFragmentManager().findFragmentById(R.id.frame_master);
	}

	private Fragment detail() {
		return pmda.getFragmentManager().findFragmentById(R.id.frame_detail);
	}

	/** The master's list, laid out again at a phone's size as the host does after a scroll. */
	private ICVRecyclerView masterList() {
		ICVRecyclerView list = findView(master().getView(), ICVRecyclerView.class);
		idle();
		// Measured and laid out exactly at 480 by 800, because the rows for the new scroll
		// position are bound only at layout; without it findViewHolderForAdapterPosition could
		// find no holder.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		idle();
		return list;
	}

	private View listRow(int section, int row) {
		ICVRecyclerView list = findView(master().getView(), ICVRecyclerView.class);
		// The section and row are mapped to an adapter position and scrolled to, then laid out, so
		// that the row is bound before its holder is looked up.
		list.scrollToPosition(list.getPosition(section, row));
		list = masterList();
		return list.findViewHolderForAdapterPosition(list.getPosition(section, row)).itemView;
	}

	/** Taps a row (or the button in it) of the master list. */
	private void tapRow(int section, int row) {
		View v = listRow(section, row);
		View front = v.findViewById(R.id.front);
		(front != null ? front : findView(v, Button.class)).performClick();
		idle();
	}

	/** A finger moved over the master list from one point of a row to another point. */
	private void gesture(View row, float x0, float y0, float x1, float y1) {
		ICVRecyclerView list = findView(master().getView(), ICVRecyclerView.class);
		long t = SystemClock.uptimeMillis();
		// DOWN, then five MOVEs 40 ms apart, each a fifth of the way, with an idle after each so
		// that swipe and drag handlers react; UP comes at 400 ms. From x0 432 to x1 24 the moves
		// reach 350.4, 268.8, 187.2, 105.6 and 24.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
			idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		// A second of main-looper time lets animations and delayed callbacks, such as a delete
		// dialog, finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void swipe(int section, int row, boolean left) {
		View v = listRow(section, row);
		// Along the row's vertical centre, from 90% to 5% of its width for a left swipe and the
		// reverse for a right one; a 480-wide row is swiped from 432 to 24.
		float y = v.getTop() + v.getHeight() / 2f, a = v.getWidth() * 0.9f, b = v.getWidth() * 0.05f;
		gesture(v, left ? a : b, y, left ? b : a, y);
	}

	/** Drags a row by its handle down onto the next row. */
	private void dragDown(int section, int row) {
		View first = listRow(section, row), second = listRow(section, row + 1), handle = first.findViewById(R.id.image_reorder);
		int[] at = new int[2], listAt = new int[2];
		handle.getLocationInWindow(at);
		((View) first.getParent()).getLocationInWindow(listAt);
		// The handle's window position minus the list's window position gives its x in the list's
		// coordinates, plus half its width to hit its centre.
		float x = at[0] - listAt[0] + handle.getWidth() / 2f;
		// Ends 2 px above the next row's bottom, so that the drop lands past that row's middle.
		gesture(first, x, first.getTop() + first.getHeight() / 2f, x, second.getBottom() - 2);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T findView(View root, Class<T> type) {
		// The first match in depth-first pre-order, the root included; null when there is none.
		List<T> all = findAll(root, type, new ArrayList<>());
		return all.isEmpty() ? null : all.get(0);
	}

	private static <T extends View> List<T> findAll(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), type, out);
		}
		return out;
	}

	private EditText field(int index) {
		// The index counts the detail's EditTexts in tree order, so field(0) is the first field on
		// screen.
		return findAll(detail().getView(), EditText.class, new ArrayList<>()).get(index);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T extends ProfileListItemView<?>> T row(String name) {
		for (ProfileListItemView<?> v : findAll(detail().getView(), ProfileListItemView.class, new ArrayList<ProfileListItemView>())) {
			if (name.equals(v.getName())) return (T) v;
		}
		throw new AssertionError("no row " + name);
	}

	/** Touches a field (editing starts on touch), then types into it. */
	private void type(EditText field, String text) {
		field.requestFocus();
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling after the touch lets editing start before the text arrives, so that the change
		// counts as an edit.
		idle();
		field.setText(text);
		idle();
	}

	/** The options menu as the activity and its fragments build it now. */
	private Menu optionsMenu() {
		// A fresh menu is built and prepared each time, so visibility reflects the screen's state
		// now rather than a cached menu.
		Menu menu = new RoboMenu(pmda);
		pmda.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		pmda.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private boolean menuShows(int id) {
		MenuItem item = optionsMenu().findItem(id);
		// False both when the item is missing and when it is hidden.
		return item != null && item.isVisible();
	}

	/** Selects an item of the real menu, which must be shown. */
	private void menu(int id) {
		Menu menu = optionsMenu();
		// Asserts visibility so that a test can't select an action the user couldn't see.
		assertTrue(menu.findItem(id).isVisible());
		pmda.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private void back() {
		pmda.onBackPressed();
		idle();
	}

	private AlertDialog alert() {
		// The latest AlertDialog, whichever screen opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void confirm() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void select(ProfileListItemSelectionView view, int index) {
		// Opens the selection dialog, taps the item at that index and confirms it.
		view.performClick();
		idle();
		shadowOf(alert()).clickOnItem(index);
		confirm();
	}

	private void pickDate(ProfileListItemDateView view, int year, int month, int day) {
		view.findViewById(R.id.button_show_piker_date).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as in DatePicker: 1990, 4, 17 is saved as 1990.05.17.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Adds an item with the master list's add button, names it in its details and saves, then goes back to the list. */
	private void addListItem(String name) {
		// Row 0 of section 1 is the list's add button, and the new item's name is its first field.
		tapRow(1, 0);
		type(field(0), name);
		menu(R.id.save);
		back();
	}

	@Test
	public void editAndSaveDirectDetailSection() throws Exception {
		openProfile();
		tapRow(0, 1); // registry
		type(field(0), "Ada");
		// Save appears as soon as something is typed.
		assertTrue(menuShows(R.id.save));
		type(field(1), "Lovelace");
		menu(R.id.save);
		// After a save the menu no longer offers Save.
		assertFalse(menuShows(R.id.save));
		String server = serverProfile();
		assertTrue(server, server.contains("\"firstName\":\"Ada\"") && server.contains("\"lastName\":\"Lovelace\""));
		Entity registry = pmda.cacheDB.getEntity(pmda.settings.getAccount(), "registry", profileEntity().clientKey, true, false);
		assertEquals("Lovelace", ((DataItem) registry.value).getString("lastName"));
	}

	@Test
	public void mandatoryFieldIsCheckedAndCancelKeepsNothing() throws Exception {
		openProfile();
		tapRow(0, 1);
		type(field(0), "Ada");
		// With only the first field filled the save is refused with the data error, and Save stays
		// offered.
		menu(R.id.save);
		assertEquals(pmda.getString(R.string.message_error_data), shadowOf(alert()).getMessage());
		assertTrue(menuShows(R.id.save));
		menu(R.id.cancel);
		assertFalse(menuShows(R.id.save));
		// Cancel keeps nothing: the server never got the typed name.
		assertFalse(serverProfile().contains("Ada"));
	}

	@Test
	public void fixedListAttributeIsSavedAndEmailChecked() throws Exception {
		openProfile();
		tapRow(0, 2); // contact
		tapRow(0, 0); // its e-mail alone
		// Only that one attribute is edited, so there is a single field.
		assertEquals(1, findAll(detail().getView(), EditText.class, new ArrayList<>()).size());
		type(field(0), "not-an-address");
		menu(R.id.save);
		assertEquals(pmda.getString(R.string.message_error_account_invalidEmail), shadowOf(alert()).getMessage());
		type(field(0), "ada@example.org");
		menu(R.id.save);
		assertEquals(Arrays.asList("ada@example.org"), serverItems("contactDto", "email"));
		Entity contact = pmda.cacheDB.getEntity(pmda.settings.getAccount(), "contact", profileEntity().clientKey, true, false);
		assertEquals("ada@example.org", ((DataItem) contact.value).getString("email"));
	}

	@Test
	public void registryWidgetsDateGenderCountry() throws Exception {
		openProfile();
		tapRow(0, 1);
		type(field(0), "Ada");
		type(field(1), "Lovelace");
		// Month 4 is May, as the server's 1990.05.17 shows.
		pickDate(row("birthDate"), 1990, 4, 17);
		((RadioGroup) ((View) row("gender")).findViewById(R.id.selector)).check(R.id.segmente_famale);
		select(row("countryCode"), 2);
		// Another country tapped, then the dialog left with the back key: the confirmed one stays
		((View) row("countryCode")).performClick();
		idle();
		shadowOf(alert()).clickOnItem(3);
		alert().onBackPressed();
		idle();
		menu(R.id.save);
		String server = serverProfile();
		// The saved country is the territory key at index 2, the confirmed choice, not the item 3
		// left with back.
		assertTrue(server, server.contains("\"gender\":\"f\"") && server.contains("\"birthDate\":\"1990.05.17\"")
				&& server.contains("\"countryCode\":\"" + pmda.settings.getTerritories().getKeys()[2] + "\""));
	}

	@Test
	public void listAddsTwoFreeThenNeedsPremium() throws Exception {
		openProfile();
		tapRow(2, 2); // skills
		addListItem("Java");
		addListItem("Go");
		tapRow(1, 0);
		// The third item is gated on a free account: the premium dialog opens and no detail is
		// shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);
		assertNull(detail());
		ShadowDialog.getLatestDialog().dismiss();
		buyPremium(pmda);
		addListItem("Rust");
		assertEquals(Arrays.asList("Java", "Go", "Rust"), serverItems("skillDtos", "name"));
		// After buying, a third item can be added, and all three are cached as well.
		assertEquals(3, cachedCount("skill"));
	}

	@Test
	public void listItemOpensAndSavesEdits() throws Exception {
		openProfile();
		tapRow(2, 2);
		addListItem("Java");
		// Back on the list after adding, row 0 of section 0 is the first item.
		tapRow(0, 0);
		assertEquals("Java", field(0).getText().toString());
		type(field(0), "Kotlin");
		type(field(1), "Since 2017");
		menu(R.id.save);
		back();
		assertEquals("Kotlin", ((TextView) listRow(0, 0).findViewById(R.id.text_title)).getText().toString());
		// The second field is saved as the item's value.
		assertEquals(Arrays.asList("Since 2017"), serverItems("skillDtos", "value"));
	}

	@Test
	public void listReordersByDragThenSave() throws Exception {
		openProfile();
		tapRow(2, 2);
		addListItem("Java");
		addListItem("Go");
		// Edit turns on reordering; save turns it off again.
		menu(R.id.edit);
		dragDown(0, 0);
		menu(R.id.save);
		assertFalse(masterList().isReordering());
		assertEquals(Arrays.asList("Go", "Java"), serverItems("skillDtos", "name"));
	}

	@Test
	public void listDeletesBySwipeAfterConfirm() throws Exception {
		openProfile();
		tapRow(2, 2);
		addListItem("Java");
		addListItem("Go");
		// A left swipe on the first item asks for confirmation before deleting.
		swipe(0, 0, true);
		assertEquals(pmda.getString(R.string.message_alert_delete), shadowOf(alert()).getMessage());
		confirm();
		assertEquals(1, cachedCount("skill"));
		assertEquals(Arrays.asList("Go"), serverItems("skillDtos", "name"));
	}

	/** From the profile's sections, adds an item to a list row and comes back. */
	private void addToSection(int section, int row, String name) {
		// After the item is added, a further back returns from the list to the profile's sections.
		tapRow(section, row);
		addListItem(name);
		back();
	}

	@Test
	public void groupedListSwitchesGroupAddsReordersDeletes() throws Exception {
		openProfile();
		addToSection(1, 1, "MIT"); // an education
		addToSection(1, 0, "ACME"); // a position
		tapRow(2, 0); // projects
		addListItem("Thesis"); // section 1: the MIT group, under the selector
		tapRow(1, 1); // its add button, after Thesis
		type(field(0), "Robot");
		menu(R.id.save);
		back();
		// The two projects of the education group are swapped by dragging and saved.
		menu(R.id.edit);
		dragDown(1, 0);
		menu(R.id.save);
		assertEquals(Arrays.asList("Robot", "Thesis"), serverItems("_projectDtos", "name"));
		((RadioGroup) findView(master().getView(), SegmentedGroup.class)).check(R.id.segmente_position);
		idle();
		addListItem("Launch"); // the ACME group now
		// ACME comes before Launch in the JSON because the new project is held under that
		// position.
		assertTrue(serverProfile().matches(".*\"ACME\".*\"Launch\".*"));
		swipe(1, 0, true);
		confirm();
		// Deleting the position's project leaves the education's projects as they were.
		assertEquals(Arrays.asList("Robot", "Thesis"), serverItems("_projectDtos", "name"));
	}

	@Test
	public void projectWithNoGroupIsAssociated() throws Exception {
		openProfile();
		addToSection(1, 1, "MIT");
		// A project held by the profile itself, as an import leaves it, saved through the app's service
		Entity profile = profileEntity();
		DataItem value = new DataItem();
		value.setLong(DataItem.Key.entityVersion.name(), -1L);
		value.setString("name", "Orphan");
		Entity project = pmda.cacheDB.createCompleteProfileEntity(pmda.settings.getAccount(), value, profile, "project");
		// Saved through the app's service as the projects row of section 2, so that the project is
		// cached and queued like any other.
		new ProfileService(pmda.settings, service).saveListItem(profile, profile, pmda.settings.getSchema().sections[2].rows[0], project, true, false);
		sync();
		tapRow(2, 0);
		// The not-associated choice is shown only because such a project exists.
		assertEquals(View.VISIBLE, master().getView().findViewById(R.id.segmente_not_associated).getVisibility());
		((RadioGroup) findView(master().getView(), SegmentedGroup.class)).check(R.id.segmente_not_associated);
		idle();
		tapRow(1, 0); // opens the choice of an education or a position
		RadioButton mit = findView(detail().getView(), RadioButton.class);
		assertEquals("MIT", mit.getText().toString());
		mit.performClick();
		idle();
		menu(R.id.save);
		// Once associated, the project is held under the education's projects on the server.
		assertTrue(serverProfile().matches(".*\"MIT\".*_projectDtos.*\"Orphan\".*"));
	}

	@Test
	public void relationOpensFromItemAndIsDeleted() throws Exception {
		openProfile();
		tapRow(1, 0); // positions
		addListItem("ACME");
		tapRow(0, 0);
		// The item's relations are listed under it; child 1 opens its place.
		LinearLayout rels = (LinearLayout) detail().getView().findViewById(R.id.layout_container_rels);
		rels.getChildAt(1).performClick(); // its place
		idle();
		type(field(0), "1 Main Street");
		menu(R.id.save);
		assertTrue(serverProfile().matches(".*\"ACME\".*_placeDto.*\"1 Main Street\".*"));
		detail().getView().findViewById(R.id.button_delete).performClick();
		confirm();
		// Deleting the relation removes its place from the server.
		assertFalse(serverProfile().contains("1 Main Street"));
	}

	@Test
	public void customSectionIsCreatedAndHoldsItems() throws Exception {
		openProfile();
		// The last schema section's index is where custom sections are listed; the rows after it
		// add custom sections.
		int custom = pmda.settings.getSchema().sections.length - 1;
		tapRow(custom + 2, 0); // add a custom list section
		type(field(0), "Award");
		type(field(1), "Awards");
		select(findView(detail().getView(), ProfileListItemSelectionView.class), 1);
		((Switch) detail().getView().findViewById(R.id.button_switch)).setChecked(true);
		menu(R.id.save);
		String server = serverProfile();
		assertTrue(server, server.contains("\"labelSingle\":\"Award\"") && server.contains("\"label\":\"Awards\"")
				&& server.contains("\"fmt\":\"" + pmda.settings.getDateFormats().fmts[1] + "\"") && server.contains("\"hide\":true"));
		back();
		tapRow(custom, 0); // the new section, listed with the custom ones
		addListItem("Nobel");
		tapRow(0, 0);
		type(field(0), "Turing");
		menu(R.id.save);
		// The custom list's items are held under a generated key, which is found in the JSON
		// before its items are read.
		Matcher key = Pattern.compile("\"(_custom[a-z0-9]*Dtos)\"").matcher(serverProfile());
		assertTrue(key.find());
		assertEquals(Arrays.asList("Turing"), serverItems(key.group(1), "title"));
	}

	@Test
	public void customSectionIsEditedBySwipeRightAndDeletedBySwipeLeft() throws Exception {
		openProfile();
		int custom = pmda.settings.getSchema().sections.length - 1;
		tapRow(custom + 1, 0); // add a custom one-text section
		type(field(0), "Motto");
		menu(R.id.save);
		back();
		// A right swipe opens the custom section for editing, with its name in the first field.
		swipe(custom, 0, false);
		assertEquals("Motto", field(0).getText().toString());
		type(field(0), "Credo");
		menu(R.id.save);
		assertTrue(serverProfile().contains("\"label\":\"Credo\""));
		back();
		// Deleted offline, it is gone from the cache at once
		setOnline(false);
		swipe(custom, 0, true);
		confirm();
		// The delete is kept in the cache at once, and reaches the server when the app is back
		// online.
		assertEquals(0, cachedCount("custom"));
		setOnline(true);
		assertFalse(serverProfile().contains("Credo"));
		assertEquals(0, cachedCount("custom"));
	}

	/** The text of a row of the master list. */
	private String rowText(int section, int row) {
		// The first TextView of the row's front view is its title.
		return findView(listRow(section, row).findViewById(R.id.front), TextView.class).getText().toString();
	}

	@Test
	public void customSectionsReorderedInSettingsAreOpenedEditedAndDeletedByTheirRow() throws Exception {
		openProfile();
		int custom = pmda.settings.getSchema().sections.length - 1;
		for (String name : new String[] { "Hobbies", "Awards" }) {
			tapRow(custom + 1, 0); // add a custom one-text section
			type(field(0), name);
			menu(R.id.save);
			back();
		}
		// The settings' sections order: Awards dragged above Hobbies, as SettingsTest drags it
		tapRow(3, 0);
		// The sixth section row of the settings is opened, and its subsections are then reordered.
		findAll(master().getView(), ICVSectionRowView.class, new ArrayList<>()).get(5).performClick();
		idle();
		menu(R.id.edit);
		((SubsectionsFragment) detail()).onDrop(1, 0, 1);
		menu(R.id.save);
		back();
		back();
		// Titles of the master list are upper case.
		assertEquals("AWARDS", rowText(custom, 0));
		swipe(custom, 0, true);
		confirm();
		assertEquals("HOBBIES", rowText(custom, 0));
		assertEquals(Arrays.asList("Hobbies"), serverItems("customDtos", "label"));
		// The remaining section is at ordering 0 on the server after the one above it is deleted.
		assertEquals(0, Double.parseDouble(serverItems("customDtos", "ordering").get(0)), 0);
		tapRow(0, 0);
		back(); // the list is read again from the cache
		tapRow(custom, 0);
		// Opening the section after the list is reread still finds the remaining one by its row.
		assertEquals("HOBBIES", pmda.getActionBar().getTitle());
		back();
		swipe(custom, 0, false);
		assertEquals("Hobbies", field(0).getText().toString());
	}

	@Test
	public void profileScreenRecreatedByTheSystemShowsItsSectionsAgain() throws Exception {
		openProfile();
		tapRow(0, 1);
		assertTrue(detail() != null);
		pmdaController.recreate();
		idle();
		// Recreating gives a new activity instance, so the field must be read again.
		pmda = pmdaController.get();
		assertTrue(master() instanceof ProfileSectionsFragment);
		// After recreation only the sections are shown; the detail that was open is not restored.
		assertNull(detail());
		tapRow(0, 1);
		assertTrue(detail() != null);
	}

	@Test
	public void qrCodeRowShowsTheCodeOfItsTextAndHelpShowsTheGuide() throws Exception {
		openProfile();
		tapRow(0, 5); // qrCode
		type(field(0), "https://example.org/ada");
		menu(R.id.save);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) detail().getView().findViewById(R.id.image_qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The QR bitmap's pixels are decoded with ZXing, so the check is on what the code really
		// encodes.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals("https://example.org/ada", new QRCodeReader().decode(image).getText());
		assertTrue(serverProfile().contains("https://example.org/ada"));
		menu(R.id.help);
		String guide = pmda.settings.getSchema().sections[0].rows[5].attrs[0].getLabelGuide(pmda);
		// The guide must not be empty, or matching it against the dialog's texts would prove
		// nothing.
		assertFalse(guide.isEmpty());
		List<TextView> texts = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>());
		assertTrue(texts.stream().anyMatch(t -> guide.equals(t.getText().toString())));
	}

	@Test
	public void languageLevelsAndMotherTongue() throws Exception {
		openProfile();
		tapRow(1, 2); // languages
		tapRow(1, 0);
		type(field(0), "French");
		// The first language gets its levels by picking dialog items by index.
		select(row("writing"), 2);
		select(row("understandingReading"), 3);
		menu(R.id.save);
		back();
		tapRow(1, 0);
		type(field(0), "English");
		((Switch) ((View) row("motherTongue")).findViewById(R.id.button_switch)).setChecked(true);
		idle();
		assertEquals(pmda.getString(R.string.message_info_motherLanguage), shadowOf(alert()).getMessage());
		ProfileListItemSelectionView writing = row("writing");
		// As a mother tongue, writing is locked at C2 and disabled.
		assertFalse(writing.isEnabled());
		assertEquals("C2", writing.getValue());
		menu(R.id.save);
		assertEquals(Arrays.asList("B1", "C2"), serverItems("languageDtos", "writing"));
		assertEquals(Arrays.asList("B2", "C2"), serverItems("languageDtos", "understandingReading"));
		// Values in ordering order: first the French item, then English, which is at C2 as a
		// mother tongue.
		assertEquals(Arrays.asList("false", "true"), serverItems("languageDtos", "motherTongue"));
	}

	@Test
	public void datesAreLinkedToTheirTypeAndText() throws Exception {
		openProfile();
		tapRow(1, 0); // positions
		tapRow(1, 0);
		type(field(0), "Engineer");
		pickDate(row("startDate"), 2015, 2, 1);
		// An end before the start is refused with the wrong-dates error, and the next pick
		// replaces it.
		pickDate(row("endDate"), 2014, 0, 1); // before the start: refused
		assertEquals(pmda.getString(R.string.message_error_data_wrongDates), shadowOf(alert()).getMessage());
		pickDate(row("endDate"), 2016, 5, 30);
		type(findView(row("value"), EditText.class), "Built things");
		menu(R.id.save);
		assertEquals(Arrays.asList("2016.06.30"), serverItems("positionDtos", "endDate"));
		tapRow(0, 0);
		((RadioGroup) ((View) row("statusDate")).findViewById(R.id.selector)).check(R.id.segmente_on_going);
		idle();
		// An ongoing position disables the end date.
		assertFalse(row("endDate").isEnabled());
		menu(R.id.save);
		assertEquals(Arrays.asList("ONGOING"), serverItems("positionDtos", "statusDate"));
		assertEquals(Arrays.asList("2015.03.01"), serverItems("positionDtos", "startDate"));
		assertEquals(Arrays.asList("Built things"), serverItems("positionDtos", "value"));
	}

	@Test
	public void placeFollowsTheMapAndTheGeocoder() throws Exception {
		Address found = new Address(Locale.US);
		found.setThoroughfare("Main Street");
		found.setFeatureName("12");
		found.setLocality("Springfield");
		found.setLatitude(39.78);
		found.setLongitude(-89.65);
		// Every lookup now answers with this address, wherever the pin is.
		HostGeocoder.found = Arrays.asList(found);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Permission and an enabled GPS provider let the map follow the location fix below.
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		openProfile();
		tapRow(0, 3); // places
		tapRow(1, 0);
		assertTrue(findView(detail().getView(), ProfileListItemGoogleMapView.class) != null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.78);
		here.setLongitude(-89.65);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here); // the map's my-location layer moves the pin
		idle();
		// The address field is built from the thoroughfare and the feature name.
		assertEquals("Main Street, 12", field(0).getText().toString());
		menu(R.id.save);
		assertEquals(Arrays.asList("Springfield"), serverItems("placeDtos", "city"));
		assertEquals(Arrays.asList("39.78"), serverItems("placeDtos", "latitude"));
		back(); // the place left, its map no longer follows the location fixes
		// Leaving the place removes every location listener.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void placeIsGeocodedFromTheTypedAddress() throws Exception {
		HostGeocoder.found = null; // no backend: the place is saved without a position
		openProfile();
		tapRow(0, 3); // places
		// Saved while the geocoder answers null, so this place gets no position.
		addListItem("1 Elm Street");
		Address found = new Address(Locale.US);
		found.setThoroughfare("Main Street");
		found.setLatitude(39.78);
		found.setLongitude(-89.65);
		// From now on, only names containing Main Street are geocoded.
		HostGeocoder.found = Arrays.asList(found);
		tapRow(0, 0);
		type(field(0), "12 Main Street"); // the typed street, not the stored one, places it
		menu(R.id.save);
		// The position comes from the typed street, since the stored one would have matched
		// nothing.
		assertEquals(Arrays.asList("39.78"), serverItems("placeDtos", "latitude"));
	}
}
