/*
 * Builds the "More" tab: it binds each row found by id in the tab's layout to an icon, a label and
 * an action. The actions open external pages through ACTION_VIEW intents, show web pages in dialog
 * fragments, compose mail to staff, restore purchases, force a synchronization, or invite a
 * contact. Inviting runs in steps: a confirmation dialog, a contacts picker started with
 * PICK_CONTACT_REQUEST, handleActivityResult reading the picked address and calling
 * serviceAccount.invite, and finally the response callbacks closing the loader. serviceAccount
 * exists only after onBindToServiceOperationDispatcher has run. A version line ends the tab.
 */
package com.alnolia.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.R;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.ui.dialogs.WebViewDialogFragment;
import com.alnolia.ui.views.ICVSectionRowView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Constants;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;
import com.alnolia.utilities.social.EngineFacebook;

public class DashboardTabMore extends DashboardTabView implements ICVServiceTask.ServiceListener {
	
	//
	// Constants
	//
	protected static final int PICK_CONTACT_REQUEST = 123;
	
	//
	// Properties
	//
	private AccountService serviceAccount;

	//
	// Constructors
	//
	public DashboardTabMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DashboardTabMore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DashboardTabMore(Context context) {
		super(context);
	}
	
	//
	// Initialization
	//
	@Override
	public void init(DashboardActivity.DashboardTab tab, DashboardActivity parentActivity, Bundle savedInstanceState) {
		super.init(tab, parentActivity, savedInstanceState);		
        
		// Rows are looked up among this view's children, so init expects the layout with all these
		// ids to be inflated here already.
		ICVSectionRowView buttonWebSite = (ICVSectionRowView) findViewById(R.id.button_web_site);
		buttonWebSite.setSectionInfo(R.drawable.site, R.string.ui_more_share_site);		
		buttonWebSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webSite();
			}
		});
		
		ICVSectionRowView buttonLikeOnFacebook = (ICVSectionRowView) findViewById(R.id.button_like_on_facebook);
		buttonLikeOnFacebook.setSectionInfo(R.drawable.facebook, R.string.ui_more_share_fb);
		buttonLikeOnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeOnFacebook();
			}
		});
		
		ICVSectionRowView buttonTellAFriend = (ICVSectionRowView) findViewById(R.id.button_tell_a_friend);
		buttonTellAFriend.setSectionInfo(R.drawable.announcer, R.string.ui_more_share_invite);
		buttonTellAFriend.hideDivider(true);
		buttonTellAFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteAFriend();
			}
		});
		
		ICVSectionRowView buttonTellWhatYouThink = (ICVSectionRowView) findViewById(R.id.button_tell_what_you_think);
		buttonTellWhatYouThink.setSectionInfo(R.drawable.hands_up, R.string.ui_more_rate_suggestions);
		buttonTellWhatYouThink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tellWhatYouThink();
			}
		});
		
		ICVSectionRowView buttonRate = (ICVSectionRowView) findViewById(R.id.button_rate_on_google_play);
		// The label and the click action test the same build flag, so the row always names the
		// store it opens.
		buttonRate.setSectionInfo(R.drawable.vote, Constants.BUILD_FOR_AMAZON ? R.string.ui_more_rate_amazon : R.string.ui_more_rate_google);
		buttonRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Constants.BUILD_FOR_AMAZON) {
					rateOnAmazon();
				}
				else {
					rateOnGooglePlay();
				}
			}
		});
		
		ICVSectionRowView buttonDonate = (ICVSectionRowView) findViewById(R.id.button_donate);
		buttonDonate.setSectionInfo(R.drawable.heart, R.string.ui_more_rate_donate);
		buttonDonate.hideDivider(true);
		buttonDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				donate();
			}
		});
		
		ICVSectionRowView buttonShowICVTutorial = (ICVSectionRowView) findViewById(R.id.button_show_icv_tutorial);
		buttonShowICVTutorial.setSectionInfo(R.drawable.tutorial, R.string.ui_more_help_tutorial);
		buttonShowICVTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showICVTutorial();
			}
		});
		
		ICVSectionRowView buttonFaq = (ICVSectionRowView) findViewById(R.id.button_faq);
		// The label is a literal string rather than a resource, and faq uses the same literal as
		// its dialog title.
		buttonFaq.setSectionInfo(R.drawable.faq, "F.A.Q.");
		buttonFaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faq();
			}
		});
		
		ICVSectionRowView buttonReportAboutProblems = (ICVSectionRowView) findViewById(R.id.button_report_about_problems);
		buttonReportAboutProblems.setSectionInfo(R.drawable.hands_down, R.string.ui_more_help_problem);
		buttonReportAboutProblems.hideDivider(true);
		buttonReportAboutProblems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportAboutProblems();
			}
		});
				
		ICVSectionRowView buttonRestorePurchases = (ICVSectionRowView) findViewById(R.id.button_restore_purchases);
		buttonRestorePurchases.setSectionInfo(R.drawable.reload, R.string.ui_purchase_restore);
		buttonRestorePurchases.hideDivider(true);
		buttonRestorePurchases.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restorePurchases();
			}
		});
		
		ICVSectionRowView buttonPrivacy = (ICVSectionRowView) findViewById(R.id.button_privacy);
		buttonPrivacy.setSectionInfo(R.drawable.privacy, R.string.web_privacy);
		buttonPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacy();
			}
		});
		
		ICVSectionRowView buttonLicence = (ICVSectionRowView) findViewById(R.id.button_licence);
		buttonLicence.setSectionInfo(R.drawable.licence, R.string.web_licence);
		buttonLicence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				licence();
			}
		});
		
		ICVSectionRowView buttonEula = (ICVSectionRowView) findViewById(R.id.button_eula);
		buttonEula.setSectionInfo(R.drawable.eula, R.string.web_eula);
		buttonEula.hideDivider(true);
		buttonEula.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eula();
			}
		});
		
        ICVSectionRowView buttonSynchronize = (ICVSectionRowView) findViewById(R.id.button_synchronize);
        buttonSynchronize.setSectionInfo(R.drawable.synchronize, R.string.ui_syncronize_start);
        buttonSynchronize.hideDivider(true);
        buttonSynchronize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronize();
			}
		});
        
        ICVTextView textVersion = (ICVTextView) findViewById(R.id.text_version);
		textVersion.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		// The text is the localized version prefix, one space, and the value returned by
		// Utility.getVersion.
		String label = new StringBuilder().append(getContext().getString(R.string.ui_more_version)).append(" ").append(Utility.getVersion(getContext())).toString();
		textVersion.setText(label);
	}
	
	@Override
	public void onBindToServiceOperationDispatcher() {
		super.onBindToServiceOperationDispatcher();
		
		serviceAccount = new AccountService(parentActivity.settings, parentActivity.serviceOperationsDispatcher);
		// Registering this tab routes responses to invite back to its callbacks.
		serviceAccount.setServiceListener(this);
	}

	//
	// Like on facebook
	//
	private void likeOnFacebook() {
		// A new engine is made on each tap; nothing is kept between taps.
		EngineFacebook engine = new EngineFacebook();
		engine.like(parentActivity);
	}
	
	//
	// Invite
	//
	public void inviteAFriend() {
		// Asks for confirmation, then opens the contacts picker. The chosen address comes back
		// through handleActivityResult.
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(R.string.ui_more_share_invite);
		builder.setMessage(R.string.web_home_stores_content3);
		// A null listener makes the negative button only dismiss the dialog.
		builder.setNegativeButton(R.string.message_response_cancel, null);
		builder.setPositiveButton(R.string.message_response_sendReq, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				// Setting the email content type limits the picker to email entries, so the
				// returned URI points to a data row whose Email.DATA column holds the address.
				pickContactIntent.setType(Email.CONTENT_TYPE);
				// Started on the activity, so the result reaches the activity; it is matched here
				// by request code in handleActivityResult.
				parentActivity.startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
			}
		});
		builder.show();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		//
		// Contact picked
		//
		if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
			Cursor emailCur = null;
			// Any failure, such as null data, an empty cursor or a missing column, lands in the
			// catch, which closes the cursor if one was opened and shows a generic system error.
			try {
				Uri result = data.getData();
				emailCur = parentActivity.getContentResolver().query(result, null, null, null, null);
				emailCur.moveToFirst();
				String email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
				emailCur.close();
				ICVLog.D("Sending invite to " + email);
				// The loader shown here closes in onResponseReceived on success or in
				// onResponseError.
				parentActivity.showLoader(true, 0, R.string.message_success_sendReq);
				serviceAccount.invite(email);
			} catch (Exception e) {
                ICVLog.E(e.getMessage(), e);
                if (emailCur != null) emailCur.close();
                parentActivity.showDialogError(getContext().getString(R.string.message_error_system));
			}
			// Set even when reading the contact failed, since the request belonged to this tab.
			handled = true;
		}
		return handled;
	}

	//
	// Website
	//
	private void webSite() {
		String url = "https://www.docsite.example/icv/index.html";
		// The page opens in whatever app handles ACTION_VIEW for the address.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		parentActivity.startActivity(intent);
	}

	//
	// Donate
	//
	private void donate() {
		String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		parentActivity.startActivity(intent);
	}

	//
	// Tell what you think
	//
	private void tellWhatYouThink() {
		// The mail title is the same string as the row's label; reportAboutProblems differs only
		// in this title.
		sendEMail(R.string.ui_more_rate_suggestions);
	}

	//
	// Rate on Google Play
	//
	private void rateOnGooglePlay() {
		// The store page is built from the running app's package name, so it follows whichever
		// package is installed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + parentActivity.getPackageName()));
		parentActivity.startActivity(intent);
	}

	private void rateOnAmazon() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + parentActivity.getPackageName()));
		parentActivity.startActivity(intent);
	}
	//
	// Show ICV Tutorial
	// 
	private void showICVTutorial() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
		parentActivity.startActivity(intent);
	}

	//
	// Report about problems
	//
	private void reportAboutProblems() {
		sendEMail(R.string.ui_more_help_problem);
	}
	
	//
	// Privacy
	//
	private void privacy() {    	
	    String url = "https://www.docsite.example/icv/privacy.html";
		// The page opens inside the app in a dialog; the tag names the dialog fragment in the
		// fragment manager.
		WebViewDialogFragment fragmentDialog = new WebViewDialogFragment(getContext().getString(R.string.web_privacy), url);		
	    fragmentDialog.show(parentActivity.getFragmentManager(), "dialog_privacy");
	}
	
	//
	// Licence
	//
	private void licence() {    	
	    String url = "https://www.docsite.example/icv/licence.html";
		WebViewDialogFragment fragmentDialog = new WebViewDialogFragment(getContext().getString(R.string.web_licence), url);		
	    fragmentDialog.show(parentActivity.getFragmentManager(), "dialog_licence");
	}

	//
	// Show F.A.Q.
	//
	private void faq() {    	
	    String url = "https://www.docsite.example/icv/faq.html";
		WebViewDialogFragment fragmentDialog = new WebViewDialogFragment("F.A.Q.", url);		
	    fragmentDialog.show(parentActivity.getFragmentManager(), "dialog_faq");
	}
	
	//
	// Show EULA
	//
	private void eula() {    	
	    String url = "https://www.docsite.example/icv/eula.html";
		WebViewDialogFragment fragmentDialog = new WebViewDialogFragment(getContext().getString(R.string.web_eula), url);		
	    fragmentDialog.show(parentActivity.getFragmentManager(), "dialog_eula");
	}

	//
	// Synchronize
	//
	private void synchronize() {
		// Synchronizes only when the dispatcher reports a connection; otherwise the user sees an
		// error dialog and nothing else happens.
		if (!parentActivity.serviceOperationsDispatcher.isConnected()) {
			parentActivity.showDialogError(getContext().getString(R.string.message_alert_online));
			return;
		}
		parentActivity.serviceOperationsDispatcher.synchronizeForcingCacheInvalidation();
	}
	
	private void sendEMail(int titleResId) {
		// Resolves the title resource to text before passing it to the mail helper.
		Utility.sendMailToICVStaff(parentActivity, getContext().getString(titleResId), null);
	}
	
	@Override
	public void onResponseReceived(Response response) {
		// Unlike the list tabs, which only hide the loader, a successful invite ends with the
		// loader's success state.
		parentActivity.hideLoaderWithSuccess();
	}

	@Override
	public void onResponseError(Response response) {
		parentActivity.onResponseError(response);
		// The activity handles the error first, then this tab's loader is hidden.
		showLoader(false);
	}

	//
	// Restore Purchases
	//
	private void restorePurchases() {
		// Restoring purchases is handled entirely by the activity.
		parentActivity.restorePurchases();
	}

}
