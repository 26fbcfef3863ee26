/*
 * Drives the dashboard's account tab and More tab end to end against the stub server. Each test
 * signs up a fresh user through dashboard and acts on the views as a user would. It then checks
 * both what the app keeps locally and what the server returns through downloadAccount. The helpers
 * at the bottom fill forms and press buttons, then run the main looper so later assertions see the
 * dialogs and started activities that the clicks produce. ContactsProvider answers the contacts
 * query of the invite flow with whatever address the test put in its static field.
 */
package com.alnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAccount;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dashboard.DashboardTabAccount;
import com.alnolia.ui.dialogs.WebViewDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account and More tabs. */
public class AccountTabsTest extends AccountTestBase {

	@Test
	public void editNamesAndSave() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		editNames(dash, "Ann", "Lee");
		// Touching the name field through editNames must have put the tab into edit mode before
		// the save is clicked.
		assertTrue(((DashboardTabAccount) dash.findViewById(R.id.tab_account)).isEditing());
		shadowOf(dash).clickMenuItem(R.id.save);
		// The save goes out as a background request, and the loader's success message marks its
		// end.
		waitUntil(() -> loaderSucceeded(R.string.message_success));
		assertEquals("Ann", dash.settings.getAccount().getString(DataItem.Key.firstName.name()));
		// The server's own copy proves that the save reached it and was not only stored locally.
		Account server = downloadAccount(dash);
		assertEquals("Ann", server.getString(DataItem.Key.firstName.name()));
		assertEquals("Lee", server.getString(DataItem.Key.lastName.name()));
	}

	@Test
	public void refusedNameChangeOffersRequest() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		editNames(dash, "Ann", "Lee");
		shadowOf(dash).clickMenuItem(R.id.save);
		waitUntil(() -> loaderSucceeded(R.string.message_success));
		// Buying premium starts a sync; waiting for that sync to end keeps it from overlapping the
		// next save.
		buyPremium(dash);
		waitUntil(() -> !service.isSynchronizing());

		// the server lets a premium account change its names only by request
		editNames(dash, "Anna", "Lee");
		shadowOf(dash).clickMenuItem(R.id.save);
		waitForAlert(app.getString(R.string.message_alert_nameChange));
		// Accepting the alert sends a request rather than the change itself, and the wait below
		// lets that request's sync finish.
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> !service.needToSynchronize() && !service.isSynchronizing());
		// No activity is started by the request.
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertEquals("Ann", downloadAccount(dash).getString(DataItem.Key.firstName.name()));
		// until the request is granted, the stored names stay
		assertEquals("Ann", ((EditText) dash.findViewById(R.id.field_first_name)).getText().toString());
		assertEquals("Ann", dash.settings.getAccount().getString(DataItem.Key.firstName.name()));
	}

	@Test
	public void leavingTabWithUnsavedNamesAsks() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		editNames(dash, "Ann", "Lee");
		((TabHost) dash.findViewById(android.R.id.tabhost)).setCurrentTab(DashboardActivity.DashboardTab.MORE.ordinal());
		assertEquals(app.getString(R.string.message_alert_saveBeforeExit), lastAlertMessage());
		// Answering yes saves before leaving, so the server receives the new first name.
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> loaderSucceeded(R.string.message_success));
		assertEquals("Ann", downloadAccount(dash).getString(DataItem.Key.firstName.name()));
	}

	@Test
	public void changePasswordChecksFieldsThenChangesAndResets() throws Exception {
		String email = newEmail();
		DashboardActivity dash = dashboard(email);
		dash.findViewById(R.id.tab_account).findViewById(R.id.button_change_password).performClick();
		// idle lets the fragment transaction commit before the form's view is looked up in the
		// detail frame.
		idle();
		View form = dash.getFragmentManager().findFragmentById(R.id.frame_detail).getView();

		// The empty, mismatched and weak cases are refused locally, so their alert is already
		// showing after changePassword returns.
		changePassword(form, "", "New12345", "New12345");
		assertEquals(app.getString(R.string.message_error_data), lastAlertMessage());
		changePassword(form, PASSWORD, "New12345", "New12346");
		assertEquals(app.getString(R.string.message_error_account_passwordNotEqual), lastAlertMessage());
		changePassword(form, PASSWORD, "weakweak", "weakweak");
		assertEquals(app.getString(R.string.message_error_account_passwordTooWeak), lastAlertMessage());
		changePassword(form, "Wrong1234", "New12345", "New12345");
		// Only the server can judge the current password, so this alert has to be waited for.
		waitForAlert(app.getString(R.string.message_error_account_wrongPassword));
		changePassword(form, PASSWORD, "New12345", "New12345");
		waitUntil(() -> loaderSucceeded(R.string.message_success_resetPassword));
		// A successful change empties the new-password field.
		assertEquals("", ((EditText) form.findViewById(R.id.field_password_new)).getText().toString());

		form.findViewById(R.id.button_password_reset).performClick();
		// The reset row on the same form sends a reset e-mail and reports it through the loader.
		waitUntil(() -> loaderSucceeded(R.string.message_success_emailSent));

		// the new password signs in
		submit(loginForm(), email, "New12345", null);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof DashboardActivity);
	}

	@Test
	public void closeAccountWithPasswordLogsOut() throws Exception {
		String email = newEmail();
		DashboardActivity dash = dashboard(email);
		// The server refuses the wrong password, so no activity is started and the dashboard
		// stays.
		closeAccount(dash, "Wrong1234");
		waitForAlert(app.getString(R.string.message_error_account_wrongPassword));
		assertNull(shadowOf(app).peekNextStartedActivity());

		closeAccount(dash, PASSWORD);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof LoginActivity);
		// The dashboard finishes and the session token is gone, so nothing of the closed account's
		// session is left behind.
		assertTrue(dash.isFinishing());
		assertNull(dash.settings.getRestOAuthToken());

		// the server no longer knows the account
		submit(loginForm(), email, PASSWORD, null);
		waitForAlert(label(Response.ErrorType.ACCOUNT_NOT_EXISTS));
	}

	@Test
	public void moreRowsOpenPagesMailsAndVersion() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		View more = dash.findViewById(R.id.tab_more);

		// Each of these rows must start a VIEW intent on an http or https address.
		// getNextStartedActivity consumes each intent, so the null check after the loop proves
		// that no extra activity was started.
		for (int id : new int[] { R.id.button_web_site, R.id.button_rate_on_google_play, R.id.button_donate, R.id.button_show_icv_tutorial }) {
			more.findViewById(id).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(intent.getData().getScheme().startsWith("http"));
		}
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
		// The store row is clicked again to check that its link names this app's package.
		more.findViewById(R.id.button_rate_on_google_play).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("id=" + app.getPackageName()));

		// The feedback rows wrap a mailto SENDTO intent in a chooser instead of starting it
		// directly.
		for (int id : new int[] { R.id.button_tell_what_you_think, R.id.button_report_about_problems }) {
			more.findViewById(id).performClick();
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto", mail.getData().getScheme());
		}

		// tags and rows are parallel arrays: clicking rows[i] must show the dialog fragment tagged
		// tags[i].
		String[] tags = { "dialog_faq", "dialog_privacy", "dialog_licence", "dialog_eula" };
		int[] rows = { R.id.button_faq, R.id.button_privacy, R.id.button_licence, R.id.button_eula };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			// Fragment transactions are committed later on the looper; executing them now lets
			// findFragmentByTag find the page.
			dash.getFragmentManager().executePendingTransactions();
			Fragment page = dash.getFragmentManager().findFragmentByTag(tags[i]);
			assertTrue(page instanceof WebViewDialogFragment);
			assertTrue(((DialogFragment) page).getDialog().isShowing());
			((AlertDialog) ((DialogFragment) page).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}

		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The version line joins the label and the package's versionName with one space.
		assertEquals(app.getString(R.string.ui_more_version) + " " + version,
				((TextView) more.findViewById(R.id.text_version)).getText().toString());
	}

	@Test
	public void restorePurchasesAndSynchronizeNow() throws Exception {
		DashboardActivity dash = dashboard(newEmail());
		View more = dash.findViewById(R.id.tab_more);
		more.findViewById(R.id.button_restore_purchases).performClick();
		// the store stand-in owns nothing: the restore ends well and changes nothing
		waitUntil(() -> loaderSucceeded(R.string.message_success_purchase_restore));
		assertFalse(dash.settings.getAccount().isPremium());

		more.findViewById(R.id.button_synchronize).performClick();
		// The sync has already started when the click returns, so it is checked before any looper
		// step.
		assertTrue(service.isSynchronizing());
		// The wait also requires the forced cache invalidation to be done, and the cache is then
		// checked to be filled again.
		waitUntil(() -> !service.isSynchronizing() && !dash.settings.needToForceCacheInvalidation());
		assertFalse(dash.cacheDB.isCacheEmpty(dash.settings.getAccount()));
	}

	@Test
	public void inviteAFriendAndShareAwards() throws Exception {
		String email = newEmail();
		String friend = newEmail();
		DashboardActivity dash = dashboard(email);
		// The provider reads this static field at query time, so the field is set before the
		// provider is registered and before the pick.
		ContactsProvider.email = friend;
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		dash.findViewById(R.id.tab_more).findViewById(R.id.button_tell_a_friend).performClick();
		// The first alert is answered yes, after which the app starts a PICK activity for a
		// contact.
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The host's answer to the pick is delivered directly, pointing at an e-mail row URI; the
		// registered provider resolves it to friend.
		dash.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "1")));
		waitUntil(() -> loaderSucceeded(R.string.message_success_sendReq));

		// the friend signs up; the inviter's next authorization counts the install
		DashboardActivity friendDash = signUp(friend, PASSWORD);
		waitUntil(() -> !service.isSynchronizing() && friend.equals(friendDash.settings.getAccount().getEMail()));
		submit(loginForm(), email, PASSWORD, null);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		DashboardActivity again = (DashboardActivity) followStartedActivity();
		// The wait includes a non-null authorization, since the install count is read during
		// authorization.
		waitUntil(() -> !service.isSynchronizing() && service.authorization != null && email.equals(again.settings.getAccount().getEMail()));

		// The gift item opens the awards list in the detail frame.
		shadowOf(again).clickMenuItem(R.id.gift);
		idle();
		LinearLayout awards = (LinearLayout) again.findViewById(R.id.frame_detail).findViewById(R.id.layout_container);
		LinearLayout firstRow = (LinearLayout) awards.getChildAt(0);
		// The first row's first image must be the selected profile picture and its second image
		// the plain one.
		assertEquals(R.drawable.profile_default_selected, shadowOf(((ImageView) firstRow.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.profile_default, shadowOf(((ImageView) firstRow.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	// ------------------------------------------------------------------

	/** The host's contacts app: the picked e-mail row. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * This field is static because Robolectric builds the provider instance itself; the test
		 * sets it before any query.
		 */
		static String email;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query, whatever its uri, projection or selection, returns the same single row with
		 * _ID 1 and the address.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Email._ID, Email.DATA });
			cursor.addRow(new Object[] { 1, email });
			return cursor;
		}

		public String getType(Uri uri) {
			return Email.CONTENT_ITEM_TYPE;
		}

		/**
		 * Writes are not served: insert stores nothing, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void editNames(DashboardActivity dash, String first, String last) {
		EditText fieldFirst = (EditText) dash.findViewById(R.id.field_first_name);
		// a touch on a name field starts editing once the field has the focus
		fieldFirst.requestFocus();
		// Only ACTION_DOWN at 0,0 is sent, which is enough to start editing once the field has the
		// focus.
		fieldFirst.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// idle runs whatever the touch posted before the text is set, so the new text lands in
		// edit mode.
		idle();
		// Both names are always set, so a caller passes the current last name to keep it.
		fieldFirst.setText(first);
		((EditText) dash.findViewById(R.id.field_last_name)).setText(last);
	}

	private static void changePassword(View form, String current, String password, String confirm) {
		((EditText) form.findViewById(R.id.field_password_current)).setText(current);
		((EditText) form.findViewById(R.id.field_password_new)).setText(password);
		((EditText) form.findViewById(R.id.field_confirm_password)).setText(confirm);
		// All three fields are set before the click, with empty strings included. idle then runs
		// the local checks, so their alerts already show, while server answers still need waiting
		// for.
		form.findViewById(R.id.button_change_password).performClick();
		idle();
	}

	private static void closeAccount(DashboardActivity dash, String password) {
		dash.findViewById(R.id.button_close_account).performClick();
		// The newest alert is taken to be the close-account confirmation, and its field_1 receives
		// the password.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.field_1)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The account as the server holds it, through the app's service. */
	private static Account downloadAccount(ICVActivity activity) throws Exception {
		// A new service instance, built on the activity's settings and dispatcher, gives answer a
		// listener slot of its own.
		AccountService serviceAccount = new AccountService(activity.settings, activity.serviceOperationsDispatcher);
		return ((ResponseAccount) answer(serviceAccount, serviceAccount::get)).data;
	}
}
