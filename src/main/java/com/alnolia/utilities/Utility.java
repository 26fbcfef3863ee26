/*
 * Static helpers for network checks, app and platform version strings, input validation, image
 * encoding and download, and writing a mail; none keeps state apart from one shared Gson. Only
 * getImageFromURL does blocking I/O, and the others return at once.
 */
package com.alnolia.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers shared by the whole app.
 */
public class Utility {

	/**
	 * Address that receives the mails the app writes to the staff (feedback, problems, language
	 * requests).
	 */
	private static final String EMAIL_ICV_STAFF = "support@cvapp.example";

	/**
	 * A password needs at least this many characters, with at least one letter and one digit.
	 */
	private static final int PASSWORD_MIN_LENGTH = 8;

	/**
	 * Plain Gson, shared (Gson is thread safe): numbers inside maps are read back as Double and
	 * toJson(null) gives "null".
	 */
	private static final Gson gson = new Gson();

	/**
	 * Callers share this one instance rather than creating their own.
	 */
	public static Gson gson() {
		return gson;
	}

	/**
	 * A null drawable clears the background.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// Below API 16 only the older setBackgroundDrawable exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}

	/**
	 * True when the active network is connected. It says nothing about the server being
	 * reachable.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing service and no active network read as not connected.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The app's versionName, or null if the package cannot be read.
	 */
	public static String getVersion(Context context) {
		String version = null;
		try {
			// Flags of 0 ask only for the basic package info, which already holds versionName.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ICVLog.E("Version not found", e);
		}
		return version;
	}

	/**
	 * For example "Android 14".
	 */
	public static String getAndroidVersion() {
		return Constants.ANDROID + " " + Build.VERSION.RELEASE;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * At least PASSWORD_MIN_LENGTH characters, with at least one letter and one digit.
	 */
	public static boolean isValidPassword(String password) {
		// Example: "abcdefg1" passes, while "abcdefgh" fails because it has no digit. Letters and
		// digits of any script count, since Character.isLetter and isDigit follow Unicode.
		if (password == null || password.length() < PASSWORD_MIN_LENGTH)
			return false;

		boolean hasLetter = false;
		boolean hasDigit = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isLetter(c))
				hasLetter = true;
			else if (Character.isDigit(c))
				hasDigit = true;
		}
		return hasLetter && hasDigit;
	}

	/**
	 * Cleans a profile name: only letters, digits, spaces, '_', '-' and '.' are kept. Cleaning a
	 * cleaned name changes nothing, so the result can be written back into the field it came
	 * from.
	 */
	public static String validateString(String text) {
		// \p{L} and \p{N} are the Unicode letter and number classes, and the hyphen is escaped so
		// it is not read as a range. Example: "J. Doe (2nd)!" becomes "J. Doe 2nd". A null text
		// throws NullPointerException.
		return text.replaceAll("[^\\p{L}\\p{N} _.\\-]", "");
	}

	/**
	 * PNG, so a signature keeps its transparency. Null for a null bitmap.
	 */
	public static String imageToBase64(Bitmap image) {
		if (image == null)
			return null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT wraps the output
		// into lines.
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Downloads the image on the caller's thread, so it must not be called on the UI thread. Null
	 * for a null or empty URL, or when the download or the decoding fails.
	 */
	public static Bitmap getImageFromURL(String url) {
		if (TextUtils.isEmpty(url))
			return null;

		Bitmap image = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream returns null for data it cannot decode, and that null is the result.
			image = BitmapFactory.decodeStream(input);
			input.close();
		} catch (IOException e) {
			// A malformed URL also lands here, since MalformedURLException is an IOException; the
			// finally block disconnects in every case.
			ICVLog.E("Image download failed: " + url, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return image;
	}

	/**
	 * Lets the user pick a mail app to write to the staff. The body is left empty when null.
	 */
	public static void sendMailToICVStaff(Context context, String subject, String body) {
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that can send mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL_ICV_STAFF));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null)
			intent.putExtra(Intent.EXTRA_TEXT, body);

		// The subject also serves as the chooser's title.
		context.startActivity(Intent.createChooser(intent, subject));
	}
}
