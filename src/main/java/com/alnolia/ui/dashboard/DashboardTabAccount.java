/*
 * Runs the dashboard's account tab. It shows the account's e-mail, photo, first and last name and
 * Facebook link switch, and it offers password change, logout and account closure. init inflates
 * the layout and wires the listeners, but the account service, the social login manager and the
 * photo manager exist only after onBindToServiceOperationDispatcher. Typing in a name field writes
 * straight into the working account. save sends an update only when the names differ from the
 * account stored in settings, and the service answers through onResponseReceived or
 * onResponseError. cancelChanges and update null the working account so that refresh loads it
 * again.
 */
package com.alnolia.ui.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.managers.AccountPhotoManager;
import com.alnolia.managers.PhotoManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseItemDeleted;
import com.alnolia.services.account.AccountService;
import com.alnolia.ui.views.BuyPremiumView;
import com.alnolia.ui.views.CircularImageView;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;
import com.alnolia.utilities.social.EngineSocialNetwork;
import com.alnolia.utilities.social.LoginWithSNManager;

/**
 * Registered as the listener of its AccountService, so both the name updates and the account
 * closure report back through the two response methods below.
 */
public class DashboardTabAccount extends DashboardTabView implements ICVServiceTask.ServiceListener {

	protected BuyPremiumView buttonBuyPremium;
	private ICVEditText fieldFirstName;
	private ICVEditText fieldLastName;	
	private TextView labelEMail;
	private CircularImageView imageProfilePicture;
	/**
	 * Working account that the name fields edit. Null means the next refresh reloads it through
	 * setupAccount.
	 */
	private Account account;
	/**
	 * Cache entry for the account. When present, its value object becomes the working account, so
	 * name edits land in the entity passed to serviceAccount.update and to the photo manager.
	 */
	private Entity entityAccount;
	/**
	 * True from the first online touch on a focused name field until stopEditing. Each change
	 * invalidates the options menu.
	 */
	private boolean isEditing;
	private View layoutContainerFields;
	private AccountPhotoManager managerPhotoAccount;
	private AccountService serviceAccount;
	private LoginWithSNManager managerLoginWithSN;
	/**
	 * Raised around programmatic setChecked calls on the social switch, so that onButtonSNChecked
	 * returns before starting a login or a disconnect dialog.
	 */
	boolean updatingSwitch = false;
	
	public DashboardTabAccount(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DashboardTabAccount(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DashboardTabAccount(Context context) {
		super(context);
	}
	
	/**
	 * Takes the account from settings, then prefers the cached entity's value when the cache holds
	 * one. If the activity, settings or cache is missing, account and entityAccount keep their old
	 * values, which may be null.
	 */
	private void setupAccount(){
		if((parentActivity != null) && (parentActivity.settings != null) && (parentActivity.cacheDB!= null)){
			account = parentActivity.settings.getAccount();
			entityAccount = parentActivity.cacheDB.getEntityAccount(account);
			if (entityAccount != null){
				account = (Account)entityAccount.value;
			}
		}
	}
	
	public void init(final DashboardActivity.DashboardTab tab,final DashboardActivity parentActivity,final Bundle savedState) {
		super.init(tab, parentActivity, savedState);		
		// Inflated with no root and then added, so the width and height are forced to fill this
		// tab afterwards.
		View view = parentActivity.getLayoutInflater().inflate(R.layout.tab_account, null);						
		addView(view);		
		view.getLayoutParams().width = LayoutParams.MATCH_PARENT; 
		view.getLayoutParams().height = LayoutParams.MATCH_PARENT; 
		
		imageProfilePicture = (CircularImageView)findViewById(R.id.image_profile_picture);
		imageProfilePicture.setBorderColor(getResources().getColor(R.color.blue));
		imageProfilePicture.setBorderWidth(getResources().getDimensionPixelSize(R.dimen.account_photo_border));
		imageProfilePicture.setCircular(true);

		// Relies on managerPhotoAccount, which is only built in
		// onBindToServiceOperationDispatcher. On success the circular image is redrawn from the
		// manager's photo.
		imageProfilePicture.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				managerPhotoAccount.changePhoto(parentActivity, null,new PhotoManager.PhotoProfileManagerListener(){
					public void onSelected(Bitmap photo) {}
					public void onSuccess(boolean photoSameAsInDatabase) {
						refreshPhotoAccount();
					}
					public void onFail() {
						parentActivity.showDialogError(getResources().getString(R.string.message_error_photo_parsing));
					}
					public void onCanceled() {}
				});
			} 
		});
		labelEMail = (ICVTextView)findViewById(R.id.label_email);
		
		buttonBuyPremium = (BuyPremiumView)findViewById(R.id.button_buy_premium);
		buttonBuyPremium.onCreate(parentActivity,false);
		buttonBuyPremium.setWeights(5,2);
				
		layoutContainerFields = findViewById(R.id.layout_container);
		
		fieldFirstName = (ICVEditText)findViewById(R.id.field_first_name);
		// Copies every keystroke into the account's first name. The setText calls in refresh fire
		// this too, writing the value just read back into the account.
		fieldFirstName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String field =  fieldFirstName.getText().toString();
				account.setString(DataItem.Key.firstName.name(),field);
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void afterTextChanged(Editable s) {} });
	
		
		// The check is posted so it runs after the touch has moved focus to the field. Online, it
		// enters editing mode; offline, cancelChanges reloads the names and drops focus. Returning
		// false lets the field handle the touch normally.
		fieldFirstName.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View view, MotionEvent event) {
				fieldFirstName.post(new Runnable() {
					public void run() {
						if (fieldFirstName.isFocused()){
							if (parentActivity.checkIsOnline()){
								startEditing();
							}else{
								cancelChanges();
							}
						}
					}
				});
				return false;
			}
		});
		
		
		fieldLastName = (ICVEditText)findViewById(R.id.field_last_name);
		// Same as the first-name watcher, for the last name.
		fieldLastName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String field =  fieldLastName.getText().toString();
				account.setString(DataItem.Key.lastName.name(),field);
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		// Same editing gate as the first-name field.
		fieldLastName.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View view, MotionEvent event) {
				fieldLastName.post(new Runnable() {
					
					public void run() {
						if (fieldLastName.isFocused()){
							if (parentActivity.checkIsOnline()){
								startEditing();
							}else{
								cancelChanges();
							}
						}
					}
				});
				return false;
			}
		});
	
		findViewById(R.id.button_change_password).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
				changePassword();
			}
		});
		
		ICVButton buttonLogout = (ICVButton)findViewById(R.id.button_logout);
		buttonLogout.setBackgroundResource(R.drawable.selector_button_red);
		buttonLogout.setTextColor(Color.WHITE);
		buttonLogout.setTextSize(ICVTextView.ICVTextSize.BIG);
		buttonLogout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				parentActivity.logout();
			}
		});
		
		ICVButton buttonCloseAccount = (ICVButton)findViewById(R.id.button_close_account);
		Utility.setBackground(buttonCloseAccount, null);
		buttonCloseAccount.setTextColor(getResources().getColor(R.color.text_normal));
		buttonCloseAccount.setTextSize(ICVTextView.ICVTextSize.SMALL);
		buttonCloseAccount.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				closeAccount();
			}
		});
	
		// Needs every view found above, because refresh fills the labels, fields and switch.
		refresh();		
	}
	
	/**
	 * Called once the activity's operation dispatcher exists. It creates the service and the
	 * social login manager, then enables the name fields.
	 */
	public void onBindToServiceOperationDispatcher() {
		serviceAccount = new AccountService(parentActivity.settings,parentActivity.serviceOperationsDispatcher);
		serviceAccount.setServiceListener(this);
		managerLoginWithSN = new LoginWithSNManager(parentActivity);
		
		fieldFirstName.setEnabled(true);
		fieldLastName.setEnabled(true);
		super.onBindToServiceOperationDispatcher();
		refresh();
		
		// Built after refresh, so it receives the entityAccount looked up by setupAccount, which
		// may still be null on an empty cache.
		managerPhotoAccount = new AccountPhotoManager(parentActivity.settings,parentActivity.cacheDB,parentActivity.serviceOperationsDispatcher,entityAccount);
		refreshPhotoAccount();
		
	}
	
	/**
	 * Reuses one ChangePasswordFragment while fragmentDetail is set. navigationUpHandled clears
	 * it, so the next call creates a new one.
	 */
	private void changePassword(){
	if (fragmentDetail == null){
	fragmentDetail = new ChangePasswordFragment();
	}
	parentActivity.getActionBar().setTitle(R.string.ui_password_change);
	parentActivity.getActionBar().setIcon(R.drawable.change_password);
	parentActivity.showFragmentDetail(fragmentDetail);		
	}
	
	private void setupSNs(){
		// The listener is detached while the switch is set from the account's Facebook state, so
		// syncing it does not count as a user toggle. It is attached again afterwards.
		final Switch switchConnectedToFacebook = (Switch)findViewById(R.id.switch_facebook);
		switchConnectedToFacebook.setOnCheckedChangeListener(null);
		boolean checked = account.isConnectedToFacebook();
		switchConnectedToFacebook.setChecked(checked);		
		switchConnectedToFacebook.setEnabled(true);
		switchConnectedToFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onButtonSNChecked(EngineSocialNetwork.SN.FACEBOOK,switchConnectedToFacebook);
			}
		});
		

	}
	
	/**
	 * Offline, setupSNs snaps the switch back to the stored state. Turning the switch on starts a
	 * login; turning it off asks for confirmation before logging out.
	 */
	private void onButtonSNChecked(final EngineSocialNetwork.SN sn, final Switch switchConnected){
		if (!parentActivity.checkIsOnline()){
			setupSNs();
			return;
		}
		
		if (updatingSwitch){
			return;
		}
		
		boolean isChecked = switchConnected.isChecked();
		if (isChecked){
			// The switch goes back off at once and is only turned on in onSuccess. A failed login
			// therefore leaves it off.
			updatingSwitch = true;
			switchConnected.setChecked(false);
			updatingSwitch = false;
			managerLoginWithSN.login(sn, new LoginWithSNManager.LoginManagerListener(){
				public void onFail(EngineSocialNetwork.SN sn) {
					showLoader(false);
					parentActivity.showDialogError(getResources().getString(R.string.message_error_system));
				}
				public void onSuccess(EngineSocialNetwork.SN sn) {
					updatingSwitch = true;
					switchConnected.setChecked(true);
					updatingSwitch = false;
					parentActivity.hideLoaderWithSuccess();
				}
				public void onStarting(EngineSocialNetwork.SN sn) {
					parentActivity.showLoader(true, 0,R.string.message_success_connected);
				}}
				,false);
		}else{					
			// Not cancelable, so one of the two buttons always runs and sets the switch to a
			// definite state.
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setCancelable(false);
			builder.setMessage(R.string.message_alert_disconnectSocial)
			.setTitle(R.string.app_name);		
		
			builder.setPositiveButton(R.string.message_alert_disconnectSocial_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					parentActivity.showLoader(true, 0,R.string.message_success_disconnected);
					managerLoginWithSN.logout(sn, new LoginWithSNManager.LoginManagerListener(){
						public void onFail(EngineSocialNetwork.SN sn) {
							showLoader(false);
							// Still connected: the switch goes back on; the manager shows the error.
							updatingSwitch = true;
							switchConnected.setChecked(true);
							updatingSwitch = false;
						}
						public void onSuccess(EngineSocialNetwork.SN sn) {
							updatingSwitch = true;
							switchConnected.setChecked(false);
							updatingSwitch = false;
							parentActivity.hideLoaderWithSuccess();
						}
						public void onStarting(EngineSocialNetwork.SN sn) {								
							
						}});
				}
			});
			// Declining keeps the link, so the switch is turned back on.
			builder.setNegativeButton(R.string.message_alert_disconnectSocial_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					updatingSwitch = true;
					switchConnected.setChecked(true);
					updatingSwitch = false;
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
	}

	/**
	 * A ResponseItem confirms the name update: the edited entity is cached, the account stored in
	 * settings, and then everything is reloaded and shown. ResponseItemDeleted follows a
	 * successful closeAccount and logs out. Any other response only hides the loader.
	 */
	public void onResponseReceived(Response response) {
		if (response instanceof ResponseItem){
			parentActivity.cacheDB.saveEntity(entityAccount);
			parentActivity.settings.setAccount(account);
			setupAccount();
			refresh();
			parentActivity.hideLoaderWithSuccess();
		}else if (response instanceof ResponseItemDeleted){
			parentActivity.serviceOperationsDispatcher.logout();
		}else{
			showLoader(false);
		}
	}

	/**
	 * FORBIDDEN opens a form pre-filled with the current names, whose edits go into the account.
	 * Sending calls save(true), and cancelling reverts. Any other error reverts and is reported by
	 * the activity.
	 */
	public void onResponseError(final Response response) {
		showLoader(false);
		if (response.getErrorType() == Response.ErrorType.FORBIDDEN){
			View viewForm = parentActivity.getLayoutInflater().inflate(R.layout.form_two_field,null);
			final EditText fieldRequestFirstName = (EditText)viewForm.findViewById(R.id.field_1);
			fieldRequestFirstName.setText(account.getString(DataItem.Key.firstName.name()));
			fieldRequestFirstName.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String field =  fieldRequestFirstName.getText().toString();
					account.setString(DataItem.Key.firstName.name(),field);
				} 

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {}
				
			});
			final EditText fieldRequestLastName = (EditText)viewForm.findViewById(R.id.field_2);
			fieldRequestLastName.setText(account.getString(DataItem.Key.lastName.name()));
			fieldRequestLastName.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String field =  fieldRequestLastName.getText().toString();
					account.setString(DataItem.Key.lastName.name(),field);
				} 

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {}
				
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setCancelable(false);
			builder.setMessage(R.string.message_alert_nameChange)
			.setTitle(R.string.app_name);
			builder.setView(viewForm);			
			builder.setPositiveButton(R.string.message_response_sendReq, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showLoader(true);
					// With true, save shows the request message and reloads the stored names right
					// after sending.
					save(true);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancelChanges();
				}});

			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			cancelChanges();
			parentActivity.onResponseError(response);			
		}	}

	/**
	 * Falls back to the default picture while the photo manager is not yet built or has no photo.
	 */
	private void refreshPhotoAccount(){
		if (imageProfilePicture != null){
			if ((managerPhotoAccount != null) && (managerPhotoAccount.getPhoto() != null)){
				imageProfilePicture.setImageBitmap(managerPhotoAccount.getPhoto());
			}else{
				imageProfilePicture.setImageResource(R.drawable.profile_default);
			}
		}
	}
	
	/**
	 * Reloads the account only when it was nulled. Focus is left alone while editing, so a refresh
	 * does not pull the cursor out of a name field.
	 */
	void refresh(){
		if (account == null){
			setupAccount();
		}
		labelEMail.setText(account.getEMail());
		refreshPhotoAccount();
		buttonBuyPremium.reload();
		fieldFirstName.setText(account.getString(DataItem.Key.firstName.name()));
		fieldLastName.setText(account.getString(DataItem.Key.lastName.name()));
		setupSNs();
		if (!isEditing){
			stopEditing();
		}
	}
	
	@Override
	public void save() {
		save(false);
	}
	
	/**
	 * Sends nothing unless isAccountToSave finds a changed name. Editing mode always ends, even
	 * when nothing was sent.
	 */
	private void save(boolean preventCancelIfError){
		parentActivity.hideKeyboard();
		if (isAccountToSave()){
			parentActivity.showLoader(true, 0,preventCancelIfError ? R.string.message_success_sendReq : R.string.message_success);
			serviceAccount.update(entityAccount, preventCancelIfError);
			// For a change request, the fields fall back to the stored names at once instead of
			// showing the requested ones while the request is pending.
			if (preventCancelIfError){
				cancelChanges();
			}
		}
		stopEditing();
	}
	
	@Override
	public void cancelChanges() {
		// Nulling the account makes refresh fetch it again from settings and cache. Without an
		// activity, for example before init, only the field is cleared.
		account = null;
		if (parentActivity != null){
			parentActivity.hideKeyboard();
			refresh();
			stopEditing();
		}
	}
	
	public boolean handleActivityResult(int requestCode,int resultCode,Intent data){
		super.handleActivityResult(requestCode, resultCode, data);
		// The social login manager gets the result first. Only results it does not claim go to the
		// photo manager.
		if (managerLoginWithSN.onActivityResult(parentActivity, requestCode, resultCode, data)){
			return true;
		}
		return managerPhotoAccount.onGetPhoto(parentActivity, null, requestCode, resultCode, data,
				new PhotoManager.PhotoProfileManagerListener(){
					public void onSelected(Bitmap photo) {}
					public void onSuccess(boolean photoSameAsInDatabase) {
						// The redraw is posted to the UI thread because it touches the image view.
						parentActivity.runOnUiThread(new Runnable() {			
							public void run() {
								refreshPhotoAccount();
							}
						});

					}
					public void onFail() {
						parentActivity.showDialogError(getResources().getString(R.string.message_error_photo_parsing));
					}
					public void onCanceled() {
						
					}
				});
	}

	@Override
	public void update() {
		super.update();
		// Forces refresh to read the account again after the base update.
		account = null;
		refresh();	
		// A synchronization may cache the account entity anew (the first one, on an empty cache,
		// after binding built the photo manager without it), so the manager follows it.
		if (parentActivity.serviceOperationsDispatcher != null){
			managerPhotoAccount = new AccountPhotoManager(parentActivity.settings,parentActivity.cacheDB,parentActivity.serviceOperationsDispatcher,entityAccount);
			refreshPhotoAccount();
		}
	}
	
	private void startEditing(){
		// Repeated touches while already editing do not invalidate the menu again.
		if (!isEditing){
			isEditing = true;
			parentActivity.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Focus moves to the container so neither name field keeps it. The next touch must focus a
	 * field again to restart editing.
	 */
	private void stopEditing(){
		isEditing = false;
		parentActivity.invalidateOptionsMenu();
		fieldFirstName.clearFocus();
		fieldLastName.clearFocus();
		layoutContainerFields.requestFocus();
	}
	
	/**
	 * Treats null and empty as the same value. Examples: (null, "") gives false, ("Ann", null)
	 * gives true, ("Ann", "Ann") gives false, and ("Ann", "Anna") gives true.
	 */
	private boolean isParamToSave(String value1,String value2){
		boolean result = false;
		boolean isNull1 = TextUtils.isEmpty(value1);
		boolean isNull2 = TextUtils.isEmpty(value2);
		if ((isNull1) && (isNull2)){
			 return false;
		}
		if ((isNull1) && (!isNull2)){
			return true;
		}
		if ((!isNull1) && (isNull2)){
			return true;
		}
		
		if (!value1.equals(value2)){
			result = true;
		}
		return result;
	}
	
	/**
	 * Compares the working account's first and last names with the account held in settings.
	 * result stays true when either name differs, for example "Ann" against "Anna"; it turns false
	 * only when both match.
	 */
	protected boolean isAccountToSave(){
		boolean result = true;
		if ((parentActivity == null) || (account == null)){
			return false;
		}
		Account savedAccount = parentActivity.settings.getAccount();
		if ((isParamToSave(account.getString(DataItem.Key.firstName.name()),savedAccount.getString(DataItem.Key.firstName.name())))||
		(isParamToSave(account.getString(DataItem.Key.lastName.name()),savedAccount.getString(DataItem.Key.lastName.name())))){
					}else{
					result = false;
				}
		return result;
	}
	
	@Override
	public boolean isEditing(){
		return isEditing;
	}
	
	/**
	 * Reuses the two-field form, with the first field as a password input and the second hidden.
	 * The typed password goes to serviceAccount.close, and a ResponseItemDeleted answer then logs
	 * out. The "no" button only closes the dialog.
	 */
	private void closeAccount(){
		View viewForm = parentActivity.getLayoutInflater().inflate(R.layout.form_two_field,null);
		
		final EditText fieldPassword = (EditText)viewForm.findViewById(R.id.field_1);
		fieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
		fieldPassword.setHint(R.string.web_signUp_password_placeholder);
		
		final EditText fieldUnused = (EditText)viewForm.findViewById(R.id.field_2);
		fieldUnused.setVisibility(View.GONE);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setCancelable(false);
		builder.setMessage(R.string.message_alert_closeAccount)
		.setTitle(R.string.app_name);
		builder.setView(viewForm);		
		builder.setPositiveButton(R.string.message_alert_closeAccount_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showLoader(true);
				final String password = fieldPassword.getText().toString();
				serviceAccount.close(password);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.message_alert_closeAccount_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean navigationUpHandled() {
		// Closes the open password fragment and forgets it, so changePassword creates a new one
		// next time.
		if (fragmentDetail != null){
			parentActivity.removeSublevelFragment(fragmentDetail);
			fragmentDetail = null;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canNavigateUp() {
		// True only while the password fragment opened by changePassword is shown.
		return fragmentDetail != null;
	}
}
