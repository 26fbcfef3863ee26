/*
 * Shows, replaces and deletes a photo that belongs to a parent entity. The photo lives in the
 * cache as a child entity whose "data" field holds a base64 image. changePhoto offers delete,
 * Dropbox, camera or gallery, and each source starts an activity for result. The caller must
 * forward those results to onGetPhoto, which sends the image to a crop activity and then scales
 * the cropped bitmap. That bitmap is either uploaded at once or, in confirmation mode, handed back
 * until uploadAfterConfirmation is called. Uploads and deletes update the cached entity and call
 * the photo service with the parent and payload entities.
 */
package com.alnolia.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.dropbox.chooser.android.DbxChooser;
import com.alnolia.R;
import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.services.ICVServiceInterface;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class PhotoManager<P extends ICVServiceTask.Payload> {

	/**
	 * onSuccess gets true after a delete and false after an upload; onSelected is called only when
	 * uploadWithConfirmation is set.
	 */
	public interface PhotoProfileManagerListener {

		void onSuccess(boolean deleted);

		void onSelected(Bitmap photoSelected);

		void onFail();

		void onCanceled();
	}

	/**
	 * The cached photo entity is looked up and created as a child of this entity; entityPayload
	 * only travels to the service calls.
	 */
	protected Entity entityParent;
	protected Entity entityPayload;
	/**
	 * When true the crop is square and the result is forced to 324 by 324; otherwise the aspect
	 * ratio is kept within 296 pixels.
	 */
	protected boolean isProfilePhoto = false;
	private boolean uploadWithConfirmation = false;

	protected Settings settings;
	protected CacheDB cacheDB;
	protected ICVServiceInterface.ICVServicePhoto<P> service;
	protected String entityPhotoType;
	/**
	 * Null when the parent has no photo yet; the first upload creates it and a delete clears it.
	 */
	protected Entity entityPhoto;
	/**
	 * Decoded bitmap cache, filled lazily by getPhoto and replaced as soon as an upload starts.
	 */
	private Bitmap imagePhoto;
	private DbxChooser chooserDropbox = new DbxChooser("YOUR_DROPBOX_APP_KEY");

	/**
	 * These four codes are how onGetPhoto recognises its own results, so other request codes of
	 * the hosting screen must avoid 50 to 53.
	 */
	private static final int REQUEST_PHOTO_PICKED_FROM_DROPBOX = 50;
	private static final int REQUEST_PHOTO_TAKEN_WITH_CAMERA = 51;
	private static final int REQUEST_PHOTO_PICKED_FROM_GALLERY = 52;
	private static final int REQUEST_PHOTO_CROPPED = 53;
	private static final String AUTHORITY_PHOTO_TAKEN = "com.alnolia.fileprovider";

	protected PhotoManager(Settings settings, CacheDB cacheDB, ICVServiceInterface.ICVServicePhoto<P> service, String entityPhotoType, Entity entityPayload, Entity entityParent) {
		super();
		this.settings = settings;
		this.cacheDB = cacheDB;
		this.service = service;
		this.entityPayload = entityPayload;
		this.entityParent = entityParent;
		this.entityPhotoType = entityPhotoType;
		this.entityPhoto = getEntityPhoto(settings, cacheDB, entityParent, entityPhotoType);

		// getPhoto does not read isProfilePhoto, which subclasses only set after this constructor
		// returns.
		getPhoto();
	}

	private int getMaxSize() {
		return isProfilePhoto ? 324 : 296;
	}

	public Bitmap getPhoto() {
		// A null result is not remembered, so decoding is tried again on the next call.
		if (imagePhoto == null) {
			imagePhoto = getPhoto(entityPhoto);
		}

		return imagePhoto;
	}

	private static Entity getEntityPhoto(Settings settings, CacheDB cacheDB, Entity entityParent, String entityPhotoType) {
		return entityParent == null ? null : cacheDB.getEntity(settings.getAccount(), entityPhotoType, entityParent.clientKey, true, false);
	}

	public static Bitmap getPhoto(Settings settings, CacheDB cacheDB, Entity entityParent, String entityPhotoType) {
		Entity entityPhoto = getEntityPhoto(settings, cacheDB, entityParent, entityPhotoType);

		return getPhoto(entityPhoto);
	}

	private static Bitmap getPhoto(Entity entityPhoto) {
		Bitmap imagePhoto = null;

		if (entityPhoto != null) {
			DataItem photo = (DataItem) entityPhoto.value;
			String image = photo.getString(DataItem.Key.data.name());

			// A missing or empty data field gives a null bitmap.
			if (image != null && image.length() > 0) {
				try {
					byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
					imagePhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

				} catch (IllegalArgumentException e) {
					ICVLog.E("Error decoding image from base 64 string.", e);
					// Malformed base64 yields a 1x1 bitmap instead of null, so callers can tell a
					// stored but unreadable photo from no photo.
					imagePhoto = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
			}
		}

		return imagePhoto;
	}

	/**
	 * Runs prepareBitmap and then base64-encodes the bitmap on the calling thread, passing null to
	 * onDecoded when there is no bitmap.
	 */
	private abstract class RunnableEncodeImage implements Runnable {

		public abstract Bitmap prepareBitmap();

		public abstract void onDecoded(String encodedImage);

		@Override
		public void run() {
			ICVLog.D("Photo profile: decoding...");

			Bitmap imageToUpload = prepareBitmap();

			if (imageToUpload == null) {
				onDecoded(null);
			} else {
				String encodedImage = Utility.imageToBase64(imageToUpload);
				onDecoded(encodedImage);
			}
		}
	}

	private void uploadNewPhoto(final Bitmap imageToUpload, final PhotoProfileManagerListener listener) {
		// Set before encoding starts so getPhoto already returns the new image while the upload is
		// in progress.
		imagePhoto = imageToUpload;

		Runnable runnableEncodeImage = new RunnableEncodeImage() {

			@Override
			public void onDecoded(String encodedImage) {
				if (entityPhoto == null) {
					// The first upload for this parent creates the photo entity in the cache.
					entityPhoto = cacheDB.createCompleteProfileEntity(settings.getAccount(), new DataItem(), entityParent, entityPhotoType);
				}

				DataItem photo = (DataItem) entityPhoto.value;
				photo.setString(DataItem.Key.data.name(), encodedImage);

				// Re-decoded from the stored base64 so the cached bitmap matches what was saved.
				imagePhoto = getPhoto(entityPhoto);

				service.savePhoto(entityPhoto, entityParent, entityPayload);

				// Called on the encoding thread, not on the UI thread.
				listener.onSuccess(false);
			}

			@Override
			public Bitmap prepareBitmap() {
				return imageToUpload;
			}
		};

		new Thread(runnableEncodeImage).start();
	}

	public void deletePhoto(Context context, PhotoProfileManagerListener listener) {
		// Needs an existing photo entity; changePhoto offers delete only when there is one.
		DataItem dataItemPhoto = (DataItem) entityPhoto.value;
		dataItemPhoto.setString(DataItem.Key.data.name(), null);

		final Entity oldEntityPhoto = this.entityPhoto;
		// Clearing the entity makes the next upload create a fresh one, and getPhoto returns null
		// until then.
		this.entityPhoto = null;
		this.imagePhoto = null;

		service.deletePhoto(oldEntityPhoto, this.entityParent, this.entityPayload);

		listener.onSuccess(true);
	}

	public void changePhoto(final Activity activity, final Fragment fragment, final PhotoProfileManagerListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);

		int index = 0;

		// Four options when a photo exists, three without the delete entry.
		String[] options = new String[entityPhoto != null ? 4 : 3];

		if (entityPhoto != null) {
			options[index++] = activity.getString(R.string.section_info_photo_data_delete);
		}

		options[index++] = activity.getString(R.string.ui_profile_import_dropbox);
		options[index++] = activity.getString(R.string.section_info_photo_data_take);
		options[index++] = activity.getString(R.string.section_info_photo_data_choose);

		builder.setTitle(R.string.section_info_photo_single).setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Without a photo the delete option is not shown, so the indexes shift by one
				switch (entityPhoto == null ? which + 1 : which) {
					case 0 :
						deletePhoto(activity, listener);
						break;

					case 1 :
						selectPhotoFromDropbox(activity, fragment);
						break;

					case 2 :
						takePhoto(activity, fragment);
						break;

					case 3 :
						selectPhotoFromGallery(activity, fragment);
						break;

					default :
						break;
				}
			}
		});

		builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCanceled();
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	private boolean selectPhotoFromDropbox(Activity activity, Fragment fragment) {
		boolean failed = false;

		if (fragment != null) {
			// Asks for a direct link; the chooser's result comes back through onGetPhoto with
			// REQUEST_PHOTO_PICKED_FROM_DROPBOX.
			chooserDropbox.forResultType(DbxChooser.ResultType.DIRECT_LINK).launch(fragment, REQUEST_PHOTO_PICKED_FROM_DROPBOX);

		} else {
			chooserDropbox.forResultType(DbxChooser.ResultType.DIRECT_LINK).launch(activity, REQUEST_PHOTO_PICKED_FROM_DROPBOX);
		}

		return !failed;
	}

	private boolean selectPhotoFromGallery(final Activity activity, final Fragment fragment) {
		boolean failed = false;

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// Nothing is started when no app can handle the intent, and the method then returns false.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {

			if (fragment != null) {
				fragment.startActivityForResult(intent, REQUEST_PHOTO_PICKED_FROM_GALLERY);

			} else {
				activity.startActivityForResult(intent, REQUEST_PHOTO_PICKED_FROM_GALLERY);
			}

		} else {
			failed = true;
		}

		return !failed;
	}

	private boolean takePhoto(Activity activity, Fragment fragment) {
		boolean failed = false;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without an output location the camera hands back no Uri, only a thumbnail, so it is told
		// where to write the photo, and allowed to.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriPhotoTaken(activity));
		// Attaching the same Uri as ClipData lets the write-permission flag below apply to it.
		intent.setClipData(ClipData.newRawUri(null, getUriPhotoTaken(activity)));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		if (intent.resolveActivity(activity.getPackageManager()) != null) {

			if (fragment != null) {
				fragment.startActivityForResult(intent, REQUEST_PHOTO_TAKEN_WITH_CAMERA);

			} else {
				activity.startActivityForResult(intent, REQUEST_PHOTO_TAKEN_WITH_CAMERA);
			}

		} else {
			failed = true;
		}

		return !failed;
	}

	/**
	 * The file that the camera writes a taken photo to, as this app's file provider shares it.
	 */
	private static Uri getUriPhotoTaken(Context context) {
		// A fixed cache file, so each capture overwrites the previous one; the authority must
		// match a FileProvider declared in the app manifest.
		return FileProvider.getUriForFile(context, AUTHORITY_PHOTO_TAKEN, new File(context.getCacheDir(), "photo_taken.jpg"));
	}

	private boolean cropPhoto(Activity activity, Fragment fragment, Uri imageUri, boolean returnData) {
		boolean success = true;

		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(imageUri, "image/*");
		// These extras are understood only by crop apps that honour this action; when none
		// resolves, the method returns false and the caller reports onFail.
		cropIntent.putExtra("crop", "true");

		if (isProfilePhoto) {
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
		}

		cropIntent.putExtra("scale", true);
		// With return-data the crop app puts the bitmap in the "data" extra instead of returning a
		// Uri; Dropbox links use true, and gallery and camera images use false.
		cropIntent.putExtra("return-data", returnData);
		// The crop app may read a taken photo from this app's file provider.
		if (imageUri != null && AUTHORITY_PHOTO_TAKEN.equals(imageUri.getAuthority())) cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (cropIntent.resolveActivity(activity.getPackageManager()) != null) {

			if (fragment != null) {
				fragment.startActivityForResult(cropIntent, REQUEST_PHOTO_CROPPED);

			} else {
				activity.startActivityForResult(cropIntent, REQUEST_PHOTO_CROPPED);
			}

		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Returns true for any of this manager's request codes, whatever the outcome, so the caller
	 * knows the result was consumed.
	 */
	public boolean onGetPhoto(Activity activity, Fragment fragment, int requestCode, int resultCode, Intent intent, PhotoProfileManagerListener listener) {
		boolean handled = false;

		if (requestCode == REQUEST_PHOTO_PICKED_FROM_GALLERY || requestCode == REQUEST_PHOTO_TAKEN_WITH_CAMERA) {
			handled = true;

			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote the photo to the output location it was given.
				if (!cropPhoto(activity, fragment, requestCode == REQUEST_PHOTO_TAKEN_WITH_CAMERA ? getUriPhotoTaken(activity) : intent.getData(), false)) {
					listener.onFail();
				}

			} else {
				listener.onCanceled();
			}

		} else if (requestCode == REQUEST_PHOTO_PICKED_FROM_DROPBOX) {
			handled = true;

			if (resultCode == Activity.RESULT_OK) {
				DbxChooser.Result result = new DbxChooser.Result(intent);

				// Lowercased only for the extension check; the original link goes to the crop
				// activity.
				String imageUrl = result.getLink().toString().toLowerCase();

				if (imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg") || imageUrl.endsWith(".png")) {
					if (!cropPhoto(activity, fragment, result.getLink(), true)) {
						listener.onFail();
					}

				} else {
					listener.onFail();
				}

			} else {
				listener.onCanceled();
			}

		} else if (requestCode == REQUEST_PHOTO_CROPPED) {
			handled = true;

			if (resultCode == Activity.RESULT_OK) {
				Bitmap originalImage;

				// No Uri means the crop app returned the bitmap inline in the "data" extra.
				if (intent.getData() == null) {
					originalImage = (Bitmap) intent.getExtras().get("data");

				} else {
					try {
						originalImage = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), intent.getData());

					} catch (FileNotFoundException e) {
						listener.onFail();
						return handled;

					} catch (IOException e) {
						listener.onFail();
						return handled;
					}
				}

				if (originalImage != null) {
					int newWidth = originalImage.getWidth();
					int newHeight = originalImage.getHeight();

					if (isProfilePhoto) {
						// Forced square regardless of the source size, matching the 1:1 crop
						// requested for profile photos.
						newWidth = getMaxSize();
						newHeight = getMaxSize();

					} else {
						// Images clearly taller than wide are discarded, the others fit into the max size
						if (newHeight - 20 > newWidth) {
							originalImage = null;

						} else {
							// Width 400 and height 300 gives height 296*300/400 = 222 at width
							// 296; 300x310 gives height 305, too tall, so width becomes
							// 296*296/305 = 287 at height 296.
							newHeight = getMaxSize() * newHeight / newWidth;
							newWidth = getMaxSize();

							if (newHeight > getMaxSize()) {
								newWidth = getMaxSize() * newWidth / newHeight;
								newHeight = getMaxSize();
							}
						}
					}

					if (originalImage != null) {
						// The filter flag is false, so scaling uses nearest-neighbour sampling.
						originalImage = Bitmap.createScaledBitmap(originalImage, newWidth, newHeight, false);
					}

					// A discarded image is reported as one that cannot be used. With confirmation
					// the caller gets the bitmap and must call uploadAfterConfirmation to store it.
					if (originalImage == null) {
						listener.onFail();

					} else if (uploadWithConfirmation) {
						listener.onSelected(originalImage);

					} else {
						uploadNewPhoto(originalImage, listener);
					}

				} else {
					// A crop that returns no bitmap is reported as a cancel, not a failure.
					listener.onCanceled();
				}

			} else {
				listener.onCanceled();
			}
		}

		return handled;
	}

	/**
	 * Meant for the bitmap that onSelected delivered in confirmation mode.
	 */
	public void uploadAfterConfirmation(Bitmap image, PhotoProfileManagerListener listener) {
		uploadNewPhoto(image, listener);
	}

	/**
	 * Must be set before the crop result reaches onGetPhoto to take effect for that image.
	 */
	public void setUploadWithConfirmation(boolean uploadWithConfirmation) {
		this.uploadWithConfirmation = uploadWithConfirmation;
	}
}
