/*
 * Horizontal progress bar that fills a rounded rectangle from the left edge in proportion to a
 * fraction, redrawing whenever that fraction changes.
 */
package com.elrevex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 进度条
 */
public class ProgressView extends View {
	/**
	 * Fraction of the width to fill: 0 draws nothing and 1 fills the whole width.
	 */
	private float progress = 0.0f;
	Paint paint = new Paint();

	public ProgressView(Context context) {
		super(context);

		paint.setColor(0xFF0099CC);
		paint.setAntiAlias(true);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The right edge is the rounded width times progress: a 400-wide view at 0.25 fills 0 to
		// 100.
		RectF oval3 = new RectF(0, 0,
				Math.round(super.getMeasuredWidth() * this.progress),
				super.getMeasuredHeight());
		// Corner radii are a fixed 8 pixels, not scaled through Axis.
		canvas.drawRoundRect(oval3, 8, 8, paint);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		this.invalidate();
	}
}
