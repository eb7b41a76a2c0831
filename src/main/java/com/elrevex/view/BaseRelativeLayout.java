/*
 * A RelativeLayout that looks up a cached bitmap by name through ImageCache and paints it
 * stretched over its whole area, behind its children.
 */
package com.elrevex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.elrevex.cache.ImageCache;

public class BaseRelativeLayout extends RelativeLayout {

	@SuppressWarnings("unused")
	private boolean skin;
	@SuppressWarnings("unused")
	private String back;
	private String bg = "bg_child.png";
	private Rect dst = new Rect();
	/**
	 * Filtering and antialiasing smooth the bitmap when it is scaled to the view's size.
	 */
	protected PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public BaseRelativeLayout(Context context) {
		super(context);
		// Color 0 is fully transparent, so only the drawn bitmap shows.
		super.setBackgroundColor(0);
	}

	@Override
	public void onDraw(Canvas c) {
		dst.left = 0;
		dst.top = 0;
		dst.right = super.getWidth();
		dst.bottom = super.getHeight();

		c.setDrawFilter(pfd);
		// If the cache returns null, nothing is painted and only the children draw.
		Bitmap img = ImageCache.load(bg);
		if (img != null) {
			c.drawBitmap(img, null, dst, null);
		}
		super.onDraw(c);

	}

	public void setSkin(boolean skin) {
		this.skin = skin;
	}

	public void setBack(String back) {
		this.back = back;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

}
