/*
 * Turns a RadioGroup's radio buttons into a segmented control by replacing each button's drawable,
 * gravity, text colours and background. updateBackground finds the first and last children that
 * are not GONE, gives rounded corners to those two, and builds for every RadioButton a checked and
 * an unchecked GradientDrawable that share the tint as their outline. Sizes come from dp values
 * converted once in initialize, so both constructors run it before any styling can happen.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnolia.R;

/**
 * Radio group drawn as a segmented control: its radio buttons lose their circles and become
 * joined segments with centred text, outlined in the tint colour. The checked segment is filled
 * with the tint and shows white text; the others show text in the tint. Only the outer corners of
 * the first and last visible segments are rounded.
 *
 * The segments are styled when the group is inflated and again on setTintColor, so buttons that
 * are removed or shown after inflation take their place once setTintColor is called.
 */
public class SegmentedGroup extends RadioGroup {

	private static final float STROKE_WIDTH_DP = 1;
	private static final float CORNER_RADIUS_DP = 5;

	/**
	 * Read from the app's colours in initialize and replaced by setTintColor; used for the
	 * outline, the checked fill and the unchecked text.
	 */
	private int tintColor;
	private int strokeWidth;
	private float cornerRadius;

	public SegmentedGroup(Context context) {
		super(context);
		initialize();
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		tintColor = getResources().getColor(R.color.segmented_group_selected_color);

		float density = getResources().getDisplayMetrics().density;
		// At least one pixel, so the outline stays visible on low densities. Example: density 0.75
		// gives 0.75, rounded to 1; density 1.5 rounds to 2.
		strokeWidth = Math.max(1, Math.round(STROKE_WIDTH_DP * density));
		// Kept as a float, since GradientDrawable takes float radii.
		cornerRadius = CORNER_RADIUS_DP * density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children declared in XML exist only from here on, so styling waits until inflation is
		// finished.
		updateBackground();
	}

	public void setTintColor(int tintColor) {
		this.tintColor = tintColor;
		updateBackground();
	}

	/**
	 * View.setEnabled leaves the children alone, so the segments are enabled or disabled here too,
	 * which stops the selection from changing.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	private void updateBackground() {
		// Both stay -1 when every child is GONE; no index then matches, and no segment is rounded.
		int first = -1;
		int last = -1;

		for (int i = 0; i < getChildCount(); i++) {
			// First and last are chosen among all visible children, whether they are radio buttons
			// or not.
			if (getChildAt(i).getVisibility() != View.GONE) {
				if (first == -1)
					first = i;
				last = i;
			}
		}

		// The first matching state wins, so the checked entry must come before the empty catch-all
		// here and in the background below.
		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
				new int[] { Color.WHITE, tintColor });

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if (!(child instanceof RadioButton))
				continue;

			RadioButton button = (RadioButton) child;
			// Removes the radio circle, so the centred text fills the segment.
			button.setButtonDrawable(null);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(textColors);

			float[] radii = getCornerRadii(i == first, i == last);

			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, createSegment(radii, tintColor));
			// The unchecked segment has a transparent fill but keeps the tinted outline, so the
			// segments still look joined.
			background.addState(new int[] {}, createSegment(radii, Color.TRANSPARENT));
			button.setBackground(background);
		}
	}

	/**
	 * Radii in GradientDrawable's order: top-left, top-right, bottom-right, bottom-left, each as an
	 * x and y pair. In a horizontal group the first segment rounds its left corners and the last
	 * its right ones; in a vertical group, the top and bottom corners.
	 */
	private float[] getCornerRadii(boolean isFirst, boolean isLast) {
		float r = cornerRadius;
		float topLeft, topRight, bottomRight, bottomLeft;

		if (getOrientation() == HORIZONTAL) {
			topLeft = isFirst ? r : 0;
			bottomLeft = isFirst ? r : 0;
			topRight = isLast ? r : 0;
			bottomRight = isLast ? r : 0;
		} else {
			topLeft = isFirst ? r : 0;
			topRight = isFirst ? r : 0;
			bottomLeft = isLast ? r : 0;
			bottomRight = isLast ? r : 0;
		}

		return new float[] { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft };
	}

	private GradientDrawable createSegment(float[] radii, int fillColor) {
		GradientDrawable segment = new GradientDrawable();
		segment.setCornerRadii(radii);
		segment.setColor(fillColor);
		segment.setStroke(strokeWidth, tintColor);
		return segment;
	}

}
