/*
 * Tests how images are picked, cropped, scaled, shown and uploaded for the account photo, a
 * profile photo, a signature and a position's logo. Fake host apps answer the app's gallery,
 * camera, Dropbox chooser and crop intents. Each test reaches an image view through
 * DashboardTest's helpers and feeds results with answer(). It then waits for the shown bitmap to
 * reach the expected size, and checks the stored copy after a forced reload from the server. A
 * shadow makes MediaStore decode the real file, so the sizes and colours set in the test reach the
 * app.
 */
package com.alnolia;

import static com.alnolia.DashboardTest.collect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;

import com.alnolia.cache.Entity;
import com.alnolia.managers.PhotoManager;
import com.alnolia.model.profile.Profile;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.views.CircularImageView;
import com.dropbox.chooser.android.DbxChooser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Installs the MediaStore shadow for every test in this class.
 */
@Config(shadows = PhotoTest.RealMediaStoreImages.class)
public class PhotoTest extends AppTestBase {

	/** Robolectric's MediaStore hands back a blank 100 x 100 bitmap: the host decodes the file, as Android does. */
	@Implements(MediaStore.Images.Media.class)
	public static class RealMediaStoreImages {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// The stream is closed by try-with-resources; decodeStream returns null for data it
			// cannot decode.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** The host's gallery, camera and crop apps answer their intents. */
	@Before
	public void installHostApps() throws Exception {
		// Each action gets a component with a matching filter, so the app's implicit intents
		// resolve to an activity and can be answered with answer().
		addApp("gallery", Intent.ACTION_PICK, null, "content");
		addApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null, null);
		addApp("crop", "com.android.camera.action.CROP", "image/*", null);
	}

	private void addApp(String name, String action, String type, String scheme) throws Exception {
		// The package is "host." plus the name, and the activity class is that package plus
		// ".Main".
		ComponentName component = new ComponentName("host." + name, "host." + name + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null) {
			filter.addDataType(type);
			// A typed filter also lists file, content and https schemes, so a crop intent with an
			// image type can carry any of those Uris.
			for (String s : new String[] { "file", "content", "https" }) filter.addDataScheme(s);
		}
		if (scheme != null) filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** An image file as the host's apps hand it back: a solid colour, w by h. */
	private Uri image(String name, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(app.getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so solid colours and exact sizes come back unchanged.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** The host app answers the activity the app started last with this result. */
	private Intent answer(Activity activity, String expectedAction, Intent result) {
		// Takes the oldest pending request, so calls must follow the order in which the app starts
		// activities.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Fails at once if the app started something other than the expected step.
		assertEquals(expectedAction, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
		// Returns the request so callers can check the extras and data the app sent.
		return request.intent;
	}

	private static int shownWidth(CircularImageView view) {
		// -1 when nothing has been decoded into a BitmapDrawable, so waits on a width keep looping
		// until a bitmap is shown.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** Reloads the cache from the server and returns the first profile's entity. */
	private Entity reloadProfile(DashboardActivity dash) throws Exception {
		waitUntil(() -> !service.isSynchronizing());
		service.synchronizeForcingCacheInvalidation();
		waitUntil(() -> !service.isSynchronizing() && !dash.settings.needToForceCacheInvalidation());
		Entity[] profiles = dash.cacheDB.loadProfileEntities(dash.settings.getAccount());
		// null when the reloaded account has no profiles.
		return profiles.length == 0 ? null : profiles[0];
	}

	/** A profile the server knows, opened, with the row of that label opened in its details. */
	private ProfileMasterDetailActivity openRow(DashboardActivity dash, String label) throws Exception {
		// Creates a profile and syncs it until nothing is pending, so the server knows it before
		// its rows are edited.
		DashboardTest.create(dash, "Photos", 0);
		waitUntil(() -> !service.isSynchronizing());
		service.synchronize();
		waitUntil(() -> !service.isSynchronizing() && !service.needToSynchronize());
		DashboardTest.row(dash, "Photos").findViewById(R.id.front).performClick();
		ProfileMasterDetailActivity profile = (ProfileMasterDetailActivity) followStartedActivity();
		View row = DashboardTest.findText(profile.getWindow().getDecorView(), label);
		RecyclerView list = collect(profile.getWindow().getDecorView(), RecyclerView.class).get(0);
		// Rows are bound lazily, so the list is scrolled one position at a time until a view with
		// the label is bound.
		for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			idle();
			row = DashboardTest.findText(profile.getWindow().getDecorView(), label);
		}
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		idle();
		return profile;
	}

	private CircularImageView photoView(Activity profile) {
		for (CircularImageView v : collect(profile.getWindow().getDecorView(), CircularImageView.class)) {
			// Signature and logo editors are reached through the same id, so this finds their view
			// too.
			if (v.getId() == R.id.image_photo) return v;
		}
		return null;
	}

	@Test
	public void accountPhotoFromGalleryIsCroppedScaledAndUploaded() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		((TabHost) dash.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		CircularImageView picture = (CircularImageView) dash.findViewById(R.id.image_profile_picture);
		picture.performClick();
		// No photo yet: Dropbox, camera, gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Answers the gallery with a 600 x 400 red image.
		answer(dash, Intent.ACTION_PICK, new Intent().setData(image("picked", 600, 400, Color.RED)));
		// The crop must be asked for a square (aspectX 1); its answer is 400 x 400.
		Intent crop = answer(dash, "com.android.camera.action.CROP", new Intent().setData(image("cropped", 400, 400, Color.RED)));
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		// The shown bitmap ends at width 324, not the 400 handed back by crop.
		waitUntil(() -> shownWidth(picture) == 324);

		reloadProfile(dash);
		// After the reload, the account entity's stored "photo" must also be 324 square.
		Bitmap stored = PhotoManager.getPhoto(dash.settings, dash.cacheDB, dash.cacheDB.getEntityAccount(dash.settings.getAccount()), "photo");
		assertEquals(324, stored.getWidth());
		assertEquals(324, stored.getHeight());
	}

	@Test
	public void profilePhotoFromCameraThenDeleted() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvPersonal_photo));
		CircularImageView photo = photoView(profile);
		photo.performClick();
		// Item 1 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The host's camera writes the photo where it is told, and hands back no Uri
		Uri output = shadowOf(profile).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(output);
		// (left open: Robolectric cannot close a provider's file descriptor on this JDK)
		Files.copy(new File(image("shot", 800, 600, Color.BLUE).getPath()).toPath(), app.getContentResolver().openOutputStream(output));
		answer(profile, MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The crop request must point at the same Uri the camera wrote to.
		assertEquals(output, answer(profile, "com.android.camera.action.CROP", new Intent().setData(image("shot-cropped", 600, 600, Color.BLUE))).getData());
		waitUntil(() -> shownWidth(photo) == 324);

		photo.performClick();
		// With a photo: delete comes first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Once deleted, the view must no longer show the 324-wide photo bitmap.
		assertFalse(photo.getDrawable() instanceof BitmapDrawable && shownWidth(photo) == 324);
		// The reloaded profile has no stored photo.
		assertNull(PhotoManager.getPhoto(dash.settings, dash.cacheDB, reloadProfile(dash), "photo"));
	}

	@Test
	public void profilePhotoFromDropboxAndShapeSwitch() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvPersonal_photo));
		CircularImageView photo = photoView(profile);
		photo.performClick();
		// Item 0 is the Dropbox chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(profile, DbxChooser.ACTION_GET_CONTENT, new Intent().setData(Uri.parse("https://dl.dropbox.example/s/me.JPG")));
		Bitmap cropped = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		// The crop is answered with a 500 x 500 bitmap in the "data" extra, which the app must
		// have asked for with return-data.
		Intent crop = answer(profile, "com.android.camera.action.CROP", new Intent().putExtra("data", cropped));
		assertTrue(crop.getBooleanExtra("return-data", false));
		waitUntil(() -> shownWidth(photo) == 324);

		// Circle and square: the corner of the drawn photo is clear only in a circle.
		Switch shape = (Switch) profile.findViewById(R.id.switch_shape);
		assertTrue(shape.isEnabled());
		boolean circle = shape.isChecked();
		// The shown state must agree with the switch: a transparent corner pixel exactly when the
		// switch says circle.
		assertEquals(circle, Color.alpha(corner(photo)) == 0);
		shape.setChecked(!circle);
		idle();
		assertEquals(!circle, Color.alpha(corner(photo)) == 0);
		Entity reloaded = reloadProfile(dash);
		// The new shape must also reach the server, along with the photo at width 324.
		assertEquals(!circle, ((Profile) reloaded.value).isPhotoCircle());
		assertEquals(324, PhotoManager.getPhoto(dash.settings, dash.cacheDB, reloaded, "photo").getWidth());
	}

	private static int corner(View view) {
		// Lays the view out at exactly 200 x 200 so drawing does not depend on the window.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// Pixel (2, 2) lies outside a circle drawn in the square, so it is transparent only when
		// the photo is clipped round.
		return drawn.getPixel(2, 2);
	}

	@Test
	public void signatureIsFilteredThenSaved() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvPersonal_signature));
		CircularImageView view = photoView(profile);
		view.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// A white page with a dark stroke.
		Bitmap page = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		// The stroke covers x 100 to 499 and y 140 to 159 on a 600 x 300 page.
		for (int x = 100; x < 500; x++) for (int y = 140; y < 160; y++) page.setPixel(x, y, Color.rgb(20, 20, 90));
		File file = new File(app.getCacheDir(), "sign.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		answer(profile, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(file)));
		answer(profile, "com.android.camera.action.CROP", new Intent().setData(Uri.fromFile(file)));
		// Not uploaded yet: shown filtered, the white made transparent, the stroke kept.
		waitUntil(() -> shownWidth(view) == 296);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(148, shown.getHeight());
		// Pixel (10, 10) comes from white paper and must be cleared to alpha 0.
		assertEquals(0, Color.alpha(shown.getPixel(10, 10)));
		// Pixel (148, 74) maps back to about (300, 150) on the page, inside the stroke, so it
		// stays visible.
		assertTrue(Color.alpha(shown.getPixel(148, 74)) > 0);
		// At the top of the bar nothing is cleared.
		SeekBar seekBar = (SeekBar) profile.findViewById(R.id.seek_bar);
		seekBar.setProgress(255);
		assertTrue(Color.alpha(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10)) > 0);
		// The bar is set back before saving; nothing is stored for "signature" until save.
		seekBar.setProgress(180);
		assertNull(PhotoManager.getPhoto(dash.settings, dash.cacheDB, dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0], "signature"));

		shadowOf(profile).clickMenuItem(R.id.save);
		// Save stores the filtered signature locally first; the reload then checks the server's
		// copy.
		waitUntil(() -> PhotoManager.getPhoto(dash.settings, dash.cacheDB, dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0], "signature") != null);
		Bitmap saved = PhotoManager.getPhoto(dash.settings, dash.cacheDB, reloadProfile(dash), "signature");
		assertEquals(296, saved.getWidth());
		// The saved copy keeps the transparency of the filtered one.
		assertEquals(0, Color.alpha(saved.getPixel(10, 10)));
	}

	@Test
	public void secondSignaturePickedBeforeSaveIsTheOneShown() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvPersonal_signature));
		CircularImageView view = photoView(profile);
		// A white page first, then, before any save, a taller black one.
		int[][] picks = { { 600, 300, Color.WHITE }, { 600, 400, Color.BLACK } };
		for (int[] pick : picks) {
			view.performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			Uri picked = image("sign" + pick[1], pick[0], pick[1], pick[2]);
			answer(profile, Intent.ACTION_PICK, new Intent().setData(picked));
			answer(profile, "com.android.camera.action.CROP", new Intent().setData(picked));
			// Each pick must be shown at width 296 with its own height: 296 * 300 / 600 = 148,
			// then 296 * 400 / 600 = 197 (integer division).
			waitUntil(() -> shownWidth(view) == 296 && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == 296 * pick[1] / pick[0]);
		}
		// The second, black image replaced the first before any save.
		assertEquals(Color.BLACK, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10));
		shadowOf(profile).clickMenuItem(R.id.save);
		waitUntil(() -> {
			Bitmap saved = PhotoManager.getPhoto(dash.settings, dash.cacheDB, dash.cacheDB.loadProfileEntities(dash.settings.getAccount())[0], "signature");
			// A saved height of 197 proves the second pick, not the first, was stored.
			return saved != null && saved.getHeight() == 197;
		});
	}

	@Test
	public void relationLogoFromGalleryIsScaledAndUploaded() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvBase_position));
		View decor = profile.getWindow().getDecorView();
		// Adds a new position entry through the list's "add" row.
		DashboardTest.findText(decor, app.getString(R.string.ui_add) + " " + app.getString(R.string.section_cvBase_position_single)).performClick();
		idle();
		EditText first = collect(decor, EditText.class).get(0);
		// A down and up touch on the first field before setText, as a user focusing it would.
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		first.setText("Acme");
		// Saving the position makes its logo row available.
		shadowOf(profile).clickMenuItem(R.id.save);
		idle();
		View logo = DashboardTest.findText(decor, app.getString(R.string.relation_logo));
		while (!logo.hasOnClickListeners()) logo = (View) logo.getParent();
		logo.performClick();
		idle();
		CircularImageView view = photoView(profile);
		view.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answer(profile, Intent.ACTION_PICK, new Intent().setData(image("logo", 900, 700, Color.RED)));
		answer(profile, "com.android.camera.action.CROP", new Intent().setData(image("logo-cropped", 600, 400, Color.RED)));
		// Not a profile photo: fitted into 296 pixels, keeping its proportions.
		waitUntil(() -> shownWidth(view) == 296 && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == 197);
		Entity reloaded = reloadProfile(dash);
		// The logo is stored on the first position entity under the reloaded profile, not on the
		// profile itself.
		Entity position = dash.cacheDB.getEntities(dash.settings.getAccount(), "position", reloaded.clientKey, true, false)[0];
		Bitmap stored = PhotoManager.getPhoto(dash.settings, dash.cacheDB, position, "photo");
		assertEquals(296, stored.getWidth());
		assertEquals(197, stored.getHeight());
	}

	@Test
	public void tallPictureIsRefused() throws Exception {
		DashboardActivity dash = DashboardTest.dashboard(this);
		ProfileMasterDetailActivity profile = openRow(dash, app.getString(R.string.section_cvPersonal_signature));
		CircularImageView view = photoView(profile);
		String error = app.getString(R.string.message_error_photo_parsing);
		// A picture clearly taller than wide.
		view.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answer(profile, Intent.ACTION_PICK, new Intent().setData(image("tall", 300, 600, Color.BLACK)));
		// A 300 x 600 crop is twice as tall as wide.
		answer(profile, "com.android.camera.action.CROP", new Intent().setData(image("tall-cropped", 300, 600, Color.BLACK)));
		// The refusal is reported in an alert with the photo-parsing error message.
		assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The filter's seek bar stays hidden because no image was accepted.
		assertEquals(View.GONE, profile.findViewById(R.id.seek_bar).getVisibility());
		// Nothing was stored for the signature on the server.
		assertNull(PhotoManager.getPhoto(dash.settings, dash.cacheDB, reloadProfile(dash), "signature"));
	}
}
