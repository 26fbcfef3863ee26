/*
 * Styles a text field in each constructor through setup: the shared padding on all four sides, the
 * normal and hint text colors, and the normal text size. setup is protected so subclasses can
 * extend this styling.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alnolia.R;

public class ICVEditText extends EditText {

	public ICVEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public ICVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ICVEditText(Context context) {
		super(context);
		setup();
	}

	protected void setup() {
		int p = getResources().getDimensionPixelSize(R.dimen.padding);
		this.setPadding(p, p, p, p);
		setTextColor(getResources().getColor(R.color.text_normal));
		setHintTextColor(getResources().getColor(R.color.text_hint));
		setTextSize(ICVTextView.ICVTextSize.NORMAL);
	}

	/**
	 * Overload taking a preset. The preset applies its own size to this field.
	 */
	public void setTextSize(ICVTextView.ICVTextSize size) {
		size.set(this);
	}
}
