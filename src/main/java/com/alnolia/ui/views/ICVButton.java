/*
 * Gives every button the app's look from each constructor: horizontal padding, selector-based text
 * color and background, and the normal text size preset.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.alnolia.R;

public class ICVButton extends Button {

	public ICVButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public ICVButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ICVButton(Context context) {
		super(context);
		setup();
	}

	/**
	 * Vertical padding is zero, so only the left and right sides use the shared padding dimension.
	 */
	private void setup() {
		int p = getResources().getDimensionPixelSize(R.dimen.padding);
		this.setPadding(p, 0, p, 0);
		setTextColor(getResources().getColorStateList(R.color.selector_button_text_color));
		this.setBackgroundResource(R.drawable.selector_button_bg);
		setTextSize(ICVTextView.ICVTextSize.NORMAL);
	}

	/**
	 * Delegates to the preset, which applies its size to this button.
	 */
	public void setTextSize(ICVTextView.ICVTextSize size) {
		size.set(this);
	}
}
