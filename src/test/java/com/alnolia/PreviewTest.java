/*
 * Covers the CV preview: fetching a profile's PDF from the server, showing it in a PDFView,
 * sharing it, listing it in the dashboard's archive tab and deleting it. It also checks that the
 * preview survives the activity being stopped, closed early or recreated. The helpers build a
 * dashboard whose one profile the server knows, fetch the CV through CVPreviewManager directly,
 * and wait until a PDFView has pages, because loading finishes off the main thread. Tests wait on
 * conditions rather than fixed delays, except where a delay the app schedules is itself under
 * test.
 */
package com.alnolia;

import static com.alnolia.DashboardTest.collect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TabHost;

import com.alnolia.managers.CVPreviewManager;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.cv.CVService;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.profile.PreviewFragment;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.joanzapata.pdfview.PDFView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class PreviewTest extends AppTestBase {

	/** A dashboard with one profile that the server knows. */
	private DashboardActivity dashboardWithProfile(String name) throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		DashboardTest.create(dash, name, 0);
		// The creation may have started a sync that ignores a second call, so that sync is awaited
		// first. A new sync then runs and the wait lasts until nothing is left queued, so the
		// server has the profile before any CV is fetched.
		waitUntil(() -> !service.isSynchronizing());
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing() && !service.needToSynchronize());
		return dash;
	}

	/** The profile's CV fetched from the server, as a preview stores it. */
	private File storedCV(DashboardActivity dash) throws Exception {
		// A one-slot array lets the anonymous listener hand the file back to this method.
		File[] got = new File[1];
		// The failure callback does nothing, so a fetch that fails leaves the slot null and the
		// wait below times out.
		new CVPreviewManager(app, dash.settings, service).update(DashboardTest.profiles(dash).get(0), new CVPreviewManager.OnCVUpdatedListener() {
			public void onCVUpdated(File file, CVService.Format format) { got[0] = file; }
			public void onCVUpdateFailed(File file, CVService.Format format) { }
		}, CVService.Format.PDF);
		waitUntil(() -> got[0] != null);
		return got[0];
	}

	/** The preview's PDF once it has loaded with its pages. */
	private PDFView shownPdf(Activity activity) throws Exception {
		waitUntil(() -> {
			List<PDFView> views = collect(activity.getWindow().getDecorView(), PDFView.class);
			// The last PDFView in depth-first order is taken, and only once it reports pages, so a
			// PDFView still loading doesn't end the wait.
			return !views.isEmpty() && views.get(views.size() - 1).getPageCount() > 0;
		});
		List<PDFView> views = collect(activity.getWindow().getDecorView(), PDFView.class);
		return views.get(views.size() - 1);
	}

	/** Waits until the dashboard's detail pane shows the archive's preview with its pages. */
	private static void waitForArchivePreview(DashboardActivity dash) throws Exception {
		// The wait needs the preview fragment, exactly one PDFView in the detail frame, and pages
		// in that PDFView.
		waitUntil(() -> dash.getFragmentManager().findFragmentById(R.id.frame_detail) instanceof PreviewFragment
				&& collect(dash.findViewById(R.id.frame_detail), PDFView.class).size() == 1
				&& collect(dash.findViewById(R.id.frame_detail), PDFView.class).get(0).getPageCount() > 0);
	}

	@Test
	public void previewFromProfileMenuThenShare() throws Exception {
		// The new profile may still wait in the queue: the preview syncs before it fetches.
		DashboardActivity dash = DashboardTest.dashboard(this);
		DashboardTest.create(dash, "Preview Me", 0);
		DashboardTest.row(dash, "Preview Me").findViewById(R.id.front).performClick();
		ProfileMasterDetailActivity profile = (ProfileMasterDetailActivity) followStartedActivity();
		shadowOf(profile).clickMenuItem(R.id.preview);
		PDFView pdf = shownPdf(profile);
		Profile p = DashboardTest.profiles(dash).get(0);
		File stored = new CVPreviewManager(app, dash.settings, service).getStored(p, CVService.Format.PDF);
		assertTrue(stored.exists());
		assertEquals(stored, pdf.getFile());
		// Reading the bytes as ISO-8859-1 maps each byte to one character, so the profile's name
		// can be found in the PDF as a string in parentheses.
		assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("(Preview Me)"));

		shadowOf(profile).clickMenuItem(R.id.share);
		// Sharing starts a chooser, and the ACTION_SEND intent it offers is its EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("Preview Me.pdf", shared.getName());
		// The shared file is named after the profile and has the stored file's length.
		assertEquals(stored.length(), shared.length());
	}

	@Test
	public void previewDueWhileTheProfileIsInTheBackgroundShowsOnReturn() throws Exception {
		DashboardActivity dash = dashboardWithProfile("Later");
		DashboardTest.row(dash, "Later").findViewById(R.id.front).performClick();
		// The activity is launched from the intent the row tap started, through a controller, so
		// the test can drive its lifecycle.
		ActivityController<ProfileMasterDetailActivity> controller = launchController(ProfileMasterDetailActivity.class, shadowOf(app).getNextStartedActivity());
		ProfileMasterDetailActivity profile = controller.get();
		shadowOf(profile).clickMenuItem(R.id.preview);
		waitUntil(() -> !service.isSynchronizing());
		idle();
		// Sent to the background before the preview, due 2.5 s after the sync, is shown
		controller.pause().saveInstanceState(new Bundle()).stop();
		// Three seconds pass while the activity is stopped, beyond the 2.5 s after which the
		// preview is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.restart().resume();
		// shownPdf then requires the preview to appear after the activity resumes.
		shownPdf(profile);
	}

	@Test
	public void archiveListsOpensAndDeletesStoredCV() throws Exception {
		DashboardActivity dash = dashboardWithProfile("Archived");
		File stored = storedCV(dash);

		((TabHost) dash.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		View archive = dash.findViewById(R.id.tab_cv_list);
		assertNotNull(DashboardTest.findText(archive, "Archived"));
		PDFView thumbnail = shownPdf(dash);
		// The archive's thumbnail shows the very file the preview manager stored.
		assertEquals(stored, thumbnail.getFile());

		archive.findViewById(R.id.button_show_preview).performClick();
		idle();
		waitForArchivePreview(dash);

		archive.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the delete removes the stored file, and the archive then shows its empty
		// text.
		assertTrue(!stored.exists());
		assertNotNull(DashboardTest.findText(archive, app.getString(R.string.ui_archive_empty)));
	}

	/** On a tablet the preview is closed at once, with no animation that would keep it attached. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void previewFailingAfterItIsClosedIsIgnored() throws Exception {
		DashboardActivity dash = dashboardWithProfile("Closed");
		storedCV(dash);
		((TabHost) dash.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		System.setProperty("stub.unavailable", "true");
		try {
			dash.findViewById(R.id.tab_cv_list).findViewById(R.id.button_show_preview).performClick();
			dash.onBackPressed(); // closed before the server answers
			idle();
			// Waits until the pool running the app's AsyncTasks is idle, so that the failing
			// request has answered before the check.
			ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			waitUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
			idle();
			// The answer that arrives after the close must not bring the preview back.
			assertFalse(dash.getFragmentManager().findFragmentById(R.id.frame_detail) instanceof PreviewFragment);
		} finally {
			System.clearProperty("stub.unavailable");
		}
	}

	@Test
	public void archivePreviewShownWhileTheDashboardIsRecreated() throws Exception {
		// The CV is stored before the dashboard is launched through a controller that can recreate
		// it.
		storedCV(dashboardWithProfile("Turned"));
		ActivityController<DashboardActivity> controller = launchController(DashboardActivity.class, new Intent(app, DashboardActivity.class));
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		controller.get().findViewById(R.id.tab_cv_list).findViewById(R.id.button_show_preview).performClick();
		waitForArchivePreview(controller.get());
		// Turned, or restored by the system: the archive tab comes back, and its preview opens again
		DashboardActivity dash = controller.recreate().get();
		idle();
		// The recreated dashboard opens on the archive tab again, and its preview button still
		// works.
		assertEquals(1, ((TabHost) dash.findViewById(android.R.id.tabhost)).getCurrentTab());
		dash.findViewById(R.id.tab_cv_list).findViewById(R.id.button_show_preview).performClick();
		waitForArchivePreview(dash);
	}
}
