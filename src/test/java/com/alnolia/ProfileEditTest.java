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
import org.junit.Test;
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
		View v = list.findViewHolderForAdapterPosition(position).itemView;
		View front = v.findViewById(R.id.front);
		(front != null ? front : v).performClick();
		idle();
	}

	protected static void layout(View v) {
		View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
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
}
