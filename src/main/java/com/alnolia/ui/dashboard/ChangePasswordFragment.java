/*
 * Password screen with three fields and two actions, both sent through an AccountService that is
 * built from the host activity's settings and dispatcher, with this fragment as its listener.
 * changePassword() checks the input before asking for a change, while resetPassword() asks for a
 * reset with no input; both show a loader first. A successful response clears every field and
 * closes the loader with success, and an error hides the loader and hands the response to the
 * activity.
 */
package com.alnolia.ui.dashboard;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.R;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;

public class ChangePasswordFragment extends Fragment implements ICVServiceTask.ServiceListener
{
	/**
	 * Index 0 is the current password, 1 the new one and 2 the confirmation; they are filled in
	 * onCreateView and are null until then.
	 */
	private ICVEditText[] fieldPasswords = new ICVEditText[3];
	private AccountService serviceAccount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View viewRoot = inflater.inflate(R.layout.change_password, null);
		final int padding = getResources().getDimensionPixelOffset(R.dimen.padding);
		
		ICVTextView label = (ICVTextView) viewRoot.findViewById(R.id.label_password_old);
		label.setPadding(padding, 0, padding, 0);
		label = (ICVTextView) viewRoot.findViewById(R.id.label_password);
		label.setPadding(padding, padding, padding, 0);
		
		fieldPasswords[0] = (ICVEditText) viewRoot.findViewById(R.id.field_password_current);
		fieldPasswords[1] = (ICVEditText) viewRoot.findViewById(R.id.field_password_new);
		fieldPasswords[2] = (ICVEditText) viewRoot.findViewById(R.id.field_confirm_password);
		
		final ICVButton buttonPasswordReset = (ICVButton) viewRoot.findViewById(R.id.button_password_reset);
		// The reset action is styled as a bare text link, with no background and no padding.
		Utility.setBackground(buttonPasswordReset, null);
		buttonPasswordReset.setPadding(0, 0, 0, 0);
		buttonPasswordReset.setTextSize(ICVTextView.ICVTextSize.SMALL);
		buttonPasswordReset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetPassword();
			}
		});

		final ICVButton buttonOk = (ICVButton) viewRoot.findViewById(R.id.button_change_password);
		buttonOk.setTextColor(getResources().getColor(R.color.blue));
		buttonOk.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		buttonOk.setText(R.string.ui_password_change);
		
		// Light grey while pressed, white otherwise; the empty state set has to be added last
		// because StateListDrawable picks the first state that matches.
		final StateListDrawable buttonBgStates = new StateListDrawable();
		buttonBgStates.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
        buttonBgStates.addState(new int[] {}, new ColorDrawable(Color.WHITE));
        Utility.setBackground(buttonOk, buttonBgStates);
		buttonOk.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				changePassword();
			}
        });
		
		// The host has to be an ICVActivity or the cast fails; a new service is built each time
		// the view is created.
		final ICVActivity activity = (ICVActivity) getActivity();
		serviceAccount = new AccountService(activity.settings, activity.serviceOperationsDispatcher);
		serviceAccount.setServiceListener(this);
		
		return viewRoot;
	}
	
	private void changePassword()
	{
		final ICVActivity activity = (ICVActivity) getActivity();
		final String passwordCurrent = this.fieldPasswords[0].getText().toString();
		final String passwordNew = this.fieldPasswords[1].getText().toString();
		final String passwordConfirm = this.fieldPasswords[2].getText().toString();
		
		// Checks run in order: any empty field gives the generic data error, then a mismatch
		// between new and confirmation, then the Utility.isValidPassword strength rule. Example:
		// "abc", "x1", "x2" gives the not-equal error without checking strength.
		if (!TextUtils.isEmpty(passwordCurrent) && !TextUtils.isEmpty(passwordNew) && !TextUtils.isEmpty(passwordConfirm))
			if (!TextUtils.isEmpty(passwordConfirm) && (passwordNew.equals(passwordConfirm)))
			{
				if (!Utility.isValidPassword(passwordNew))
					activity.showDialogError(getString(R.string.message_error_account_passwordTooWeak));
				else
				{
					// The loader is given the success message resource; the result of the request
					// arrives later through onResponseReceived or onResponseError.
					activity.showLoader(true, 0, R.string.message_success_resetPassword);
					this.serviceAccount.passwordChange(passwordCurrent, passwordNew);
				}
			}
			else
				activity.showDialogError(getString(R.string.message_error_account_passwordNotEqual));
		else
			activity.showDialogError(getString(R.string.message_error_data));
	}
	
	private void resetPassword()
	{
		((ICVActivity) getActivity()).showLoader(true, 0, R.string.message_success_emailSent);
		this.serviceAccount.passwordReset();
	}

	@Override
	public void onResponseReceived(Response response)
	{
		// Fields are cleared on any successful response, including one for a reset request, which
		// uses no field input.
		this.fieldPasswords[0].setText(null);
		this.fieldPasswords[1].setText(null);
		this.fieldPasswords[2].setText(null);
		
		final ICVActivity activity = (ICVActivity) getActivity();
		activity.hideLoaderWithSuccess();
	}

	@Override
	public void onResponseError(Response response)
	{
		final ICVActivity activity = (ICVActivity) getActivity();
		activity.showLoader(false);
		activity.onResponseError(response);
	}
}
