/*
 * Login variant of the text field that adds a field background and medium text on top of the base
 * styling. Because the base constructor already calls the overridden setup, each constructor here
 * runs it twice, and both runs apply the same values.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.alnolia.R;

public class ICVEditTextForLogin extends ICVEditText {

	public ICVEditTextForLogin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public ICVEditTextForLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ICVEditTextForLogin(Context context) {
		super(context);
		setup();
	}

	/**
	 * super.setup runs first, so the medium size here replaces the normal size set by the base
	 * class.
	 */
	@Override
	protected void setup() {
		super.setup();
		setBackgroundResource(R.drawable.field_bg);
		setTextSize(ICVTextView.ICVTextSize.MEDIUM);
	}
}
