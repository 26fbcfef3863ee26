/*
 * Runs the entry screen where a user logs in or signs up with an email and password, or through
 * Facebook via LoginWithSNManager. onCreate styles the views and plays the intro animations. The
 * two start buttons pick the mode through isSigningUp and slide the form in, and hideForm slides
 * it out and clears both mode flags. Submitting the form first sends a privacy check. A privacy
 * response then triggers signup or login with the stored account, while a privacy error may open
 * AcceptPrivacyDialogFragment, whose onAccepted sends the same request. The service and the social
 * manager only exist after onBindToServiceOperationDispatcher has run.
 */
package com.alnolia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alnolia.R;
import com.alnolia.model.account.SignUp;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAuthorization;
import com.alnolia.services.account.ResponsePasswordReset;
import com.alnolia.services.account.ResponsePrivacy;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dialogs.AcceptPrivacyDialogFragment;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;
import com.alnolia.utilities.social.EngineSocialNetwork;
import com.alnolia.utilities.social.LoginWithSNManager;

/**
 * Acts as the listener both for AccountService responses and for the privacy dialog's answer.
 */
public class LoginActivity extends ICVActivity implements ICVServiceTask.ServiceListener,
		AcceptPrivacyDialogFragment.OnAcceptPrivacyListener {

	/**
	 * The sliding form panel; hideForm sets it to GONE once its slide-out ends, and showForm makes
	 * it visible again.
	 */
	private View viewForm;
	private ICVTextView labelFormTitle;

	private ICVTextView labelFacebook;
	private View buttonFacebook;

	private ICVTextView labelFormICV;
	private ICVTextView labelFormPasswordHelp;
	private ICVEditText fieldEmail;
	private ICVEditText fieldPassword;
	private ICVEditText fieldConfirmPassword;
	private ICVButton buttonOk;
	private ICVButton buttonPasswordReset;

	private AccountService serviceAccount;
	private LoginWithSNManager managerLoginWithSN;
	/**
	 * Credentials built in login() just before the privacy request, then reused by
	 * onResponseReceived and onAccepted; it is null until the first valid submit.
	 */
	private SignUp account;

	/**
	 * True while the form is shown, so that onBackPressed closes the form instead of leaving the
	 * screen.
	 */
	private boolean isLoggingIn;
	/**
	 * Set only by the sign-up start button before showForm, and cleared only in hideForm; every
	 * form label and the choice between signup and login depend on it.
	 */
	private boolean isSigningUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// disable the "no connection" alert on this screen
		settings.setAlertNoConnectionEnabled(false);

		if (isTablet())
			setContentView(R.layout.login_tablet);
		else
			setContentView(R.layout.login);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Fades the overlay from 1 to 0 with fill-after, so it starts hidden and stays hidden
		// until showForm fades it back in.
		setupOverlay(false);

		ImageView viewBackground = (ImageView) findViewById(R.id.view_background);
		viewBackground.setImageResource(R.drawable.splash);

		final ImageView viewLogo = (ImageView) findViewById(R.id.view_logo);
		if (isTablet()) {
			// On tablets the logo becomes a square a quarter of the screen height, e.g. 1200 px
			// gives 300 x 300.
			viewLogo.getLayoutParams().width = metrics.heightPixels / 4;
			viewLogo.getLayoutParams().height = metrics.heightPixels / 4;
		}

		ICVTextView labelSlogan = (ICVTextView) findViewById(R.id.label_slogan);

		labelSlogan.setTextSize(ICVTextView.ICVTextSize.BIG);
		labelSlogan.setTextColor(Color.WHITE);
		if (isTablet())
			labelSlogan.getLayoutParams().width = metrics.widthPixels / 3;

		ICVButton buttonInitLogin = (ICVButton) findViewById(R.id.button_init_login);
		buttonInitLogin.setTextColor(Color.WHITE);
		buttonInitLogin.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		buttonInitLogin.setText(R.string.ui_login);
		buttonInitLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showForm();
			}
		});
		// states
		StateListDrawable buttonBgStates = new StateListDrawable();
		buttonBgStates.addState(new int[] { android.R.attr.state_pressed }, //
				new ColorDrawable(getResources().getColor(R.color.blue_pressed_dark)));
		buttonBgStates.addState(new int[] {}, //
				new ColorDrawable(getResources().getColor(R.color.blue)));
		Utility.setBackground(buttonInitLogin, buttonBgStates);

		ICVButton buttonInitSignup = (ICVButton) findViewById(R.id.button_init_register);
		buttonInitSignup.setTextColor(getResources().getColor(R.color.blue));
		buttonInitSignup.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		buttonInitSignup.setText(R.string.ui_signup);
		buttonInitSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSigningUp = true;
				showForm();
			}
		});
		// states
		StateListDrawable buttonInitSignupStates = new StateListDrawable();
		buttonInitSignupStates.addState(new int[] { android.R.attr.state_pressed }, //
				new ColorDrawable(Color.LTGRAY));
		buttonInitSignupStates.addState(new int[] {}, //
				new ColorDrawable(Color.WHITE));
		Utility.setBackground(buttonInitSignup, buttonInitSignupStates);

		final int screenHeight = metrics.heightPixels;
		// Top margin that centres the logo vertically, e.g. a 1200 px tall screen and a 300 px
		// logo give 600 - 150 = 450.
		final int top = screenHeight / 2 - viewLogo.getLayoutParams().height / 2;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewLogo.getLayoutParams();
		params.topMargin = top;
		viewLogo.setLayoutParams(params);

		Animation logoAnimation = new Animation() {
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewLogo.getLayoutParams();
				// Moves the margin linearly from top to a tenth (tablet) or quarter (phone) of the
				// screen height, e.g. 450 toward 120 gives 285 at t = 0.5; the value is written
				// into the layout params rather than the Transformation, so the final margin stays
				// after the animation ends.
				params.topMargin = (int) (top - (top - (screenHeight / (isTablet() ? 10 : 4))) * interpolatedTime);
				viewLogo.setLayoutParams(params);
			}
		};
		logoAnimation.setDuration(1750);
		viewLogo.startAnimation(logoAnimation);

		AlphaAnimation sloganAnimation = new AlphaAnimation(0, 1);
		sloganAnimation.setDuration(1000);
		// The slogan waits 1 s and then fades in over 1 s, finishing shortly after the 1.75 s logo
		// move.
		sloganAnimation.setStartOffset(1000);
		labelSlogan.startAnimation(sloganAnimation);

		viewForm = findViewById(R.id.view_form);
		RelativeLayout.LayoutParams paramsForm = (RelativeLayout.LayoutParams) viewForm.getLayoutParams();
		int formMargin = (isTablet() ? 75 : 0);
		// On tablets the form keeps 75 px above and below, e.g. 1200 - 150 = 1050 px tall, and is
		// centred at two thirds of the width; on phones it fills the full height.
		paramsForm.height = metrics.heightPixels - (formMargin * 2);
		paramsForm.topMargin = formMargin;
		if (isTablet()) {
			paramsForm.addRule(RelativeLayout.CENTER_IN_PARENT);
			paramsForm.width = (metrics.widthPixels * 2) / 3;
		}

		labelFormTitle = (ICVTextView) findViewById(R.id.label_title);
		labelFormTitle.setTextSize(ICVTextView.ICVTextSize.BIG);
		labelFormTitle.setTextColor(getResources().getColor(R.color.blue));

		Button buttonClose = (Button) findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideForm();
			}
		});

		labelFacebook = (ICVTextView) findViewById(R.id.label_facebook);
		labelFacebook.setTextSize(ICVTextView.ICVTextSize.NORMAL);
		labelFacebook.setTextColor(Color.WHITE);

		buttonFacebook = findViewById(R.id.button_facebook);

		buttonFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginWithSN(EngineSocialNetwork.SN.FACEBOOK, true);
			}
		});

		labelFormICV = (ICVTextView) findViewById(R.id.label_form_icv);
		labelFormICV.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		labelFormICV.setTextColor(getResources().getColor(R.color.blue));

		fieldEmail = (ICVEditText) findViewById(R.id.field_email);
		fieldPassword = (ICVEditText) findViewById(R.id.field_password);
		fieldConfirmPassword = (ICVEditText) findViewById(R.id.field_confirm_password);

		labelFormPasswordHelp = (ICVTextView) findViewById(R.id.label_password_help);
		labelFormPasswordHelp.setTextSize(ICVTextView.ICVTextSize.XSMALL);
		labelFormPasswordHelp.setTextColor(getResources().getColor(R.color.grey));

		buttonOk = (ICVButton) findViewById(R.id.button_ok);

		buttonOk.setTextColor(getResources().getColor(R.color.blue));
		buttonOk.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		// Starting text only; showForm sets the label for the chosen mode each time the form
		// opens.
		buttonOk.setText(R.string.ui_signup);
		// states
		StateListDrawable buttonOkStates = new StateListDrawable();
		buttonOkStates.addState(new int[] { android.R.attr.state_pressed }, //
				new ColorDrawable(Color.LTGRAY));
		buttonOkStates.addState(new int[] {}, //
				new ColorDrawable(Color.WHITE));
		Utility.setBackground(buttonOk, buttonOkStates);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		int padding = getResources().getDimensionPixelOffset(R.dimen.padding);

		labelFormICV.setPadding(padding, 0, padding, padding);
		labelFormPasswordHelp.setPadding(padding, padding / 2, padding, padding);

		ICVTextView labelEmail = (ICVTextView) findViewById(R.id.label_email);
		labelEmail.setPadding(padding, 0, padding, 0);
		ICVTextView labelPassword = (ICVTextView) findViewById(R.id.label_password);
		labelPassword.setPadding(padding, padding, padding, 0);

		buttonPasswordReset = (ICVButton) findViewById(R.id.button_password_reset);
		// Clears the background and padding so the reset action shows as plain small text.
		Utility.setBackground(buttonPasswordReset, null);
		buttonPasswordReset.setPadding(0, 0, 0, 0);
		buttonPasswordReset.setTextSize(ICVTextView.ICVTextSize.SMALL);
		buttonPasswordReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	/**
	 * Creates the social manager and the account service only once the dispatcher is bound; until
	 * then login(), resetPassword and the Facebook button would reach null fields.
	 */
	@Override
	public void onBindToServiceOperationDispatcher() {
		super.onBindToServiceOperationDispatcher();
		managerLoginWithSN = new LoginWithSNManager(this);
		serviceAccount = new AccountService(settings, serviceOperationsDispatcher);
		serviceAccount.setServiceListener(this);
	}

	@Override
	public void onBackPressed() {
		// While the form is open, Back closes it instead of leaving the activity.
		if (isLoggingIn)
			hideForm();
		else
			super.onBackPressed();
	}

	/**
	 * Checks the fields in order: email and password must both be non-empty. In sign-up mode, the
	 * confirmation must also be present and equal, and then strong enough. Only after that are the
	 * loader, the account and the request started, e.g. a sign-up with "abc"/"abd" shows the
	 * not-equal error and sends nothing.
	 */
	private void login() {
		hideKeyboard();
		String email = fieldEmail.getText().toString();
		String password = fieldPassword.getText().toString();
		String confirmPassword = fieldConfirmPassword.getText().toString();

		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			if (isSigningUp && (TextUtils.isEmpty(confirmPassword) || !password.equals(confirmPassword)))
				showDialogError(getString(R.string.message_error_account_passwordNotEqual));
			else if (isSigningUp && !Utility.isValidPassword(confirmPassword))
				showDialogError(getString(R.string.message_error_account_passwordTooWeak));
			else {

				showLoader(true);

				// The account also carries the app version taken from Utility.getVersion.
				account = new SignUp(email, password, Utility.getVersion(getApplicationContext()));
				// The privacy check always comes before authentication; its outcome arrives in
				// onResponseReceived or onResponseError.
				serviceAccount.privacy(email, null);

			}
		} else {
			showDialogError(getString(R.string.message_error_data));
		}
	}

	private void loginWithSN(EngineSocialNetwork.SN sn, boolean showUI) {
		// The sign-up flag is passed along so the manager can tell a social sign-up from a login.
		// The listener shows the loader on start. On success it opens the dashboard and finishes
		// this screen, and on failure it hides the loader and shows a system error.
		managerLoginWithSN.login(sn, new LoginWithSNManager.LoginManagerListener() {

			@Override
			public void onSuccess(EngineSocialNetwork.SN sn) {
				showLoader(false);
				DashboardActivity.open(LoginActivity.this);
				finish();
			}

			@Override
			public void onFail(EngineSocialNetwork.SN sn) {
				showLoader(false);
				showDialogError(getString(R.string.message_error_system));
			}

			@Override
			public void onStarting(EngineSocialNetwork.SN sn) {
				showLoader(true);
			}
		}, isSigningUp);
	}

	@Override
	public void onResponseReceived(Response response) {
		if (response instanceof ResponsePrivacy) {

			// Privacy is already accepted, so the request that matches the current mode goes out
			// for the account stored in login().
			if (isSigningUp)
				serviceAccount.signup(account);
			else
				serviceAccount.login(account);

		} else if (response instanceof ResponseAuthorization) {

			ResponseAuthorization responseToken = (ResponseAuthorization) response;
			// Saves the REST token into settings before opening the dashboard; finish() removes
			// the login screen so Back cannot return to it.
			settings.setRestOAuthToken(responseToken.data.restAuthToken);
			DashboardActivity.open(this);
			finish();

		} else if (response instanceof ResponseAuthorization) {
			DashboardActivity.open(this);
			finish();
		} else if (response instanceof ResponsePasswordReset) {
			// Ends the loader that resetPassword started, which was given the email-sent message.
			hideLoaderWithSuccess();
		}
	}

	@Override
	public void onResponseError(Response response) {
		// The loader is hidden for every error. PRIVACY_NOT_ACCEPTED always asks for acceptance.
		// ACCOUNT_NOT_EXISTS asks only in sign-up mode and otherwise goes to the base handler, as
		// does every other error.
		showLoader(false);
		if (response instanceof ResponsePrivacy) {
			if (response.getErrorType() == Response.ErrorType.PRIVACY_NOT_ACCEPTED)
				showDialogAcceptPrivacy();
			else if (response.getErrorType() == Response.ErrorType.ACCOUNT_NOT_EXISTS) {

				if (isSigningUp)
					showDialogAcceptPrivacy();
				else
					super.onResponseError(response);

			} else
				super.onResponseError(response);
		} else
			super.onResponseError(response);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The null check covers results that arrive before binding has created the manager;
		// forwarding lets it finish a social login started from this activity.
		if (managerLoginWithSN != null)
			managerLoginWithSN.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean hideActionBar() {
		return true;
	}

	public void showDialogAcceptPrivacy() {
		// This activity is passed as the listener, so the user's choice comes back through
		// onAccepted.
		DialogFragment dialog = new AcceptPrivacyDialogFragment(this);
		dialog.show(getFragmentManager(), "dialogAcceptPrivacy");
	}

	@Override
	public void onAccepted(boolean accepted) {
		// A refusal does nothing more: the loader was already hidden in onResponseError, and the
		// form stays open.
		if (accepted) {
			showLoader(true);
			if (isSigningUp)
				serviceAccount.signup(account);
			else
				serviceAccount.login(account);
		}
	}

	/**
	 * Asks for an email in a non-cancelable dialog built from a two-field layout with its second
	 * field hidden; the local viewForm here shadows the form field.
	 */
	private void resetPassword() {
		hideKeyboard();
		final View viewForm = getLayoutInflater().inflate(R.layout.form_two_field, null);

		final EditText fieldResetEmail = (EditText) viewForm.findViewById(R.id.field_1);
		fieldResetEmail.setText(null);
		((EditText) viewForm.findViewById(R.id.field_2)).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		builder.setMessage(R.string.message_alert_resetPassword)//
				.setTitle(R.string.app_name);

		builder.setView(viewForm);

		builder.setPositiveButton(R.string.message_response_sendReq, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				String email = fieldResetEmail.getText().toString();

				// The dialog is already dismissed, so an invalid email shows an error and the user
				// has to open the reset dialog again.
				if (Utility.isValidEmail(email)) {
					showLoader(true, 0, R.string.message_success_emailSent);
					serviceAccount.passwordReset(email);
				} else {
					showDialogError(getString(R.string.message_error_account_invalidEmail));
				}
			}
		});
		builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean hasParentActivity() {
		return false;
	}

	/**
	 * Starts this screen from the given activity without extra data.
	 */
	public static void open(Activity context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Sets every label, visibility and button text for the current mode and clears all three
	 * fields, so input from an earlier attempt never carries over.
	 */
	private void showForm() {
		hideKeyboard();
		isLoggingIn = true;
		labelFormTitle.setText(isSigningUp ? R.string.ui_signup : R.string.ui_login);
		labelFacebook.setText(isSigningUp ? R.string.ui_signup_facebook : R.string.ui_login_facebook);
		labelFormICV.setText(isSigningUp ? R.string.ui_signup_icv : R.string.ui_login_icv);
		buttonPasswordReset.setVisibility(isSigningUp ? View.GONE : View.VISIBLE);
		labelFormPasswordHelp.setVisibility(isSigningUp ? View.VISIBLE : View.GONE);
		fieldConfirmPassword.setVisibility(isSigningUp ? View.VISIBLE : View.GONE);
		buttonOk.setText(isSigningUp ? R.string.ui_signup : R.string.ui_login);

		fieldEmail.setText(null);
		fieldPassword.setText(null);
		fieldConfirmPassword.setText(null);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int formMargin = (isTablet() ? 75 : 0);
		final int top = metrics.heightPixels;
		final int bottom = formMargin;
		viewForm.setVisibility(View.VISIBLE);
		// Slides the form from a full screen height below up to the formMargin offset over 500 ms,
		// e.g. from 1200 to 75 px on a 1200 px tablet.
		TranslateAnimation formAnimation = new TranslateAnimation(0, 0, top, bottom);

		formAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				final ScrollView viewScroll = (ScrollView) viewForm.findViewById(R.id.scroll);

				// Posting defers the scroll until after layout, so the form always opens scrolled
				// to its top.
				viewScroll.post(new Runnable() {

					@Override
					public void run() {
						viewScroll.fullScroll(View.FOCUS_UP);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		formAnimation.setDuration(500);
		viewForm.startAnimation(formAnimation);
		setupOverlay(true);
	}

	private void setupOverlay(boolean show) {
		View viewOverlay = findViewById(R.id.view_overlay);
		// Fades between 0 and 1 over 500 ms; fill-before and fill-after keep the start alpha
		// before the run and the end alpha after it, so the overlay stays at its final opacity.
		AlphaAnimation aAlpha = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
		aAlpha.setDuration(500);
		aAlpha.setFillEnabled(true);
		aAlpha.setFillBefore(true);
		aAlpha.setFillAfter(true);
		viewOverlay.startAnimation(aAlpha);
	}

	private void hideForm() {
		hideKeyboard();

		isLoggingIn = false;
		// Resetting both flags makes the next opening default to login unless the sign-up button
		// sets isSigningUp again.
		isSigningUp = false;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int formMargin = (isTablet() ? 75 : 0);

		// h equals the form height set in onCreate, and the slide drops it by h minus the margin,
		// e.g. 1050 - 75 = 975 px on a 1200 px tablet, or the full height on a phone.
		int h = metrics.heightPixels - (formMargin * 2);

		TranslateAnimation formAnimation = new TranslateAnimation(0, 0, 0, h
				- (isTablet() ? 75 : 0));
		formAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is applied only at the end, so the form stays visible while it slides away.
				viewForm.setVisibility(View.GONE);
			}
		});

		formAnimation.setDuration(500);
		viewForm.startAnimation(formAnimation);
		setupOverlay(false);
	}
}
