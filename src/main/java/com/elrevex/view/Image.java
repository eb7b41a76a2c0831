/*
 * Custom view that stretches a bitmap to fill its whole bounds, taken either from ImageCache by
 * key or from a bitmap passed in directly. Neither setter calls invalidate, so a new source
 * appears only on the next redraw.
 */
package com.elrevex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.View;

import com.elrevex.cache.ImageCache;

/**
 * 图片
 */
public class Image extends View {

	private String img;
	protected Rect dst = new Rect();
	/**
	 * The filter turns on bitmap filtering and anti-aliasing when drawing, which smooths the
	 * scaled bitmap.
	 */
	protected PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Bitmap image;

	public Image(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(pfd);

		dst.left = 0;
		dst.top = 0;
		dst.right = super.getWidth();
		dst.bottom = super.getHeight();

		// img takes precedence: once it is set, a cache miss draws nothing, even if a bitmap was
		// also passed to setImage.
		if (img != null) {
			Bitmap bitmap = ImageCache.load(img);

			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, dst, null);
			}
		} else if (image != null) {
			canvas.drawBitmap(image, null, dst, null);
		}
	}

	public void setImg(String imgurl) {

		this.img = imgurl;
	}
	public void setImage(Bitmap bitmap) {
		this.image = bitmap;
	}
}
