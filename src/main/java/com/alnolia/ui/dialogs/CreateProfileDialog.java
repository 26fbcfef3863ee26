/*
 * Builds a two-step profile dialog. The user types a profile name, plus a first name and surname
 * when external, then may pick one language from a list of radio rows; the result goes to the
 * OnProfileCreatedListener. The OK button's real click handler is installed in onShow, so the
 * dialog stays open between steps. setupButtonOK enables OK only while the required fields are
 * non-empty. onSetupProfile chooses the listener callback from the external flag and sn. The
 * external path switches the dialog to a review panel whose purchase button shows a price from
 * InAppBillingManager. The close button and any cancel both report onCancelProfileCreation.
 */
package com.alnolia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.alnolia.R;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.managers.inappbilling.InAppBillingManager.PurchaseType;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;
import com.alnolia.utilities.social.EngineSocialNetwork.SN;

import java.util.LinkedList;

public class CreateProfileDialog extends AlertDialog {

	private SN sn;
	private ICVActivity activity;
	private LinkedList<Languages.Language> languages;
	private LinkedList<View> buttons = new LinkedList<View>();
	/**
	 * Index into both languages and buttons, which are filled in step so that index i names the
	 * same language in each; it starts at 0, so the first row is preselected.
	 */
	private int selectedLanguage = 0;
	private View viewContent; 
	private OnProfileCreatedListener listener;
	/**
	 * False while the name step is shown and true once OK has switched to the language step; the
	 * next OK then finishes.
	 */
	private boolean isSelectingLanguage;
	private boolean canSelectLanguage;
	/**
	 * When true the extra name and surname fields are shown and required, and finishing leads to
	 * the purchase review instead of a listener call.
	 */
	private boolean external = false;
	private InAppBillingManager managerInAppBilling;
	private ICVEditText fieldProfileName;
	private ICVEditText fieldExternalName;
	private ICVEditText fieldExternalSurname;
	private ICVButton buttonPurchase;
	
	public interface OnProfileCreatedListener {
		void onCancelProfileCreation();
		void onPurchaseExternalProfile(String profileName, String name, String surname, Languages.Language language);
		void onProfileCreated(String name, Languages.Language language);
		void onProfileCreatedFromSN(SN sn, String name, Languages.Language language);
	}
	
	public CreateProfileDialog(ICVActivity activity, InAppBillingManager managerInAppBilling, SN sn, boolean canChooseLanguage, OnProfileCreatedListener listenerOnSetup) {
		this(activity, managerInAppBilling, sn, false, canChooseLanguage, listenerOnSetup);
	}
	
	/**
	 * The title is chosen in order: external wins over sn, then Facebook, then LinkedIn, then the
	 * plain add title.
	 */
	public CreateProfileDialog(ICVActivity activity, InAppBillingManager managerInAppBilling, SN sn, boolean external, boolean canChooseLanguage, OnProfileCreatedListener listenerOnSetup) {
		
		super(activity);
		
		this.activity = activity;
		this.sn = sn;
		canSelectLanguage = canChooseLanguage;
		listener = listenerOnSetup;
		this.external = external;
		this.managerInAppBilling = managerInAppBilling;
		if(external){
			setTitle(R.string.ui_profile_external_add);
		}else if (sn == SN.FACEBOOK) {
			setTitle(R.string.ui_profile_import_facebook);
		}
		else if (sn == SN.LINKEDIN) {
			setTitle(R.string.ui_profile_import_linkedin);
		}
		else {
			setTitle(R.string.ui_profile_add);
		}
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		viewContent = inflater.inflate(R.layout.dialog_create_new_profile, null);
		setView(viewContent);

		fieldProfileName = (ICVEditText)viewContent.findViewById(R.id.field_name);
		// Sanitizes the profile name as it is typed and re-evaluates the OK button after every
		// edit.
		fieldProfileName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(s != null){
					String newText = s.toString();
					newText = Utility.validateString(newText);
					// The watcher detaches itself before setText, because setText fires
					// afterTextChanged again and would otherwise recurse without end; the cursor
					// is then moved to the end, since replacing the text resets the selection.
					fieldProfileName.removeTextChangedListener( this );
					fieldProfileName.setText( newText );
			        fieldProfileName.setSelection( newText.length() );
			        fieldProfileName.addTextChangedListener( this );
				}
				setupButtonOK();
			}
		});
		
		// Only the container is hidden; the external fields below are still looked up and watched,
		// but setupButtonOK ignores them unless external is true.
		if(external == false){
			View externalContainer = viewContent.findViewById(R.id.layout_container_external);
			externalContainer.setVisibility(View.GONE);
		}
		
		fieldExternalName = (ICVEditText)viewContent.findViewById(R.id.field_external_name);
		fieldExternalName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				setupButtonOK();
			}
		});
		
		fieldExternalSurname = (ICVEditText)viewContent.findViewById(R.id.field_external_surname);
		fieldExternalSurname.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				setupButtonOK();
			}
		});
		
		LinearLayout layoutContainer = (LinearLayout) viewContent.findViewById(R.id.layout_container_languages);
		
		// Supported-language rows are inserted at consecutive child positions starting at 2 in the
		// languages container.
		int index = 2;
		
		languages = new LinkedList<Languages.Language>();
		View row = null;
		// Each language is added to languages and its row to buttons in the same iteration, which
		// keeps the two lists index-aligned for selectedLanguage.
		for (Languages.Language lang : activity.settings.getSupportedLanguages().systemLanguagesDto) {
		
			languages.add(lang);
			
			row = inflater.inflate(R.layout.dialog_create_new_profile_language_row, null);
			buttons.add(row);
			
			final ImageView imageIcon = (ImageView)row.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(Languages.getFlagIcon( getContext(), activity.settings, lang.code));
			
			ICVTextView label = (ICVTextView)row.findViewById(R.id.label);
			label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
			label.setText(Languages.getLanguageName(getContext(), lang.code));

			RadioButton buttonSelection = (RadioButton)row.findViewById(R.id.button_selection);
			buttonSelection.setChecked(false);
			layoutContainer.addView(row, index++);
		}
		
		// Hides the divider of the last row only, so the group ends without a trailing divider;
		// row stays null if the list was empty.
		if(row != null){
			View divider = row.findViewById(R.id.divider);
			divider.setVisibility(View.GONE);
		}
		// Skips four further child positions before the other-language rows. After the supported
		// loop, index already points one past the last supported row.
		index += 4;
		for (Languages.Language lang : activity.settings.getOtherLanguages().systemLanguagesDto) {
			
			languages.add(lang);
			
			row = inflater.inflate(R.layout.dialog_create_new_profile_language_row, null);
			buttons.add(row);
			
			final ImageView imageIcon = (ImageView)row.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(Languages.getFlagIcon( getContext(), activity.settings, lang.code));
			
			ICVTextView label = (ICVTextView)row.findViewById(R.id.label);
			label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
			label.setText(Languages.getLanguageName(getContext(), lang.code));

			RadioButton buttonSelection = (RadioButton)row.findViewById(R.id.button_selection);
			buttonSelection.setChecked(false);
			layoutContainer.addView(row, index++);
		}
		
		if(row != null){
			View divider = row.findViewById(R.id.divider);
			divider.setVisibility(View.GONE);
		}
		
		// Each row click unchecks the previously selected radio, records its own index and checks
		// itself, so exactly one radio is checked. currentIndex is a final copy for the listener.
		// After this loop the row at selectedLanguage (0) is checked.
		for(int i=0; i < buttons.size(); i++){
			
			final int currentIndex = i;
			View button = buttons.get(i);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					((RadioButton)buttons.get(selectedLanguage).findViewById(R.id.button_selection)).setChecked(false);
					selectedLanguage = currentIndex;
					((RadioButton)buttons.get(selectedLanguage).findViewById(R.id.button_selection)).setChecked(true);
				}
			});
		}
		
		((RadioButton)buttons.get(selectedLanguage).findViewById(R.id.button_selection)).setChecked(true);
		
		// Opens a mail request for a language that is not in the list.
		ICVButton buttonLanguageNotPresent = (ICVButton)viewContent.findViewById(R.id.button_language_not_present);
		buttonLanguageNotPresent.setBackgroundResource(R.drawable.selector_button_green);
		buttonLanguageNotPresent.setTextColor(Color.WHITE);
		buttonLanguageNotPresent.setTextSize(ICVTextView.ICVTextSize.BIG);
		buttonLanguageNotPresent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestSupportForNewLanguage();
			}
		});
		
		// Close reports cancellation to the listener; the dialog itself is dismissed by the
		// platform.
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.ui_close), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				listener.onCancelProfileCreation();
			}
		});
		
		// Back or a touch outside gives up the same way as the close button.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancelProfileCreation();
			}
		});
		
		// A placeholder, set so that getButton can return the positive button after show.
		// AlertDialog dismisses the dialog after a listener registered this way, so the real
		// handler is set directly on the button in onShow.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		viewContent.findViewById(R.id.layout_container_name).setVisibility(View.VISIBLE);

		// Buttons exist only once the dialog is shown, so the OK handler and its initial enabled
		// state are set up here.
		setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				Button buttonOK = getButton(DialogInterface.BUTTON_POSITIVE);
				buttonOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					 
						// Hides the soft keyboard before the content changes panels.
						InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						View viewInFocus = getWindow().getCurrentFocus();
						if(viewInFocus != null){
					        inputManager.hideSoftInputFromWindow(viewInFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						
						// The first OK with canSelectLanguage swaps the name panel for the
						// language panel and retitles the dialog. A second OK, or the first one
						// when no language choice is allowed, finishes via onSetupProfile.
						if(isSelectingLanguage){
							onSetupProfile();
						}
						else {
							if(canSelectLanguage){
								isSelectingLanguage = true;
								viewContent.findViewById(R.id.layout_container_name).setVisibility(View.GONE);
								setTitle(R.string.ui_profile_language);
								viewContent.findViewById(R.id.layout_container_languages).setVisibility(View.VISIBLE);
							}
							else {
								onSetupProfile();
							}
						}
					}
				});
				
				// Sets the initial enabled state; the text watchers keep it current after that.
				setupButtonOK();
			}
		});
	}
	
	/**
	 * OK is enabled only if the profile name is non-empty and, when external, both the first name
	 * and surname are non-empty too. Example: profile "Work", external true, name "Ann", surname
	 * "" gives disabled.
	 */
	private void setupButtonOK(){
		
		String name = fieldProfileName.getText().toString();
		boolean enabled = true;
		
		if(name == null || name.length() <= 0){
			enabled = false;
		}
		
		if(external){
			name = fieldExternalName.getText().toString();
			if(enabled == true && (name == null || name.length() <= 0)){
				enabled = false;
			}
			name = fieldExternalSurname.getText().toString();
			if(enabled == true && (name == null || name.length() <= 0)){
				enabled = false;
			}
		}

		Button buttonOK = getButton(DialogInterface.BUTTON_POSITIVE);
		buttonOK.setEnabled(enabled);
	}
	
	/**
	 * lang is null when language selection is off. The non-external path notifies the listener and
	 * then dismisses. The external path keeps the dialog open and turns it into the purchase
	 * review.
	 */
	private void onSetupProfile(){
		
		final String profileName = fieldProfileName.getText().toString();
		final Languages.Language lang = canSelectLanguage ? languages.get(selectedLanguage) : null;
		
		if(external){
			final String externalName = fieldExternalName.getText().toString();
			final String externalSurname = fieldExternalSurname.getText().toString();
			onPurchaseExternalProfile(profileName, externalName, externalSurname, lang);
		}
		else {
			
			if(sn != null){
				listener.onProfileCreatedFromSN(sn, profileName, lang);
			}
			else {
				listener.onProfileCreated(profileName, lang);
			}
			dismiss();
		}
	}
	
	/**
	 * Sends a mail through Utility, using the language-step title string and a fixed request
	 * subject.
	 */
	private void requestSupportForNewLanguage(){
		
		Utility.sendMailToICVStaff(getContext(), getContext().getString(R.string.ui_profile_language), "NEW LANGUAGE REQUEST");
	}
	
	/**
	 * Turns the dialog into a review screen. OK and the language list are hidden, and the entered
	 * names and language are shown as a summary. A purchase button is added, and clicking it
	 * dismisses the dialog and hands every value to onPurchaseExternalProfile.
	 */
	private void onPurchaseExternalProfile(final String profileName
			, final String externalName, final String externalSurname, final Languages.Language lang){
		
		activity.managerInAppBilling.showDialogNotSignedIn();
		
		final Button buttonOK = getButton(DialogInterface.BUTTON_POSITIVE);
		buttonOK.setVisibility(View.GONE);
		
		viewContent.findViewById(R.id.layout_container_languages).setVisibility(View.GONE);
		setTitle(R.string.ui_profile_external_review);

		//	Add summary
		final int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.padding); 
		ICVTextView labelName = (ICVTextView)findViewById(R.id.text_name);
		labelName.setPadding(padding, 0, padding, 0);
		labelName.setTextSize(ICVTextView.ICVTextSize.SMALL);
		ICVTextView fieldNameSummary = (ICVTextView)findViewById(R.id.field_external_name_summary);
		fieldNameSummary.setPadding(padding, 0, padding, 0);
		fieldNameSummary.setTextSize(ICVTextView.ICVTextSize.BIG);
		fieldNameSummary.setText(externalName);
		fieldNameSummary.setTextColor(Color.BLACK);
		
		ICVTextView labelSurname = (ICVTextView)findViewById(R.id.text_surname);
		labelSurname.setPadding(padding, 0, padding, 0);
		labelSurname.setTextSize(ICVTextView.ICVTextSize.SMALL);
		ICVTextView fieldSurnameSummary = (ICVTextView)findViewById(R.id.field_surname);
		fieldSurnameSummary.setPadding(padding, 0, padding, 0);
		fieldSurnameSummary.setTextSize(ICVTextView.ICVTextSize.BIG);
		fieldSurnameSummary.setText(externalSurname);
		fieldSurnameSummary.setTextColor(Color.BLACK);
		
		ICVTextView labelLanguage = (ICVTextView)findViewById(R.id.text_language);
		labelLanguage.setPadding(padding, 0, padding, 0);
		labelLanguage.setTextSize(ICVTextView.ICVTextSize.SMALL);
		ICVTextView fieldLanguageSummary = (ICVTextView)findViewById(R.id.field_language);
		fieldLanguageSummary.setPadding(padding, 0, padding, 0);
		fieldLanguageSummary.setTextSize(ICVTextView.ICVTextSize.BIG);
		fieldLanguageSummary.setText(Languages.getLanguageName(getContext(), lang.code));
		fieldLanguageSummary.setTextColor(Color.BLACK);
		
		ICVTextView summaryLabel = (ICVTextView)findViewById(R.id.label_summary);
		summaryLabel.setTextSize(ICVTextView.ICVTextSize.SMALL);

		buttonPurchase = (ICVButton)findViewById(R.id.button_purchase);
		buttonPurchase.setTextColor(Color.WHITE);
		buttonPurchase.setTextSize(ICVTextView.ICVTextSize.XBIG);
		// The button starts disabled at half opacity with placeholder text, and stays so unless a
		// price is found below.
		buttonPurchase.setText("---");
		buttonPurchase.setEnabled(false);
		buttonPurchase.setAlpha(.5f);
		buttonPurchase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismiss();
				listener.onPurchaseExternalProfile(profileName, externalName, externalSurname, lang);
			}
		});
		// The pressed state must be added before the empty state set, because the empty set
		// matches every state and the first match wins; reversed, the pressed colour would never
		// show.
		StateListDrawable buttonBgStates = new StateListDrawable();
		buttonBgStates.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(getContext().getResources().getColor(R.color.green_pressed)));
        buttonBgStates.addState(new int[] {  }, new ColorDrawable(getContext().getResources().getColor(R.color.green)));
        Utility.setBackground(buttonPurchase, buttonBgStates);
		
        // The price is read once, when the review opens; if it is null, the button keeps its
        // disabled placeholder look and cannot start a purchase.
        String price = managerInAppBilling.getPrice(PurchaseType.EXTERNAL_PROFILE.getId());
		if(price != null){
			buttonPurchase.setText(price);
			buttonPurchase.setEnabled(true);
			buttonPurchase.setAlpha(1);
		}
		
		viewContent.findViewById(R.id.layout_container_purchase_external_profile).setVisibility(View.VISIBLE);
	}
}
