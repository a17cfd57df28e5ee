/*
 * A Drawable that fills the canvas clip with a Shader through one Paint, whose alpha and color
 * filter are set by the Drawable setters.
 */
package com.serenegiant.drawable;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ShaderDrawable extends Drawable {
	private final DrawFilter drawFilter;
	private final Paint paint = new Paint();

	private Shader shader;

	public ShaderDrawable() {
		this(0);
	}


	/**
	 * clearFlags are Paint flags switched off while drawing, such as Paint.FILTER_BITMAP_FLAG; the
	 * default constructor clears none.
	 */
	public ShaderDrawable(final int clearFlags) {
		drawFilter = new PaintFlagsDrawFilter(clearFlags, 0);
	}

	/**
	 * Returns the shader now held. It does not invalidate, so the caller must request a redraw.
	 */
	public final Shader setShader(final Shader newShader) {
		if (shader != newShader) {
			shader = newShader;
		}
		return shader;
	}

	@Override
	public final void draw(final Canvas canvas) {
		// Nothing is drawn until a shader is set. Afterwards the canvas's previous draw filter and
		// save state are restored, so other drawing is unaffected.
		if (shader != null) {
			final int saved = canvas.save();
			final DrawFilter filter = canvas.getDrawFilter();
			canvas.setDrawFilter(drawFilter);
			paint.setShader(shader);
			canvas.drawPaint(paint);
			canvas.setDrawFilter(filter);
			canvas.restoreToCount(saved);
		}
	}

	@Override
	@SuppressLint("Override")
	public final ColorFilter getColorFilter() {
		return paint.getColorFilter();
	}

	@Override
	public final int getOpacity() {
		// Reported as UNKNOWN because opacity depends on the shader.
		return PixelFormat.UNKNOWN;
	}

	@Override
	public final void setAlpha(final int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(final ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
