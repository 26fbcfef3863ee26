/*
 * Checks where the splash screen leads: to the login screen with no stored token, and to the
 * dashboard once a sign-up has stored one.
 */
package com.alnolia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.SplashActivity;
import com.alnolia.ui.dashboard.DashboardActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensLoginWithoutToken() throws Exception {
		launch(SplashActivity.class);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof LoginActivity);
	}

	@Test
	public void splashOpensDashboardWithStoredToken() throws Exception {
		// The sign-up leaves its token in the settings that the splash launched next finds.
		signUp(newEmail(), "Secret123");
		launch(SplashActivity.class);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStartedActivity() instanceof DashboardActivity);
	}
}
