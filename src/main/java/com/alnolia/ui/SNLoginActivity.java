/*
 * Hosts a WebView for one web authorization step. startOAuth passes the start URL, a callback
 * prefix and the name of a query parameter. When the page navigates to a URL that begins with the
 * callback prefix, the value of that parameter is put into the launching intent under the same key
 * and returned with RESULT_OK. Back returns RESULT_CANCELED with no data.
 */
package com.alnolia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolia.utilities.ICVLog;

public class SNLoginActivity extends ICVActivity {
	public static final String KEY_URL = "url";
	public static final String KEY_CALLBACK_URL = "callback_url";
	public static final String KEY_REQUEST = "request";

	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);

		// Cookies are cleared before loading so the login page starts without cookies from earlier
		// sessions.
		CookieSyncManager.createInstance(SNLoginActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		setContentView(webView);

		String url = (String) intent.getExtras().get(KEY_URL);
		final String callbackUrl = intent.getStringExtra(KEY_CALLBACK_URL);
		final String key = intent.getStringExtra(KEY_REQUEST);

		ICVLog.D("Startin load URL: " + url);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String responseURL) {
				boolean returnValue = false;

				// Returning true stops the WebView from loading the callback URL. For key "code",
				// a callback URL ending in "?code=x" returns the extra code = "x", and a missing
				// parameter gives null.
				if (responseURL.startsWith(callbackUrl)) {
					returnValue = true;
					Uri uri = Uri.parse(responseURL);
					String result = uri.getQueryParameter(key);
					// The launching intent is reused as the result data, so its original extras
					// travel back with the result.
					intent.putExtra(key, result);
					setResult(Activity.RESULT_OK, intent);
					SNLoginActivity.this.finish();
				} else {
					// the callback URL carries the auth result, so only other URLs are logged
					ICVLog.D("URL: " + responseURL);
				}
				return returnValue;
			}
		});

		webView.loadUrl(url);
	}

	/**
	 * Launches for a result, which the caller receives in onActivityResult under requestCode.
	 */
	public static void startOAuth(Activity activity, String url, String callbackURL, String key,
			int requestCode) {
		Intent intent = new Intent(activity, SNLoginActivity.class);

		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_CALLBACK_URL, callbackURL);
		intent.putExtra(KEY_REQUEST, key);

		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		// Setting the result before super.onBackPressed ensures that a cancel is what the caller
		// receives.
		setResult(Activity.RESULT_CANCELED, null);
		super.onBackPressed();
	}

}
