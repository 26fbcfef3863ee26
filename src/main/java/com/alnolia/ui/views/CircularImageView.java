/*
 * Draws the view's drawable as a centre-cropped circle with an optional ring, or, when not
 * circular, as a normal ImageView inside a square frame. onDraw works inside the padding. In
 * circular mode it paints through a BitmapShader that getShaderBitmap builds from the drawable and
 * keeps until the image changes. Each setter stores its value and calls invalidate, so the next
 * draw uses it.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its image clipped to a circle inside a border ring, or, when not circular,
 * as a plain ImageView inside a square border. A border width of 0 draws no border.
 */
public class CircularImageView extends ImageView {

	/**
	 * The constructors read no XML attributes, so these defaults change only through the setters.
	 */
	private boolean isCircular = true;
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;

	/**
	 * The paints and the matrix are reused on every draw, so onDraw allocates nothing while the
	 * image stays the same.
	 */
	private final Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrixShader = new Matrix();

	/**
	 * The drawable the shader was made from; a different drawable makes a new shader.
	 */
	private Drawable drawableShader;
	/**
	 * The bitmap the shader samples: either the drawable's own bitmap or one rendered from the
	 * drawable. shader is rebuilt whenever this bitmap changes.
	 */
	private Bitmap bitmapShader;
	private BitmapShader shader;

	public CircularImageView(Context context) {
		super(context);
		initialize();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// The border is always stroked, never filled, in both modes.
		paintBorder.setStyle(Paint.Style.STROKE);
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		invalidate();
	}

	/**
	 * The width is in pixels.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	public void setCircular(boolean isCircular) {
		this.isCircular = isCircular;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// Width and height are those of the content area inside the padding. The circle and the
		// square border both fit within it.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		if (!isCircular) {
			// The image is drawn as ImageView would, following its scale type, and the border is
			// stroked just inside the content area.
			super.onDraw(canvas);

			if (borderWidth > 0) {
				float half = borderWidth / 2f;
				paintBorder.setColor(borderColor);
				paintBorder.setStrokeWidth(borderWidth);
				// Inset by half a border width, so the whole stroke lies inside the content area.
				// With a width of 100 and a border of 4, the rectangle runs from 2 to 98.
				canvas.drawRect(left + half, top + half, left + width - half, top + height - half, paintBorder);
			}
			return;
		}

		// Returning here also keeps getShaderBitmap from making a bitmap of zero size for a
		// drawable that has no intrinsic size.
		if (width <= 0 || height <= 0)
			return;

		// The circle is centred in the content area with the shorter side as its diameter. For
		// example 120 x 100 with a border of 5 gives a ring of radius 50 and an image of radius 45.
		float radius = Math.min(width, height) / 2f;
		// When the border is at least as wide as the radius, radiusImage is 0 or less. The image
		// is then skipped and only the ring is drawn.
		float radiusImage = radius - borderWidth;
		float cx = left + width / 2f;
		float cy = top + height / 2f;

		Bitmap bitmap = getShaderBitmap(width, height);

		if (bitmap != null && radiusImage > 0) {
			// Centre crop: the bitmap is scaled so that its shorter side fills the circle's
			// diameter, then centred on the circle.
			float scale = Math.max(2 * radiusImage / bitmap.getWidth(), 2 * radiusImage / bitmap.getHeight());
			// For a diameter of 90 and a 200 x 100 bitmap, scale is max(0.45, 0.9) = 0.9, giving
			// 180 x 90. The translation then moves the bitmap's centre onto (cx, cy).
			matrixShader.setScale(scale, scale);
			matrixShader.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
			// The shader is kept between draws, so its matrix is set again on every draw to follow
			// size changes.
			shader.setLocalMatrix(matrixShader);

			paintImage.setShader(shader);
			// The clamped edges never show, because the scaled bitmap covers the whole square
			// around the circle.
			canvas.drawCircle(cx, cy, radiusImage, paintImage);
		}

		if (borderWidth > 0) {
			paintBorder.setColor(borderColor);
			paintBorder.setStrokeWidth(borderWidth);
			// A stroke is centred on its path, so the ring's path lies half a border inside the
			// outer edge.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paintBorder);
		}
	}

	/**
	 * The bitmap of the current drawable, made again only when the image changes. A drawable that
	 * is not a bitmap is drawn into one of its own size, or of the content size when it has none.
	 */
	private Bitmap getShaderBitmap(int width, int height) {
		Drawable drawable = getDrawable();

		if (drawable == null) {
			drawableShader = null;
			bitmapShader = null;
			shader = null;
			// With no drawable the cache is emptied, so the next drawable always counts as
			// changed.
			return null;
		}

		// ImageView may keep one BitmapDrawable and only swap its bitmap, so a bitmap drawable is
		// compared by its bitmap.
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}

		// Switching to another BitmapDrawable that holds the same bitmap keeps the shader. A
		// drawable of another kind is rendered again only when it is a different object or nothing
		// is cached.
		boolean changed = bitmap != null ? bitmap != bitmapShader : (drawable != drawableShader || bitmapShader == null);

		if (changed) {
			if (bitmap == null) {
				// A drawable without an intrinsic size, such as a ColorDrawable, is rendered at
				// the content size, for example 120 x 100.
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;

				// ARGB_8888 keeps transparency, so the parts the drawable leaves clear stay
				// see-through inside the circle.
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// The drawable's bounds belong to ImageView, so they are put back after drawing.
				Rect bounds = drawable.copyBounds();
				drawable.setBounds(0, 0, w, h);
				drawable.draw(canvas);
				drawable.setBounds(bounds);
			}

			drawableShader = drawable;
			bitmapShader = bitmap;
			// The new shader samples the new bitmap. Its matrix is set in onDraw.
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}

		return bitmapShader;
	}

}
