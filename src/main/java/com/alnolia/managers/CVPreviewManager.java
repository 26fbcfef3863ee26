/*
 * Downloads a CV of a profile in a given Format through CVService and keeps it as a private app
 * file named from the profile id and format. update registers a response listener on the service
 * and then requests the CV. Byte responses are written to the file on a new thread, and the
 * outcome goes to OnCVUpdatedListener. getStored, getAllStored, delete and deleteAll locate files
 * only by that same naming rule.
 */
package com.alnolia.managers;

import android.content.Context;
import android.os.Looper;

import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.account.Account;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseBytes;
import com.alnolia.services.Response;
import com.alnolia.services.cv.CVService;
import com.alnolia.services.cv.CVService.Format;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CVPreviewManager {

	public interface OnCVUpdatedListener {

		void onCVUpdated(File cvPreviewImage, Format format);

		void onCVUpdateFailed(File cvPreviewImage, Format format);
	}

	private Context context;
	private CVService serviceCV;
	private static final String CV_FILE_NAME = "cv_";

	public CVPreviewManager(Context context, Settings settings, OperationsDispatcherService serviceOperationsDispatcher) {
		super();
		this.context = context;
		this.serviceCV = new CVService(settings, serviceOperationsDispatcher);
	}

	private static File getCVFile(Context context, Profile profile, Format format) {
		// For profile id 42 and PDF this gives "cv_42.pdf" in the directory that openFileOutput
		// and deleteFile also use, which is why the bare file name is enough for both.
		File previewCV = context.getFileStreamPath(CV_FILE_NAME + profile.getId() + "." + format.name().toLowerCase());

		ICVLog.D("CV file path: " + previewCV.getAbsolutePath());

		return previewCV;
	}

	public void update(final Profile profile, final OnCVUpdatedListener listener, final Format format) {
		// The listener is registered before the request at the end of this method, so the reply
		// finds it in place.
		serviceCV.setServiceListener(new ICVServiceTask.ServiceListener() {

			@Override
			public void onResponseReceived(Response response) {
				final File file = getStored(profile, format);

				// Only a ResponseBytes counts as a CV; any other response reports failure and
				// leaves an existing file untouched.
				if (response instanceof ResponseBytes) {
					final byte[] data = ((ResponseBytes) response).data;

					// The write runs on its own thread, so the listener callbacks arrive on that
					// thread rather than the one that delivered the response.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Gives this worker thread a Looper, so listener code that creates a
							// Handler can run here.
							Looper.prepare();

							try {
								if (file.exists()) {
									delete(profile, format);
								}

								file.createNewFile();

								// MODE_PRIVATE truncates the file, and the listener is told of
								// success only after the stream is flushed and closed.
								FileOutputStream fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
								BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos);

								bufferedOutputStream.write(data);
								bufferedOutputStream.flush();
								bufferedOutputStream.close();
								listener.onCVUpdated(file, format);

							} catch (FileNotFoundException e) {
								ICVLog.E("Error saving cv " + file, e);

								listener.onCVUpdateFailed(file, format);
							} catch (IOException e) {
								ICVLog.E("Error saving cv " + file, e);

								listener.onCVUpdateFailed(file, format);
							}
						}
					}).start();

				} else {
					listener.onCVUpdateFailed(file, format);
				}
			}

			@Override
			public void onResponseError(Response response) {
				File file = getStored(profile, format);
				ICVLog.E("Error getting cv " + file);

				listener.onCVUpdateFailed(file, format);
			}
		});

		serviceCV.get(profile, format);
	}

	public File getStored(Profile profile, Format format) {
		return getCVFile(context, profile, format);
	}

	public List<File> getAllStored(Entity[] entitiesProfile, Format format) {
		List<File> files = new LinkedList<File>();

		// Profiles with no stored file in this format are skipped, so the list can be empty.
		for (Entity entityProfile : entitiesProfile) {
			Profile profile = (Profile) entityProfile.value;
			File file = getStored(profile, format);

			if (file.exists()) {
				files.add(file);
			}
		}

		return files;
	}

	public void deleteAll(CacheDB cache, Account accountLogged) {
		Entity[] entitiesProfile = cache.loadProfileEntities(accountLogged);

		for (Entity entityProfile : entitiesProfile) {
			Profile profile = (Profile) entityProfile.value;
			// Only the PDF copy of each profile is removed here; delete with a null format covers
			// every format.
			delete(profile, Format.PDF);
		}
	}

	// A null format deletes the stored files of every format
	public void delete(Profile profile, Format format) {
		if (format != null) {
			File file = getStored(profile, format);

			if (file.exists()) {
				context.deleteFile(file.getName());
			}

		} else {
			for (Format f : Format.values()) {
				File file = getStored(profile, f);
				if (file.exists()) {
					context.deleteFile(file.getName());
				}
			}
		}
	}
}
