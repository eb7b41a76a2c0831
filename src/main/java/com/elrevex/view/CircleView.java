/*
 * Runs an auto-playing image carousel: each URL in the list becomes a full-width ImageView in an
 * NViewPager, with a row of dot indicators along the bottom. An ImageHandler on the main thread
 * moves to the next page every three seconds. The page-change listener stops that timer while the
 * user drags and starts it again when scrolling settles. It also tells the handler which page is
 * now shown, so autoplay carries on from there. Taps report the image index to the listener passed
 * in.
 */
package com.elrevex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.adapter.ImageAdapter;
import com.elrevex.factory.Axis;
import com.elrevex.imageloadoption.ImageConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CircleView extends RelativeLayout {

	/**
	 * Captures the image index when created, so a duplicated page reports the index of the image
	 * it repeats.
	 */
	public class MyClickListener implements View.OnClickListener {

		private int position;

		public MyClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			listener.onClick(v, position);
		}
	}

	private ArrayList<String> Data;
	private NViewPager viewPager;
	private ImageHandler handler;
	private Context context;
	private ArrayList<View> Dots = new ArrayList<View>();
	private int currentItem = 0;
	@SuppressWarnings("unused")
	private boolean isScroll = true;
	public MyOnclicListener listener;

	public interface MyOnclicListener {
		public void onClick(View view, int position);
	}

	/**
	 * The context must be a Base because the handler holds it weakly and ignores messages once it
	 * is collected. The listener is read at click time, so assigning it after init still reaches
	 * every image.
	 */
	public CircleView(Context context, ArrayList<String> Data,
			MyOnclicListener listener) {
		super(context);
		this.context = context;
		this.Data = Data;
		handler = new ImageHandler(new WeakReference<Base>(
				(Base) context));

		init(context);

		this.listener = listener;
	}

	/**
	 * Keeps its own page counter, separate from the outer currentItem.
	 */
	public class ImageHandler extends Handler {

		protected static final int MSG_UPDATE_IMAGE = 1;
		protected static final int MSG_KEEP_SILENT = 2;
		protected static final int MSG_BREAK_SILENT = 3;
		protected static final int MSG_PAGE_CHANGED = 4;
		protected static final long MSG_DELAY = 3000;
		private int currentItem = 0;
		private WeakReference<Base> weakReference;

		protected ImageHandler(WeakReference<Base> wk) {
			weakReference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Base activity = weakReference.get();
			if (activity == null) {
				return;
			}
			// Every message first cancels a pending autoplay tick, so at most one is queued; this
			// is why MSG_KEEP_SILENT stops autoplay by doing nothing afterwards.
			if (handler.hasMessages(MSG_UPDATE_IMAGE)) {
				handler.removeMessages(MSG_UPDATE_IMAGE);
			}
			switch (msg.what) {
			case MSG_UPDATE_IMAGE:
				// Each tick moves one page past the last one shown and schedules the next tick.
				currentItem++;
				viewPager.setCurrentItem(currentItem);
				handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				break;
			case MSG_KEEP_SILENT:
				break;
			case MSG_BREAK_SILENT:
				handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				break;
			case MSG_PAGE_CHANGED:
				// arg1 carries the selected position, so after a swipe to page 3 the next tick
				// shows page 4.
				currentItem = msg.arg1;
				break;
			}
		}
	}

	private void init(Context context) {

		viewPager = new NViewPager(context);
		// A single image cannot be swiped, its dot is hidden and autoplay is never started.
		if (Data.size() > 1) {
			viewPager.setNoScroll(false);
		} else {
			viewPager.setNoScroll(true);
		}
		this.setLayoutParams(new LayoutParams(this.getWidth(),
				LayoutParams.WRAP_CONTENT));

		ArrayList<ImageView> views = new ArrayList<ImageView>();
		LinearLayout dotsParent = new LinearLayout(context);
		dotsParent.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams dotsParent_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dotsParent_params.addRule(CENTER_HORIZONTAL, -1);
		dotsParent_params.addRule(ALIGN_PARENT_BOTTOM, -1);
		int i;

		for (i = 0; i < Data.size(); i++) {
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.getInstance().displayImage(Data.get(i), img,
					ImageConstants.options);
			img.setOnClickListener(new MyClickListener(i));
			views.add(img);

			View dot = new View(context);
			if (i == 0) {
				dot.setBackgroundResource(R.drawable.dot_focused);
			} else {
				dot.setBackgroundResource(R.drawable.dot_normal);
			}
			if (Data.size() == 1) {
				dot.setVisibility(View.INVISIBLE);
			}
			// Dots are square, and both their size and spacing come from Axis.scaleX, so they keep
			// their shape on any screen.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					Axis.scaleX(15), Axis.scaleX(15));
			layoutParams.setMargins(Axis.scaleX(5), 0, Axis.scaleX(5), Axis.scaleY(10));
			dotsParent.addView(dot, layoutParams);

			Dots.add(dot);
		}
		// With two images the pages are added a second time so the pager can keep cycling
		if(Data.size()==2){
			for (i = 0; i < Data.size(); i++) {
				ImageView img = new ImageView(context);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(Data.get(i), img,
						ImageConstants.options);
				img.setOnClickListener(new MyClickListener(i));
				views.add(img);
			}
		}

		ImageAdapter myAdapter = new ImageAdapter(views);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		ViewPagerScroller scroller = new ViewPagerScroller(context);
		scroller.setScrollDuration(1000);
		scroller.initViewPagerScroll(viewPager);
		RelativeLayout.LayoutParams viewPager_LayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(viewPager, viewPager_LayoutParams);
		this.addView(dotsParent, dotsParent_params);
		if (Data.size() > 1)
			handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
					ImageHandler.MSG_DELAY);
	}

	/**
	 * Dots has one entry per image, but pager positions can run past that, so positions are mapped
	 * back with modulo.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPosition = 0;

		public void onPageScrollStateChanged(int state) {
			// 0, 1 and 2 are ViewPager's idle, dragging and settling states: idle restarts the
			// three-second countdown, and dragging cancels it.
			switch (state) {
			case 0:
				handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
						ImageHandler.MSG_DELAY);
				break;
			case 1:
				handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
				break;
			case 2:
				break;
			default:
				break;
			}
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			Dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			// With two images there are four pages; position 3 gives 3 % 2 = 1, which lights the
			// second dot.
			Dots.get(position % Dots.size()).setBackgroundResource(
					R.drawable.dot_focused);
			oldPosition = position % Dots.size();
			handler.sendMessage(Message.obtain(handler,
					ImageHandler.MSG_PAGE_CHANGED, position, 0));
		}

	}

}
