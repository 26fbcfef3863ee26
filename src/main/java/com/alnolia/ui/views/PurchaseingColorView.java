/*
 * Draws a filled circle in a settable colour, its diameter taken from a dimension resource and
 * placed at the view's top-left corner, and fades it while touched. dispatchTouchEvent sets
 * isPressed on down and clears it on up or cancel, invalidating each time, then still passes the
 * event on to the normal handling.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnolia.R;

public class PurchaseingColorView extends View {
	public boolean isPressed;
	public int color;
	private Paint paint = new Paint();

	public PurchaseingColorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PurchaseingColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PurchaseingColorView(Context context) {
		super(context);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		int r = getResources().getDimensionPixelSize(
				R.dimen.purchaseing_color_circle_diameter) / 2;

		int circleColor = color;
		// Pressed state keeps 75% of the alpha: an opaque 255 becomes 191, since 191.25 is
		// truncated.
		if (isPressed)
			circleColor = Color.argb(
					(int) (Color.alpha(circleColor) * (1 - .25)),
					Color.red(circleColor), Color.green(circleColor),
					Color.blue(circleColor));

		paint.setColor(circleColor);
		paint.setAntiAlias(true);

		// Centre at (r, r), so the circle fills a square of the resource diameter from the
		// top-left corner whatever the view's own size.
		canvas.drawCircle(r, r, r, paint);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isPressed = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			isPressed = false;
			invalidate();
		}
		return super.dispatchTouchEvent(event);
	}
}
