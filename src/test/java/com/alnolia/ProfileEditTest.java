package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.Response;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabProfilesList;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.utilities.Utility;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.alnolia.ui.profile.list.ProfileListItemDateView;
import com.alnolia.ui.profile.list.ProfileListItemGenderView;
import com.alnolia.ui.profile.list.ProfileListItemSelectionView;
import com.alnolia.ui.profile.list.ProfileListItemView;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.alnolia.cache.OperationsDispatcherService;

import org.junit.Before;
import android.os.Looper;
import android.widget.Button;

import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Arrays;

import android.widget.RadioButton;

import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.ui.views.SegmentedGroup;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.alnolia.ui.profile.list.ProfileListItemGoogleMapView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Editing a profile opened on the dashboard: sections, items, lists, relations, custom sections. */
public class ProfileEditTest extends AppTestBase {

	protected DashboardActivity dashboard;
	protected ProfileMasterDetailActivity pmda;

	/** Signs up, creates a profile as the dashboard's CreateProfileDialog does, and opens it as the dashboard's tap does. */
	protected ProfileMasterDetailActivity openProfile(boolean premium) throws Exception {
		dashboard = signUp(newEmail(), "Secret123");
		if (premium) buyPremium(dashboard);
		DashboardTabProfilesList tab = (DashboardTabProfilesList) dashboard.findViewById(R.id.tab_profiles);
		tab.onProfileCreated("My CV", dashboard.settings.getSupportedLanguages().systemLanguagesDto[0]);
		sync();
		Entity profile = dashboard.cacheDB.loadProfileEntities(dashboard.settings.getAccount())[0];
		assertTrue(((Profile) profile.value).getId() > 0);
		ProfileMasterDetailActivity.open(dashboard, profile);
		pmda = (ProfileMasterDetailActivity) followStartedActivity();
		return pmda;
	}

	protected void sync() throws Exception {
		// A sync already running (as on binding) ignores the call, so it is asked again until the queue is empty.
		waitUntil(() -> {
			if (service.isSynchronizing()) return false;
			if (!service.needToSynchronize()) return true;
			service.synchronize();
			return false;
		});
	}

	/** The profile as the server has it, downloaded again through the app's ProfileService. */
	protected String serverProfile() throws Exception {
		sync();
		final List<Response> got = new ArrayList<>();
		ProfileService ps = new ProfileService(pmda.settings, service);
		ps.setServiceListener(new ICVServiceTask.ServiceListener() {
			public void onResponseReceived(Response response) { got.add(response); }
			public void onResponseError(Response response) { got.add(response); }
		});
		ps.download(((Profile) profileEntity().value).getId());
		waitUntil(() -> !got.isEmpty());
		return Utility.gson().toJson(((ResponseGetDownloadedProfiles) got.get(0)).data[0]);
	}

	protected Entity profileEntity() {
		return pmda.cacheDB.loadProfileEntities(pmda.settings.getAccount())[0];
	}

	protected Fragment master() {
		return pmda.getFragmentManager().findFragmentById(R.id.frame_master);
	}

	protected Fragment detail() {
		return pmda.getFragmentManager().findFragmentById(R.id.frame_detail);
	}

	/** Taps a row of the master list (a SubsectionsFragment), scrolled into view as a user would. */
	protected void tapRow(int section, int row) throws Exception {
		ICVRecyclerView list = findView(master().getView(), ICVRecyclerView.class);
		int position = list.getPosition(section, row);
		list.scrollToPosition(position);
		layout(list);
		if (list.findViewHolderForAdapterPosition(position) == null) throw new AssertionError("pos " + position + " count " + list.getAdapter().getItemCount() + " children " + list.getChildCount() + " h " + list.getHeight() + " first " + list.getChildAdapterPosition(list.getChildAt(0)) + " last " + list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)));
		View v = list.findViewHolderForAdapterPosition(position).itemView;
		View front = v.findViewById(R.id.front);
		if (front == null) front = findView(v, Button.class);
		(front != null ? front : v).performClick();
		idle();
	}

	/** Lays the list out again at a phone's size, as the host does after a scroll. */
	protected static void layout(View v) {
		idle();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		idle();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T findView(View root, Class<T> type) {
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findView(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The attribute row whose field or label belongs to the named attribute: rows are found by their label text. */
	protected static <T extends View> List<T> findAll(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), type, out);
		}
		return out;
	}

	/** Touches a field (editing starts on touch), then types into it. */
	protected void type(EditText field, String text) {
		field.requestFocus();
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		field.setText(text);
		idle();
	}

	/** The options menu as the activity and its fragments build it now. */
	protected Menu optionsMenu() {
		Menu menu = new RoboMenu(pmda);
		pmda.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		pmda.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected boolean menuShows(int id) {
		MenuItem item = optionsMenu().findItem(id);
		return item != null && item.isVisible();
	}

	/** Selects an item of the real menu, which must be shown. */
	protected void menu(int id) {
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(id).isVisible());
		pmda.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	@Before
	public void notEditing() {
		// The app keeps this flag in a static field, which outlives a test in Robolectric's class loader.
		OperationsDispatcherService.isEditingProfile = false;
	}

	protected EditText field(int index) {
		return findAll(detail().getView(), EditText.class, new ArrayList<>()).get(index);
	}

	@SuppressWarnings("unchecked")
	protected <T extends ProfileListItemView<?>> T row(String name) {
		for (ProfileListItemView<?> v : findAll(detail().getView(), ProfileListItemView.class, new ArrayList<ProfileListItemView>())) {
			if (name.equals(v.getName())) return (T) v;
		}
		throw new AssertionError("no row " + name);
	}

	protected AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void pickDate(ProfileListItemDateView view, int year, int month, int day) {
		view.findViewById(R.id.button_show_piker_date).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected String cached(String type, String key) {
		Entity e = pmda.cacheDB.getEntity(pmda.settings.getAccount(), type, profileEntity().clientKey, true, false);
		return String.valueOf(((DataItem) e.value).get(key));
	}

	protected ICVRecyclerView masterList() {
		ICVRecyclerView list = findView(master().getView(), ICVRecyclerView.class);
		layout(list);
		return list;
	}

	/** A finger moved over the list from one point to another, in a few steps. */
	protected static void gesture(View list, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
			idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected View listRow(ICVRecyclerView list, int section, int row) {
		return list.findViewHolderForAdapterPosition(list.getPosition(section, row)).itemView;
	}

	/** Adds an item with the list's add button, names it in its details and saves, then goes back to the list. */
	protected void addListItem(String name) throws Exception {
		tapRow(1, 0);
		type(field(0), name);
		menu(R.id.save);
		pmda.onBackPressed();
		idle();
	}

	/** The named field of each item of a list, in the order the server holds them. */
	protected List<String> serverList(String type, String key) throws Exception {
		JsonObject profile = JsonParser.parseString(serverProfile()).getAsJsonObject();
		List<JsonObject> items = new ArrayList<>();
		if (profile.has(type + "Dtos")) for (JsonElement e : profile.getAsJsonArray(type + "Dtos")) items.add(e.getAsJsonObject());
		items.sort((a, b) -> Double.compare(a.get("ordering").getAsDouble(), b.get("ordering").getAsDouble()));
		List<String> names = new ArrayList<>();
		for (JsonObject o : items) names.add(o.get(key).getAsString());
		return names;
	}

	/** Every item held under the given key anywhere in the server's profile, in the order the server holds them. */
	protected List<String> serverItems(String dtosKey, String key) throws Exception {
		List<JsonObject> items = new ArrayList<>();
		collect(JsonParser.parseString(serverProfile()), dtosKey, items);
		items.sort((a, b) -> Double.compare(a.get("ordering").getAsDouble(), b.get("ordering").getAsDouble()));
		List<String> names = new ArrayList<>();
		for (JsonObject o : items) names.add(o.get(key).getAsString());
		return names;
	}

	private static void collect(JsonElement e, String dtosKey, List<JsonObject> out) {
		if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collect(x, dtosKey, out);
		if (!e.isJsonObject()) return;
		for (java.util.Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
			if (en.getKey().equals(dtosKey) && en.getValue().isJsonArray()) {
				for (JsonElement x : en.getValue().getAsJsonArray()) out.add(x.getAsJsonObject());
			}
			collect(en.getValue(), dtosKey, out);
		}
	}

	/** From the profile's sections, adds an item to a LIST row and comes back to the sections. */
	protected void addToSection(int section, int row, String name) throws Exception {
		tapRow(section, row);
		addListItem(name);
		pmda.onBackPressed();
		idle();
	}

	@Test
	public void editAndSaveDirectDetailSection() throws Exception {
		openProfile(false);
		tapRow(0, 1); // registry
		assertEquals("com.alnolia.ui.profile.ListItemDetailsFragment", detail().getClass().getName());
		type(field(0), "Ada");
		assertTrue(menuShows(R.id.save));
		type(field(1), "Lovelace");
		menu(R.id.save);
		assertFalse(menuShows(R.id.save));
		String server = serverProfile();
		assertTrue(server, server.contains("\"firstName\":\"Ada\"") && server.contains("\"lastName\":\"Lovelace\""));
		Entity registry = pmda.cacheDB.getEntity(pmda.settings.getAccount(), "registry", profileEntity().clientKey, true, false);
		assertEquals("Ada", ((DataItem) registry.value).getString("firstName"));
	}

	@Test
	public void mandatoryFieldIsChecked() throws Exception {
		openProfile(false);
		tapRow(0, 1); // registry: first and last name are mandatory
		type(field(0), "Ada");
		menu(R.id.save);
		assertEquals(pmda.getString(R.string.message_error_data), shadowOf(latestAlert()).getMessage());
		assertTrue("editing goes on", menuShows(R.id.save));
		menu(R.id.cancel);
		assertFalse(menuShows(R.id.save));
		assertFalse(serverProfile().contains("Ada"));
	}

	@Test
	public void fixedListAttributeIsSavedAndEmailChecked() throws Exception {
		openProfile(false);
		tapRow(0, 2); // contact: a FIXED list of its attributes
		assertEquals("com.alnolia.ui.profile.FixedListDetailsFragment", master().getClass().getName());
		tapRow(0, 0); // email
		assertEquals(1, findAll(detail().getView(), EditText.class, new ArrayList<>()).size());
		type(field(0), "not-an-address");
		menu(R.id.save);
		assertEquals(pmda.getString(R.string.message_error_account_invalidEmail), shadowOf(latestAlert()).getMessage());
		type(field(0), "ada@example.org");
		menu(R.id.save);
		assertTrue(serverProfile().contains("\"email\":\"ada@example.org\""));
		assertEquals("ada@example.org", cached("contact", "email"));
	}

	@Test
	public void registryWidgetsDateGenderCountry() throws Exception {
		openProfile(false);
		tapRow(0, 1);
		type(field(0), "Ada");
		type(field(1), "Lovelace");
		pickDate(row("birthDate"), 1990, 4, 17);
		ProfileListItemGenderView gender = row("gender");
		((RadioGroup) gender.findViewById(R.id.selector)).check(R.id.segmente_famale);
		ProfileListItemSelectionView country = row("countryCode");
		country.performClick();
		idle();
		String[] countries = pmda.settings.getTerritories().getKeyes();
		shadowOf(latestAlert()).clickOnItem(2);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(R.id.save);
		String server = serverProfile();
		assertTrue(server, server.contains("\"gender\":\"f\"") && server.contains("\"birthDate\":\"1990.05.17\"")
				&& server.contains("\"countryCode\":\"" + countries[2] + "\""));
		assertEquals("f", cached("registry", "gender"));
	}

	@Test
	public void listAddsTwoFreeThenNeedsPremium() throws Exception {
		openProfile(false);
		tapRow(2, 2); // skills
		assertEquals("com.alnolia.ui.profile.ListDetailsFragment", master().getClass().getName());
		addListItem("Java");
		addListItem("Go");
		tapRow(1, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PurchasePremiumAccountDialog);
		assertEquals(null, detail());
		ShadowDialog.getLatestDialog().dismiss();
		buyPremium(pmda);
		addListItem("Rust");
		assertEquals(Arrays.asList("Java", "Go", "Rust"), serverList("skill", "name"));
		assertEquals(3, pmda.cacheDB.getEntities(pmda.settings.getAccount(), "skill", profileEntity().clientKey, true, false).length);
	}

	@Test
	public void listItemOpensAndSavesEdits() throws Exception {
		openProfile(false);
		tapRow(2, 2);
		addListItem("Java");
		tapRow(0, 0);
		assertEquals("Java", field(0).getText().toString());
		type(field(0), "Kotlin");
		type(field(1), "Since 2017");
		menu(R.id.save);
		pmda.onBackPressed();
		idle();
		assertEquals("Kotlin", ((TextView) listRow(masterList(), 0, 0).findViewById(R.id.text_title)).getText().toString());
		assertEquals(Arrays.asList("Since 2017"), serverList("skill", "value"));
	}

	@Test
	public void listReordersByDragThenSave() throws Exception {
		openProfile(false);
		tapRow(2, 2);
		addListItem("Java");
		addListItem("Go");
		menu(R.id.edit);
		ICVRecyclerView list = masterList();
		assertTrue(list.isReordering());
		View first = listRow(list, 0, 0), second = listRow(list, 0, 1);
		View handle = first.findViewById(R.id.image_reorder);
		int[] at = new int[2], listAt = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		float x = at[0] - listAt[0] + handle.getWidth() / 2f;
		gesture(list, x, first.getTop() + first.getHeight() / 2f, x, second.getBottom() - 2);
		menu(R.id.save);
		assertFalse(list.isReordering());
		assertEquals(Arrays.asList("Go", "Java"), serverList("skill", "name"));
	}

	@Test
	public void listDeletesBySwipeAfterConfirm() throws Exception {
		openProfile(false);
		tapRow(2, 2);
		addListItem("Java");
		addListItem("Go");
		ICVRecyclerView list = masterList();
		View first = listRow(list, 0, 0);
		float y = first.getTop() + first.getHeight() / 2f;
		gesture(list, first.getWidth() * 0.9f, y, first.getWidth() * 0.05f, y);
		assertEquals(pmda.getString(R.string.message_alert_delete), shadowOf(latestAlert()).getMessage());
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, pmda.cacheDB.getEntities(pmda.settings.getAccount(), "skill", profileEntity().clientKey, true, false).length);
		assertEquals(Arrays.asList("Go"), serverList("skill", "name"));
	}

	@Test
	public void groupedListSwitchesGroupAddsReordersDeletes() throws Exception {
		openProfile(false);
		addToSection(1, 1, "MIT"); // education
		addToSection(1, 0, "ACME"); // position
		tapRow(2, 0); // projects, by education or position
		assertEquals("com.alnolia.ui.profile.GroupedListDetailsFragment", master().getClass().getName());
		addListItem("Thesis"); // the add button of the MIT group (section 1, after its 0 items)
		tapRow(1, 1);
		type(field(0), "Robot");
		menu(R.id.save);
		pmda.onBackPressed();
		idle();
		menu(R.id.edit);
		ICVRecyclerView list = masterList();
		View first = listRow(list, 1, 0), second = listRow(list, 1, 1);
		View handle = first.findViewById(R.id.image_reorder);
		int[] at = new int[2], listAt = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		float x = at[0] - listAt[0] + handle.getWidth() / 2f;
		gesture(list, x, first.getTop() + first.getHeight() / 2f, x, second.getBottom() - 2);
		menu(R.id.save);
		assertEquals(Arrays.asList("Robot", "Thesis"), serverItems("_projectDtos", "name"));
		((RadioGroup) findView(master().getView(), SegmentedGroup.class)).check(R.id.segmente_position);
		idle();
		addListItem("Launch"); // the ACME group now
		String server = serverProfile();
		assertTrue(server, server.matches(".*\"ACME\".*\"Launch\".*"));
		list = masterList();
		first = listRow(list, 1, 0);
		float y = first.getTop() + first.getHeight() / 2f;
		gesture(list, first.getWidth() * 0.9f, y, first.getWidth() * 0.05f, y);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Robot", "Thesis"), serverItems("_projectDtos", "name"));
	}

	@Test
	public void projectWithNoGroupIsAssociated() throws Exception {
		openProfile(false);
		addToSection(1, 1, "MIT");
		// A project held by the profile itself, with no education or position, as an import leaves it
		Entity profile = profileEntity();
		DataItem value = new DataItem();
		value.setLong(DataItem.Key.entityVersion.name(), -1L);
		value.setString("name", "Orphan");
		SchemaRow projectRow = pmda.settings.getSchema().sections[2].rows[0];
		Entity project = pmda.cacheDB.createCompleteProfileEntity(pmda.settings.getAccount(), value, profile, "project");
		new ProfileService(pmda.settings, service).saveListItem(profile, profile, projectRow, project, true, false);
		sync();
		tapRow(2, 0);
		RadioButton notAssociated = (RadioButton) master().getView().findViewById(R.id.segmente_not_associated);
		assertEquals(View.VISIBLE, notAssociated.getVisibility());
		((RadioGroup) findView(master().getView(), SegmentedGroup.class)).check(R.id.segmente_not_associated);
		idle();
		tapRow(1, 0); // opens the choice of an education or position
		RadioButton mit = findView(detail().getView(), RadioButton.class);
		assertEquals("MIT", mit.getText().toString());
		mit.performClick();
		idle();
		menu(R.id.save);
		String server = serverProfile();
		assertTrue(server, server.matches(".*\"MIT\".*_projectDtos.*\"Orphan\".*"));
	}

	@Test
	public void relationOpensFromItemAndIsDeleted() throws Exception {
		openProfile(false);
		tapRow(1, 0); // positions
		addListItem("ACME");
		tapRow(0, 0);
		LinearLayout rels = (LinearLayout) detail().getView().findViewById(R.id.layout_container_rels);
		assertEquals(View.VISIBLE, rels.getVisibility());
		rels.getChildAt(1).performClick(); // the place of the position
		idle();
		type(field(0), "1 Main Street");
		menu(R.id.save);
		String server = serverProfile();
		assertTrue(server, server.matches(".*\"ACME\".*_placeDto.*\"1 Main Street\".*"));
		View delete = detail().getView().findViewById(R.id.button_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(serverProfile().contains("1 Main Street"));
	}

	@Test
	public void customSectionIsCreatedAndHoldsItems() throws Exception {
		openProfile(false);
		int custom = pmda.settings.getSchema().sections.length - 1;
		tapRow(custom + 2, 0); // add a custom list section
		assertEquals("com.alnolia.ui.profile.CustomSectionFragment", detail().getClass().getName());
		type(field(0), "Award");
		type(field(1), "Awards");
		ProfileListItemSelectionView format = findAll(detail().getView(), ProfileListItemSelectionView.class, new ArrayList<>()).get(0);
		format.performClick();
		idle();
		shadowOf(latestAlert()).clickOnItem(1);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Switch) detail().getView().findViewById(R.id.button_switch)).setChecked(true);
		menu(R.id.save);
		String fmt = pmda.settings.getDateFormats().fmts[1];
		String server = serverProfile();
		assertTrue(server, server.contains("\"labelSingle\":\"Award\"") && server.contains("\"label\":\"Awards\"")
				&& server.contains("\"fmt\":\"" + fmt + "\"") && server.contains("\"hide\":true"));
		pmda.onBackPressed();
		idle();
		tapRow(custom, 0); // the new section, listed with the custom ones
		assertEquals("com.alnolia.ui.profile.ListDetailsFragment", master().getClass().getName());
		addListItem("Nobel");
		tapRow(0, 0);
		type(field(0), "Turing");
		menu(R.id.save);
		assertEquals(Arrays.asList("Turing"), serverItems(customItemsKey(), "title"));
	}

	/** The key under which the server lists the items of a custom section. */
	private String customItemsKey() throws Exception {
		String server = serverProfile();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(_custom[a-z0-9]*Dtos)\"").matcher(server);
		assertTrue(server, m.find());
		return m.group(1);
	}

	@Test
	public void customSectionIsEditedBySwipeRightAndDeletedBySwipeLeft() throws Exception {
		openProfile(false);
		int custom = pmda.settings.getSchema().sections.length - 1;
		tapRow(custom + 1, 0); // add a custom one-text section
		type(field(0), "Motto");
		menu(R.id.save);
		pmda.onBackPressed();
		idle();
		ICVRecyclerView list = masterList();
		View row = listRow(list, custom, 0);
		float y = row.getTop() + row.getHeight() / 2f;
		gesture(list, row.getWidth() * 0.05f, y, row.getWidth() * 0.9f, y);
		assertEquals("com.alnolia.ui.profile.CustomSectionFragment", detail().getClass().getName());
		assertEquals("Motto", field(0).getText().toString());
		type(field(0), "Credo");
		menu(R.id.save);
		assertTrue(serverProfile().contains("\"label\":\"Credo\""));
		pmda.onBackPressed();
		idle();
		list = masterList();
		row = listRow(list, custom, 0);
		gesture(list, row.getWidth() * 0.9f, y, row.getWidth() * 0.05f, y);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(serverProfile().contains("Credo"));
		assertEquals(0, pmda.cacheDB.getEntities(pmda.settings.getAccount(), "custom", profileEntity().clientKey, true, false).length);
	}

	@Test
	public void qrCodeRowShowsTheCodeOfItsTextAndHelpShowsTheGuide() throws Exception {
		openProfile(false);
		tapRow(0, 5); // qrCode
		type(field(0), "https://example.org/ada");
		menu(R.id.save);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) detail().getView().findViewById(R.id.image_qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals("https://example.org/ada", new QRCodeReader().decode(image).getText());
		assertTrue(serverProfile().contains("https://example.org/ada"));
		menu(R.id.help);
		String guide = pmda.settings.getSchema().sections[0].rows[5].attrs[0].getLabelGuide(pmda);
		assertFalse(guide.isEmpty());
		List<TextView> texts = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>());
		assertTrue(texts.stream().anyMatch(t -> guide.equals(t.getText().toString())));
	}

	protected void select(ProfileListItemSelectionView view, int index) {
		view.performClick();
		idle();
		shadowOf(latestAlert()).clickOnItem(index);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void languageLevelsAndMotherTongue() throws Exception {
		openProfile(false);
		tapRow(1, 2); // languages
		tapRow(1, 0);
		type(field(0), "French");
		select(row("writing"), 2);
		select(row("understandingReading"), 3);
		menu(R.id.save);
		pmda.onBackPressed();
		idle();
		tapRow(1, 0);
		type(field(0), "English");
		((Switch) row("motherTongue").findViewById(R.id.button_switch)).setChecked(true);
		idle();
		assertEquals(pmda.getString(R.string.message_info_motherLanguage), shadowOf(latestAlert()).getMessage());
		ProfileListItemSelectionView writing = row("writing");
		assertFalse(writing.isEnabled());
		assertEquals("C2", writing.getValue());
		menu(R.id.save);
		assertEquals(Arrays.asList("B1", "C2"), serverList("language", "writing"));
		assertEquals(Arrays.asList("B2", "C2"), serverList("language", "understandingReading"));
		assertEquals(Arrays.asList("false", "true"), serverList("language", "motherTongue"));
	}

	@Test
	public void datesAreLinkedToTheirTypeAndText() throws Exception {
		openProfile(false);
		tapRow(1, 0); // positions
		tapRow(1, 0);
		type(field(0), "Engineer");
		ProfileListItemDateView start = row("startDate"), end = row("endDate");
		pickDate(start, 2015, 2, 1);
		pickDate(end, 2014, 0, 1); // before the start: refused
		assertEquals(pmda.getString(R.string.message_error_data_wrongDates), shadowOf(latestAlert()).getMessage());
		pickDate(end, 2016, 5, 30);
		EditText text = findView(row("value"), EditText.class);
		type(text, "Built things");
		menu(R.id.save);
		assertEquals(Arrays.asList("2016.06.30"), serverList("position", "endDate"));
		tapRow(0, 0);
		((RadioGroup) ((View) row("statusDate")).findViewById(R.id.selector)).check(R.id.segmente_on_going);
		idle();
		assertFalse(row("endDate").isEnabled());
		menu(R.id.save);
		assertEquals(Arrays.asList("ONGOING"), serverList("position", "statusDate"));
		assertEquals(Arrays.asList("2015.03.01"), serverList("position", "startDate"));
		assertEquals(Arrays.asList("Built things"), serverList("position", "value"));
	}

	/** The host's geocoder: it finds the address that the test gives it, for any coordinates or by its street. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return locationName.contains(found.get(0).getThoroughfare()) ? found : new ArrayList<Address>();
		}
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void placeFollowsTheMapAndTheGeocoder() throws Exception {
		Address found = new Address(Locale.US);
		found.setThoroughfare("Main Street");
		found.setFeatureName("12");
		found.setLocality("Springfield");
		found.setPostalCode("12345");
		found.setCountryCode("US");
		found.setLatitude(39.78);
		found.setLongitude(-89.65);
		HostGeocoder.found = Arrays.asList(found);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		openProfile(false);
		tapRow(0, 3); // places
		tapRow(1, 0);
		assertNotNull(findView(detail().getView(), ProfileListItemGoogleMapView.class));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.78);
		here.setLongitude(-89.65);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		idle();
		assertEquals("Main Street, 12", field(0).getText().toString());
		menu(R.id.save);
		assertEquals(Arrays.asList("Springfield"), serverList("place", "city"));
		assertEquals(Arrays.asList("39.78"), serverList("place", "latitude"));
	}
}
