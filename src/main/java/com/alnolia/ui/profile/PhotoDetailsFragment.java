/*
 * Shows a stored profile photo, signature or related-entity photo in one image view and lets the
 * user pick a new image, make its bright pixels transparent with a slider, choose a circular or
 * square shape, and upload the result. A PhotoManager built in setupPhotoManager handles selection
 * and upload, and it reports back through the shared listener, whose callbacks set imageFiltered
 * and originalPixels and then call resetUI. resetUI decides what the view shows: the filtered
 * image while one exists, otherwise the stored photo or a placeholder. Tapping the image starts
 * editing, and save uploads imageFiltered. Success, failure and cancel each end editing.
 */
package com.alnolia.ui.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.alnolia.R;
import com.alnolia.managers.PhotoManager;
import com.alnolia.managers.ProfilePhotoManager;
import com.alnolia.managers.ProfileRelationPhotoManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.Response;
import com.alnolia.ui.views.CircularImageView;
import com.alnolia.ui.views.ICVTextView;

public class PhotoDetailsFragment extends ProfileDetailsFragment
{
   /**
    * Built by setupPhotoManager as a ProfilePhotoManager for a top-level row, or as a
    * ProfileRelationPhotoManager when a parent row exists; once set it is kept.
    */
   private PhotoManager<Profile> managerPhotoProfile;
   private SeekBar               seekBar;
   /**
    * The selected image after thresholding. While it is non-null, resetUI shows it with the
    * slider, and needToBeSaved is true for signatures.
    */
   private Bitmap                imageFiltered;
   /**
    * Unfiltered ARGB pixels of the selection, row by row with a stride equal to the width, so a
    * pixel at (x, y) sits at index y * width + x.
    */
   private int[]                 originalPixels;
   
   private ToggleButton          viewToggleCircular, viewToggleSquared;
   private Switch                switchPhotoShape;
   private ICVTextView           textApplyFilter, textHint;
   private CircularImageView     imagePhotoCircular;
   
   /**
    * changePhoto, onGetPhoto and uploadAfterConfirmation all receive this one listener, so
    * selection and upload outcomes arrive in the same place.
    */
   private PhotoManager.PhotoProfileManagerListener listener = new PhotoManager.PhotoProfileManagerListener()
   {
      @Override
      public void onCanceled()
      {
         resetUI();
         stopEditing();
      }

      @Override
      public void onSuccess(final boolean wasDeleted)
      {
         // Clearing both fields makes the next resetUI show the stored photo again.
         imageFiltered = null;
         originalPixels = null;
         
         // View changes and host callbacks are posted to the UI thread, because this callback is
         // not assumed to run on it.
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               resetUI();
               stopEditing();
               if (wasDeleted)
               {
                  mCallbacks.onItemDeleted();
               }
               else
               {
                  // Reports the entity that owns the photo: the profile for a top-level row,
                  // otherwise the parent entity.
                  mCallbacks.onItemSaved(schemaRowParent == null ? entityProfile : entityParent);
               }
            }
         });
      }

      @Override
      public void onFail()
      {
         resetUI();
         stopEditing();
         if (mCallbacks != null)
         {
            mCallbacks.showDialogError(getString(R.string.message_error_photo_parsing));
         }
      }

      @Override
      public void onSelected(final Bitmap image)
      {
         imageFiltered = Bitmap.createBitmap(image);
         
         int width = imageFiltered.getWidth();
         int height = imageFiltered.getHeight();
         
         // Captured on every selection. filter always reads from this copy, so moving the slider
         // back restores pixels cleared at a higher threshold.
         originalPixels = new int[width * height];
         imageFiltered.getPixels(originalPixels, 0, width, 0, 0, width, height);
         
         // Starts at threshold 180 of 255: (200,210,190) is cleared, while (200,170,250) is kept.
         // SeekBar reports a change only when the progress differs, so filter is also called
         // directly for the case where the slider already sits at 180.
         seekBar.setProgress(180);
         filter(180);
         resetUI();
      }
   };
   
   public PhotoDetailsFragment(boolean twoPane)
   {
      super(twoPane);
   }
   
   @Override
   protected int getLayout()
   {
      return R.layout.profile_details_photo;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View viewRoot = super.onCreateView(inflater, container, savedInstanceState);
      
      imagePhotoCircular = (CircularImageView) viewRoot.findViewById(R.id.image_photo);
      imagePhotoCircular.setVisibility(View.GONE);
      // Enters editing mode before asking the manager for a new photo. The picked image returns
      // through onActivityResult and then the listener.
      imagePhotoCircular.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startEditing();
            managerPhotoProfile.changePhoto(getActivity(), PhotoDetailsFragment.this, listener);
         }
      });
      
      switchPhotoShape = (Switch) viewRoot.findViewById(R.id.switch_shape);
      // Stays disabled until onActivityCreated finds that the row supports a shape, and resetUI
      // enables it only while a stored photo exists.
      switchPhotoShape.setEnabled(false);
      viewToggleCircular = (ToggleButton) viewRoot.findViewById(R.id.view_toggle_circle);
      viewToggleSquared = (ToggleButton) viewRoot.findViewById(R.id.view_toggle_squared);
      seekBar = (SeekBar) viewRoot.findViewById(R.id.seek_bar);
      // The range 0..255 matches one colour channel, so the progress is used directly as the
      // threshold in filter.
      seekBar.setMax(255);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {/*NOTHING*/}
         
         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {/*NOTHING*/}
         
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            filter(progress);
         }
      });

      textApplyFilter = (ICVTextView) viewRoot.findViewById(R.id.text_apply_filter);
      textHint = (ICVTextView) viewRoot.findViewById(R.id.text_hint);
      
      // All editing controls start hidden. onActivityCreated and resetUI reveal the ones that
      // apply.
      switchPhotoShape.setVisibility(View.GONE);
      viewToggleCircular.setVisibility(View.GONE);
      viewToggleSquared.setVisibility(View.GONE);
      seekBar.setVisibility(View.GONE);
      textApplyFilter.setVisibility(View.GONE);
      textHint.setVisibility(View.VISIBLE);
      
      resetUI();
      return (viewRoot);
   }
   
   private boolean isPhotoCircle()
   {
      boolean isCircle = false;
      // Only a top-level photo row carries a shape, so signatures and related-entity photos report
      // square.
      if (schemaRowParent == null && SchemaRow.Name.photo.is(schemaRow.id))
      {
         Profile profile = (Profile) entityProfile.value;
         isCircle = profile.isPhotoCircle();
      }
      return (isCircle);
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);      
      
      DisplayMetrics metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // Caps the image at the configured maximum and at the screen width minus 50 pixels. For
      // example, a 600px maximum on a 480px-wide screen gives a 430×430 image.
      int size = getResources().getDimensionPixelSize(R.dimen.photo_max_size);
      size = Math.min(size, metrics.widthPixels - 50);
      imagePhotoCircular.getLayoutParams().width = size;
      imagePhotoCircular.getLayoutParams().height = size;
      
      // A shape choice is offered only for top-level rows that are not signatures.
      if (canSelectShape())
      {
         switchPhotoShape.setVisibility(View.VISIBLE);
         viewToggleCircular.setVisibility(View.VISIBLE);
         viewToggleSquared.setVisibility(View.VISIBLE);
         
         // The checked state is set before the listener is attached, so the initial state does not
         // trigger switchShape and a service update.
         switchPhotoShape.setChecked(isPhotoCircle());
         switchPhotoShape.setEnabled(true);
         switchPhotoShape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               switchShape();
            }
         });
      }
      resetUI();
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Also called when the dispatcher binds, because the manager needs the dispatcher and either
      // call may come first. The null check in setupPhotoManager keeps the first manager.
      setupPhotoManager();
      resetUI();
   }
   
   @Override
   protected boolean onBindToServiceOperationDispatcher()
   {
      boolean isBound = super.onBindToServiceOperationDispatcher();
      if (isBound)
      {
         setupPhotoManager();
      }
      resetUI();
      return (isBound);
   }
   
   private synchronized void setupPhotoManager()
   {
      // Waits until the dispatcher is available. Without a profile entity, or without a parent
      // entity for a related row, no manager is created.
      if (managerPhotoProfile == null && mCallbacks.getServiceOperationDispatcher() != null)
      {
         if (schemaRowParent == null && entityProfile != null)
         {
            managerPhotoProfile = new ProfilePhotoManager(settings, cacheDB, mCallbacks.getServiceOperationDispatcher(), schemaRow, entityProfile);
         }
         else if (entityParent != null && entityProfile != null)
         {
            managerPhotoProfile = new ProfileRelationPhotoManager(settings, cacheDB, mCallbacks.getServiceOperationDispatcher(), schemaRowParent, schemaRow,
                     entityProfile, entityParent);
         }
      }
      
      // Signatures are marked to upload with confirmation, and save passes the image to
      // uploadAfterConfirmation.
      if (managerPhotoProfile != null && isSignature())
      {
         managerPhotoProfile.setUploadWithConfirmation(true);
      }
   }
   
   private boolean canSelectShape()
   {
      return (SchemaRow.Name.signature.is(schemaRow.id) == false && schemaRowParent == null);
   }
   
   private boolean isSignature()
   {
      return (SchemaRow.Name.signature.is(schemaRow.id));
   }
   
   protected boolean needToDeleteRelation()
   {
      return (false);
   }
   
   @Override
   public boolean needToBeSaved()
   {
      // A signature counts as unsaved while a filtered image is pending. Other photos never report
      // a pending save here.
      return (isSignature() && imageFiltered != null);
   }
   
   private void switchShape()
   {
      // Toggles from the profile's stored flag rather than from the switch, writes it locally,
      // then sends only the isPhotoCircle key to the service.
      boolean isCircle = (isPhotoCircle() == false);
      Profile profile = (Profile) entityProfile.value;
      profile.setBoolean(DataItem.Key.isPhotoCircle.name(), isCircle);

      serviceProfile.modify(entityProfile, null, DataItem.Key.isPhotoCircle.name());
      resetUI();
   }
   
   @Override
   public void onResponseReceived(Response response)
   {
      super.onResponseReceived(response);
   }
   
   @Override
   public void onResponseError(Response response)
   {
      super.onResponseError(response);
   }
   
   private void setupButtonsIsCircular(boolean isCircular)
   {
      // Related-entity photos are always drawn square, and the toggle buttons are left as they
      // are.
      if (schemaRowParent == null)
      {
         imagePhotoCircular.setCircular(isCircular);
         viewToggleCircular.setChecked(isCircular);
         viewToggleSquared.setChecked(isCircular != true);
      }
      else
      {
         imagePhotoCircular.setCircular(false);
      }
   }
   
   private void resetUI()
   {
      // Null before onCreateView, when view work is skipped; the options menu is still refreshed.
      if (imagePhotoCircular != null)
      {
         if (imageFiltered != null)
         {
            textHint.setVisibility(View.GONE);
            imagePhotoCircular.setImageBitmap(imageFiltered);
            seekBar.setVisibility(View.VISIBLE);
            textApplyFilter.setVisibility(View.VISIBLE);
         }
         else
         {
            textHint.setVisibility(View.VISIBLE);
            
            // Looks up the stored photo by parent entity and row id. A null result means nothing
            // is stored, so a placeholder is shown.
            Bitmap image = PhotoManager.getPhoto(settings, cacheDB, entityParent, schemaRow.id);
            if (image != null)
            {
               imagePhotoCircular.setImageBitmap(image);
               switchPhotoShape.setEnabled(true);
            }
            else
            {
               if (schemaRowParent == null)
               {
                  if (isSignature())
                  {
                     imagePhotoCircular.setImageResource(R.drawable.signature_placeholder);
                  }
                  else
                  {
                     imagePhotoCircular.setImageResource(R.drawable.profile_default);
                  }
               }
               else 
               {
                  imagePhotoCircular.setImageResource(R.drawable.logo_placeholder);
               }
               switchPhotoShape.setEnabled(false);
            }
            
            seekBar.setVisibility(View.GONE);
            textApplyFilter.setVisibility(View.GONE);
         }
         // The shape follows the stored profile flag even while a new image is being previewed.
         setupButtonsIsCircular(isPhotoCircle());
         imagePhotoCircular.setVisibility(View.VISIBLE);
      }
      // Menu entries depend on the current state, so the menu is rebuilt after every update.
      getActivity().invalidateOptionsMenu();
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The manager gets the first chance at each activity result, and results it does not handle
      // go to the superclass.
      if (managerPhotoProfile.onGetPhoto(getActivity(), this, requestCode, resultCode, data, listener) == false)
      {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }
   
   // Makes every pixel brighter than the threshold on all channels transparent
   private void filter(float value)
   {
      if (imageFiltered != null)
      {
         int width = imageFiltered.getWidth();
         int height = imageFiltered.getHeight();
         int[] pixels = new int[width * height];
         
         // The comparison is strict: with a value of 180, a channel of exactly 180 keeps the
         // pixel. A cleared pixel becomes 0, which is fully transparent.
         for (int index = 0; index < width * height; index++)
         {
            int pixel = originalPixels[index];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            if (red > value && green > value && blue > value)
            {
               pixels[index] = 0;
            }
            else
            {
               pixels[index] = pixel;
            }
         }
         
         // Each call replaces imageFiltered with a new ARGB_8888 bitmap built from the copied
         // pixels, then redraws.
         imageFiltered = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
         resetUI();
      }
   }
   
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      
      // The cancel entry is hidden. Editing ends through the listener callbacks instead.
      MenuItem item = menu.findItem(R.id.cancel);
      if (item != null)
      {
         item.setVisible(false);
      }
   }
   
   @Override
   public void save()
   {
      // Uploads the current filtered image. The outcome comes back through the listener, which
      // also resets the view.
      managerPhotoProfile.uploadAfterConfirmation(imageFiltered, listener);
      stopEditing();
   }
   
   @Override
   protected boolean needToShowHelp()
   {
      return false;
   }
   
   @Override
   protected void startEditing()
   {
      // Host editing options are reloaded only on an actual change into or out of editing, not on
      // repeated calls.
      boolean reload = (isEditing == false);
      super.startEditing();
      if (reload)
      {
         mCallbacks.reloadEditingOptions(true);
      }
   }
   
   @Override
   protected void stopEditing()
   {
      boolean reload = (isEditing == true);
      super.stopEditing();
      if (reload)
      {
         mCallbacks.reloadEditingOptions(true);
      }
   }
}
