/*
 * Adds the shared steps of the account flows on top of AppTestBase: reaching a ready dashboard,
 * opening the login form, and reading the UI's labels and loader state. answer connects a test to
 * an app service: it sets a listener, runs the call and spins the looper until either callback has
 * filled the slot. Tests use it to compare the server's copy with what the screen shows.
 */
package com.alnolia;

import android.app.Dialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnolia.model.descriptor.schema.SchemaItem;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dialogs.DialogLoading;

import org.robolectric.shadows.ShadowDialog;

/** What AccountTest and AccountTabsTest share: the login form, the dialogs and a service's answer. */
public abstract class AccountTestBase extends AppTestBase {

	/**
	 * Accepted by the app's sign-up checks, since tests submit it successfully; tests that expect
	 * a weak or mismatched password use other values.
	 */
	protected static final String PASSWORD = "Secret123";

	/** Signs up, waits for the first sync, closes the trial alert it brings and shows the account tab. */
	protected DashboardActivity dashboard(String email) throws Exception {
		// Waiting for the first sync here means every test starts with the account cached and no
		// alert in the way.
		DashboardActivity dash = closeTrialAlert(signUp(email, PASSWORD));
		((TabHost) dash.findViewById(android.R.id.tabhost)).setCurrentTab(DashboardActivity.DashboardTab.ACCOUNT.ordinal());
		return dash;
	}

	protected LoginActivity loginForm() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.button_init_login).performClick();
		return login;
	}

	/** The label the app shows for a server error. */
	protected String label(Response.ErrorType error) {
		return SchemaItem.getLabel(app, error.getCode());
	}

	/** The loader ends with its success icon and message. */
	protected static boolean loaderSucceeded(int messageResId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This is false while no dialog or another dialog is on top, so waitUntil keeps waiting.
		if (!(dialog instanceof DialogLoading)) return false;
		TextView text = (TextView) dialog.findViewById(R.id.text_message);
		// The icon must be visible and the message must match this exact string.
		return dialog.findViewById(R.id.icon).getVisibility() == View.VISIBLE
				&& dialog.getContext().getString(messageResId).equals(String.valueOf(text.getText()));
	}

	/** Runs one call of an app's service and waits for its answer. */
	protected static Response answer(ICVService serviceApp, Runnable call) throws Exception {
		// A one-element array, because the anonymous listener can only write into the contents of
		// a captured variable, not rebind it.
		final Response[] answer = new Response[1];
		// This replaces any listener the service had. Both callbacks fill the slot, so an error
		// answer is returned too and the caller's cast decides what it expects.
		serviceApp.setServiceListener(new ICVServiceTask.ServiceListener() {
			public void onResponseReceived(Response response) {
				answer[0] = response;
			}

			public void onResponseError(Response response) {
				answer[0] = response;
			}
		});
		call.run();
		// A call that answers through neither callback makes waitUntil fail after its 60-second
		// limit.
		waitUntil(() -> answer[0] != null);
		return answer[0];
	}
}
