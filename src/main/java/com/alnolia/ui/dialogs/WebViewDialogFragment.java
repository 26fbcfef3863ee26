/*
 * Shows the page at a given URL in a WebView, set as the content of an AlertDialog that carries
 * the given title.
 */
package com.alnolia.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolia.R;

/**
 * Shows a web page under a title, with a Close button.
 */
@SuppressLint("ValidFragment")
public class WebViewDialogFragment extends DialogFragment {

	/**
	 * Both are read only in onCreateDialog, and the page is loaded again from url each time the
	 * dialog is built.
	 */
	private String title;
	private String url;

	public WebViewDialogFragment(String title, String url) {
		this.title = title;
		this.url = url;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// With a client set, links followed in the page open in this view instead of the browser.
		webView.setWebViewClient(new WebViewClient());
		// Loading starts before the dialog is shown, and the view fills in as the page arrives.
		webView.loadUrl(url);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setView(webView);
		// With a null listener the Close button only performs AlertDialog's default dismiss.
		builder.setPositiveButton(getString(R.string.ui_close), null);

		return builder.create();
	}

}
