/*
 * Draws a picture clipped to a circle, framed by a one-pixel ring and, when a shadow margin is
 * set, a drop shadow. All sizes come from the layout width: the shadow margin is taken off each
 * side, and the stroke width insets the picture further. setProfilePicture stores the bitmap and
 * sends a message to a handler whose dispatch only invalidates, so the redraw happens later on
 * that handler's looper thread. onDraw paints a divider-coloured circle, a slightly smaller
 * background circle, then a circular copy of the picture built by getCircularBitmap, greyed out
 * when blackAndWhite is set.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.R;

/**
 * Displays a profile picture clipped inside a circle, with a border and an
 * optional shadow. Nothing is drawn while no picture is set.
 * 
 */
public class PictureView extends View {
	/**
	 * Flag to show the picture in black and white colors
	 */
	public boolean blackAndWhite = false;

	/**
	 * Pixels left around the circle on every side; a value above 0 also switches the shadow on in
	 * onDraw.
	 */
	private int MARGIN_SHADOW = 0;
	/**
	 * Pixels between the circle's edge and the picture.
	 */
	private int STROKE_WIDTH = 1;

	/**
	 * The picture displayed. It will be resized to fit within the Profile View
	 */
	private Bitmap profilePicture;

	public PictureView(Context context) {
		super(context);
	}

	public PictureView(Context context, int size) {
		super(context);
		// Field initializers have run before this body, so the margin is still 0 here and the view
		// is exactly size by size; a later setMetrics does not change these layout params.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				MARGIN_SHADOW * 2 + size, MARGIN_SHADOW * 2 + size);
		this.setLayoutParams(layoutParams);
	}

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes effect at the next draw; the view is not invalidated here.
	 */
	public void setMetrics(int shadowMargin, int strokeWidth) {
		MARGIN_SHADOW = shadowMargin;
		STROKE_WIDTH = strokeWidth;
	}

	/**
	 * Draws the shape
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (profilePicture != null) {
			// Uses the layout width, not the measured width. Example: width 100 and margin 4 give
			// r = 46, centred at (50, 50).
			int r = (getLayoutParams().width - MARGIN_SHADOW * 2) / 2;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.divider));

			if (MARGIN_SHADOW > 0) {
				paint.setShadowLayer(3, 2, 1, Color.GRAY);
			}
			canvas.drawCircle(MARGIN_SHADOW + r, MARGIN_SHADOW + r, r, paint);

			paint.setColor(getResources().getColor(R.color.list_item_bg));
			// One pixel smaller than the first circle, which leaves a one-pixel ring in the
			// divider colour.
			canvas.drawCircle(MARGIN_SHADOW + r, MARGIN_SHADOW + r, r - 1,
					paint);
			if (blackAndWhite) {
				ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(0);
				ColorMatrixColorFilter cmFilter = new ColorMatrixColorFilter(
						colorMatrix);
				// Saturation 0 turns every pixel grey; the filter sits on the same paint that
				// draws the bitmap.
				paint.setColorFilter(cmFilter);
			}
			// With width 100, margin 4 and stroke 1 the picture is 90 pixels wide at (5, 5), so it
			// ends at 95 and shares the circle's centre.
			canvas.drawBitmap(getCircularBitmap(profilePicture), STROKE_WIDTH
					+ MARGIN_SHADOW, STROKE_WIDTH + MARGIN_SHADOW, paint);
		}
	}

	public void setBlackAndWhite(boolean blackAndWhite) {
		this.blackAndWhite = blackAndWhite;
	}

	public void setProfilePicture(Bitmap profilePicture) {
		this.profilePicture = profilePicture;
		handler.sendEmptyMessage(0);
	}

	private Bitmap getCircularBitmap(Bitmap bitmap) {
		// Matches the inset used in onDraw; a new bitmap is built on every draw.
		int s = getLayoutParams().width - STROKE_WIDTH * 2 - MARGIN_SHADOW * 2;

		// Circle relative
		Bitmap output = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, s, s);

		// Integer division happens before the float conversion, so s = 91 gives r = 45.0.
		final float r = s / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(r, r, r, paint);

		// SRC_IN keeps the picture only where the circle was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Scaled to s by s whatever its aspect ratio, so a non-square picture is stretched.
		canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, s, s, true), null,
				rect, paint);

		return output;
	}

	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * view.
	 */
	private final Handler handler = new Handler() {
		/*
		 * Invalidates the view
		 */
		public void dispatchMessage(Message msg) {
			invalidate();
		}
	};
}
