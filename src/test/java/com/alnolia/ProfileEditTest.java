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

import org.junit.Test;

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
		idle();
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing() && !service.needToSynchronize());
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

	protected void menu(int id) {
		shadowOf(pmda).clickMenuItem(id);
		idle();
	}

	protected EditText field(int index) {
		return findAll(detail().getView(), EditText.class, new ArrayList<>()).get(index);
	}

	@Test
	public void editAndSaveDirectDetailSection() throws Exception {
		openProfile(false);
		tapRow(0, 1); // registry
		assertEquals("com.alnolia.ui.profile.ListItemDetailsFragment", detail().getClass().getName());
		type(field(0), "Ada");
		assertTrue(shadowOf(pmda).getOptionsMenu().findItem(R.id.save).isVisible());
		type(field(1), "Lovelace");
		menu(R.id.save);
		assertFalse(shadowOf(pmda).getOptionsMenu().findItem(R.id.save).isVisible());
		String server = serverProfile();
		assertTrue(server, server.contains("\"firstName\":\"Ada\"") && server.contains("\"lastName\":\"Lovelace\""));
		Entity registry = pmda.cacheDB.getEntity(pmda.settings.getAccount(), "registry", profileEntity().clientKey, true, false);
		assertEquals("Ada", ((DataItem) registry.value).getString("firstName"));
	}
}
