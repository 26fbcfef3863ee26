/*
 * Stand-in for the Dropbox Chooser (com.dropbox.chooser.android.DbxChooser), which no registry
 * serves. Dropbox is outside: launch asks the host, through startActivityForResult, for an app
 * that answers ACTION_GET_CONTENT; whatever answers hands the chosen file's link back as the
 * result Intent's data, which Result reads. Only the members the app calls.
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {

	public static final String ACTION_GET_CONTENT = "com.dropbox.android.intent.action.GET_CONTENT";
	private static final String EXTRA_APP_KEY = "com.dropbox.android.intent.extra.APP_KEY";
	private static final String EXTRA_RESULT_TYPE = "com.dropbox.android.intent.extra.RESULT_TYPE";

	public enum ResultType {
		DIRECT_LINK
	}

	private final String appKey;
	private ResultType resultType = ResultType.DIRECT_LINK;

	public DbxChooser(String appKey) {
		this.appKey = appKey;
	}

	public DbxChooser forResultType(ResultType resultType) {
		this.resultType = resultType;
		return this;
	}

	public void launch(Activity activity, int requestCode) {
		activity.startActivityForResult(buildIntent(), requestCode);
	}

	public void launch(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(buildIntent(), requestCode);
	}

	private Intent buildIntent() {
		Intent intent = new Intent(ACTION_GET_CONTENT);
		intent.putExtra(EXTRA_APP_KEY, appKey);
		intent.putExtra(EXTRA_RESULT_TYPE, resultType.name());
		return intent;
	}

	/**
	 * The chosen file, read from the result Intent of a launch.
	 */
	public static class Result {

		private final Uri link;

		public Result(Intent intent) {
			link = intent == null ? null : intent.getData();
		}

		/**
		 * @return the chosen file's link, or null when the result carries none
		 */
		public Uri getLink() {
			return link;
		}
	}
}
