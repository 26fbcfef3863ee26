/*
 * Fetches a theme's PDF preview over HTTP into the cache directory and hands the file to a
 * listener. Each get starts its own thread, which runs getPreview and passes the result, a file or
 * null, to the listener from that thread. getPreview first looks for a finished preview by name.
 * Otherwise it downloads to a temporary file and renames it into place, so only a complete file
 * carries the preview name. A non-OK status, an I/O error or a failed rename ends in null.
 */
package com.alnolia.managers;

import android.content.Context;

import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.descriptor.Theme;
import com.alnolia.utilities.ICVLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the PDF preview of a theme from the bucket into the app's cache directory. A preview
 * already downloaded is reused, so each theme is fetched once.
 */
public class ThemePreviewManager {

	/**
	 * The call comes from the worker thread started in get, so an implementation that updates
	 * views must switch to the UI thread itself.
	 */
	public interface OnPreviewDownloaded {
		void onPreviewDownloaded(File file);
	}

	/**
	 * Finished previews and temporary downloads share this prefix in the cache directory. Only the
	 * suffix, .pdf or .download, tells them apart.
	 */
	private static final String PREVIEW_FILE_NAME = "theme_";

	private Context context;
	private OnPreviewDownloaded listener;

	public ThemePreviewManager(Context context, OnPreviewDownloaded listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The listener gets the preview file, or null when it could not be downloaded, on a background
	 * thread.
	 */
	public void get(final Theme theme) {
		// Every call gets a new thread, so two calls for the same theme can download at the same
		// time. The rename check in getPreview covers the one that finishes second.
		new Thread(new Runnable() {

			@Override
			public void run() {
				listener.onPreviewDownloaded(getPreview(theme));
			}
		}).start();
	}

	private File getPreview(Theme theme) {
		// Theme "01_blue" gives "theme_01_blue.pdf" in the cache directory.
		File filePreview = new File(context.getCacheDir(), PREVIEW_FILE_NAME + theme.getName() + ".pdf");
		if (filePreview.exists()) {
			return filePreview;
		}

		// The URL mirrors the file name: theme "01_blue" is read from the themes folder of the
		// bucket as 01_blue.pdf.
		String previewURL = Operation.S3_BUCKET_HOST + "/" + Operation.S3_BUCKET_NAME + "/themes/" + theme.getName() + ".pdf";
		ICVLog.D("Downloading theme preview " + previewURL);

		HttpURLConnection httpURLConnection = null;
		File fileDownloading = null;
		try {
			httpURLConnection = (HttpURLConnection) new URL(previewURL).openConnection();
			httpURLConnection.setConnectTimeout(OperationsDispatcherService.TimeOutInterval.High.get());
			httpURLConnection.setReadTimeout(OperationsDispatcherService.TimeOutInterval.High.get());

			// getResponseCode sends the request. Any status but 200, such as 404 for an unknown
			// theme, returns null before a temporary file exists.
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				ICVLog.E("Error getting theme preview " + previewURL + ": " + responseCode);
				return null;
			}

			// The download goes to a file of its own and becomes the preview only once complete,
			// so a broken download is never reused.
			fileDownloading = File.createTempFile(PREVIEW_FILE_NAME, ".download", context.getCacheDir());
			InputStream inputStream = httpURLConnection.getInputStream();
			OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileDownloading));
			try {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, read);
				}
			} finally {
				outputStream.close();
				inputStream.close();
			}

			// A failed rename still succeeds when the preview now exists, as when another thread
			// finished the same theme first. Only when neither holds is the download given up.
			if (!fileDownloading.renameTo(filePreview) && !filePreview.exists()) {
				ICVLog.E("Error saving theme preview " + filePreview);
				return null;
			}

			return filePreview;

		} catch (IOException e) {
			ICVLog.E("Error getting theme preview " + previewURL, e);
			return null;

		} finally {
			// This runs on every return. After a successful rename the temporary file no longer
			// exists, so only what is left of a failed or interrupted download is deleted.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			if (fileDownloading != null && fileDownloading.exists()) {
				fileDownloading.delete();
			}
		}
	}
}
