/*
 * Runs the app from its splash screen the way a user would meet it, printing each screen it
 * reaches and rendering the last one to a PNG file. When an e-mail property is set and the splash
 * led to the login screen, it signs that user up or in and starts again from the splash, so the
 * second run goes through the stored token.
 */
package com.alnolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches SplashActivity against the stub server and follows each screen that the app opens, printing it
 * and saving a PNG of the last one in target/start/. With -Dstart.email and -Dstart.password it logs that user in (or
 * signs it up) through the login screen, then starts the app again with the stored token. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = startFromSplash();
		String email = System.getProperty("start.email");
		// Only when the splash led to the login screen; with a token already stored, no sign-in is
		// done.
		if (email != null && screen instanceof LoginActivity) {
			print(signUp(email, System.getProperty("start.password", "Secret123")));
			screen = startFromSplash();
		}
		save(screen);
	}

	private Activity startFromSplash() throws Exception {
		Activity splash = launch(SplashActivity.class);
		print(splash);
		// The splash opens its next screen asynchronously, so the start is polled for before it is
		// followed.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Activity next = followStartedActivity();
		print(next);
		return next;
	}

	private static void print(Activity activity) {
		// A null activity prints as none rather than failing.
		System.out.println("screen: " + (activity == null ? "none" : activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\""));
	}

	private static void save(Activity activity) throws Exception {
		View view = activity.getWindow().getDecorView();
		// EXACTLY specs fix the decor view at 480 by 800 pixels, so it is measured and laid out
		// although no window displays it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Real pixels need the native graphics mode set on the class.
		view.draw(new Canvas(bitmap));
		// Named after the activity's simple class name, so a later run overwrites the same file.
		File file = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + file);
	}
}
