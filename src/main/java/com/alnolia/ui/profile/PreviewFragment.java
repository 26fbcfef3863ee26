/*
 * Produces the profile's CV as a PDF through a CVPreviewManager and displays it in a PDFView, with
 * a share action that copies the file to external storage and offers it to other apps. The manager
 * is created once, from onCreate or when the dispatcher binds, whichever call finds both the
 * dispatcher and the profile entity, and it starts the update at once with the loader shown.
 * Results arrive in onCVUpdated or onCVUpdateFailed, which record the file and rebuild the PDF
 * view on the UI thread. share works from the file recorded last.
 */
package com.alnolia.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.managers.CVPreviewManager;
import com.alnolia.services.cv.CVService;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PreviewFragment extends ProfileDetailsFragment implements CVPreviewManager.OnCVUpdatedListener
{
   private RelativeLayout viewRoot;
   private PDFView viewPDF;
   private CVPreviewManager managerCVPreview;
   
   /**
    * When true, a failed update still shows the file the manager passed back. When false, a
    * failure leaves the view empty.
    */
   private boolean showCachedCV;
   /**
    * The last file received from the manager. share reads it, and a null or missing file leads to
    * the share error dialog.
    */
   private File file;
   
   /**
    * The public no-argument constructor that every fragment needs. Its hosts do not let the
    * framework restore it: a recreated screen builds its preview anew, with its showCachedCV.
    */
   public PreviewFragment()
   {
      this(false, false);
   }
   
   public PreviewFragment(boolean twoPane, boolean showCachedCV)
   {
      super(twoPane);
      this.showCachedCV = showCachedCV;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // The layout is built in code as an empty container that load fills with a PDF view once a
      // file arrives.
      setHasOptionsMenu(true);
      
      viewRoot = new RelativeLayout(getActivity());
      viewRoot.setBackgroundResource(R.color.list_bg);
      return (viewRoot);
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setupCVManager();
   }
   
   @Override
   public boolean needToShowHelp()
   {
      return (false);
   }
   
   @Override
   protected boolean onBindToServiceOperationDispatcher()
   {
      boolean isBound = super.onBindToServiceOperationDispatcher();
      if (isBound)
      {
         setupCVManager();
      }
      return (isBound);
   }
   
   private synchronized void setupCVManager()
   {
      // Runs at most once. A call made before the dispatcher or the profile entity exists leaves
      // creation to a later call.
      if (managerCVPreview == null && mCallbacks.getServiceOperationDispatcher() != null && entityProfile != null)
      {
         managerCVPreview = new CVPreviewManager(getActivity(), settings, mCallbacks.getServiceOperationDispatcher());
         
         mCallbacks.showLoader(true);
         managerCVPreview.update(profile, this, CVService.Format.PDF);
      }
   }
   
   private void load(File file)
   {
      // Any previous PDF view is removed first, so an update with a null or missing file leaves
      // the area blank.
      if (viewPDF != null)
      {
         viewRoot.removeView(viewPDF);
      }
      
      if (file != null && file.exists())
      {
         viewPDF = new PDFView(getActivity(), null);
         viewRoot.addView(viewPDF);
      
         // The layout params exist only after addView, so sizing has to follow it.
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPDF.getLayoutParams();
         params.width = ViewGroup.LayoutParams.MATCH_PARENT;
         params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      
         PDFView.Configurator configuratorPDF = viewPDF.fromFile(file);
         configuratorPDF.defaultPage(1);
         configuratorPDF.showMinimap(true);
         configuratorPDF.enableSwipe(true);
         configuratorPDF.load();
      }
   }

   @Override
   public void onCVUpdated(final File file, CVService.Format format)
   {
      this.file = file;
      final Activity activity = getActivity();
      // The update can arrive after the fragment is detached, or be run after it is; UI work is
      // skipped then.
      if (activity != null)
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               if (getActivity() != null)
               {
                  load(file);
                  mCallbacks.showLoader(false);
               }
            }
         });
      }
   }

   @Override
   public void onCVUpdateFailed(File file, CVService.Format format)
   {
      final Activity activity = getActivity();
      // Like onCVUpdated: skipped once detached, and shown on the UI thread.
      if (activity != null)
      {
         activity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               if (getActivity() != null)
               {
                  mCallbacks.showDialogError(activity.getString(R.string.message_error_system));
               }
            }
         });
      }
      // Continues into onCVUpdated so the loader is hidden and the view reloads. The view is blank
      // unless showCachedCV is set.
      onCVUpdated(!showCachedCV ? null : file, format);
   }
   
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      inflater.inflate(R.menu.preview, menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;
      
      switch (item.getItemId())
      {
         case R.id.share:
            // A share is attempted only when online, but the item counts as handled either way.
            if (mCallbacks.checkIsOnline())
            {
               share();
            }
            handled = true;
            break;
            
            default:
               handled = super.onOptionsItemSelected(item);
               break;
      }
      return (handled);
   }
   
   private void share()
   {
      mCallbacks.showLoader(false);
      
      if (file != null && file.exists())
      {
         try
         {
            FileInputStream fis = new FileInputStream(file);
            
            // Copies into an iCV folder on external storage, named after the profile with a pdf
            // extension and replacing any earlier copy. For example, a profile named Sample
            // becomes iCV/Sample.pdf.
            File iCvDir = new File(Environment.getExternalStorageDirectory() + "/iCV");
            if (iCvDir.exists() == false)
            {
               iCvDir.mkdir();
            }
            
            File sharedFile = new File(Environment.getExternalStorageDirectory() + "/iCV/" + profile.getName() + "." + CVService.Format.PDF.name().toLowerCase());
            if(sharedFile.exists())
            {
               sharedFile.delete();
            }
            
            FileUtils.copy(fis, sharedFile);
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + profile.getName());
            // The stream is passed as a file URI built from the copy's path, and the chooser has
            // no title.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + sharedFile.getPath()));
            startActivity(Intent.createChooser(intent, null));
         }
         catch (FileNotFoundException e)
         {
            // Failures to open the file and failures to copy it show the same share error.
            mCallbacks.showDialogError(getString(R.string.message_error_shareProfile));
         }
         catch (IOException e)
         {
            mCallbacks.showDialogError(getString(R.string.message_error_shareProfile));
         }
      }
      else
      {
         mCallbacks.showDialogError(getString(R.string.message_error_shareProfile));
      }
   }
}
