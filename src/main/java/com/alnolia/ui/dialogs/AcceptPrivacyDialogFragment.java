/*
 * Shows the privacy policy address as a link in an alert dialog and tells one listener whether the
 * user accepted. onCreateDialog builds the linked message and the two buttons. onStart makes the
 * link tappable once the message view exists. onCancel reports a refusal for Back or a tap outside
 * the dialog.
 */
package com.alnolia.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.alnolia.R;
import com.alnolia.utilities.Constants;

/**
 * Asks the user to accept the privacy policy before a sign-up or login goes on. The policy's
 * address is shown as a link. OK reports true; Cancel, Back or an outside tap report false.
 */
@SuppressLint("ValidFragment")
public class AcceptPrivacyDialogFragment extends DialogFragment {

	public interface OnAcceptPrivacyListener {
		public void onAccepted(boolean accepted);
	}

	/**
	 * Given in the constructor and called from both buttons and from onCancel, so it must not be
	 * null.
	 */
	private OnAcceptPrivacyListener listener;

	public AcceptPrivacyDialogFragment(OnAcceptPrivacyListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SpannableString message = new SpannableString(Constants.URL_PRIVACY_POLICY);
		// Linkify wraps the address text in a web link span. It looks like a link, but a tap does
		// nothing until onStart sets the movement method.
		Linkify.addLinks(message, Linkify.WEB_URLS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.web_privacy);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onAccepted(true);
			}
		});
		// A button only dismisses the dialog, so onCancel does not run after it and the listener
		// hears once.
		builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onAccepted(false);
			}
		});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The message view exists only once the dialog is shown. With a movement method a tap on
		// the link opens the policy.
		TextView viewMessage = (TextView) getDialog().findViewById(android.R.id.message);
		if (viewMessage != null)
			viewMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		listener.onAccepted(false);
	}

}
