/*
 * Builds a full-screen pager in code with one ImageView per URL and loads each image through the
 * shared image loader. The pager opens at the requested index, and pages are created and removed
 * as it scrolls. The screen subscribes to no events.
 */
package com.elrevex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.elrevex.Base;
import com.elrevex.imageloadoption.ImageConstants;
import com.elrevex.view.MyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** Shows the images "image_urls" one a page, from "image_index"; a tap closes it. */
public class ImagePagerActivity extends Base {

	private MyViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
		pager = new MyViewPager(context);
		pager.setBackgroundColor(0xff000000);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A missing image_urls extra gives zero pages.
				return urls == null ? 0 : urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page object returned by instantiateItem is the view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(context);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				ImageLoader.getInstance().displayImage(urls.get(position), image, ImageConstants.noLoadOptions);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view that instantiateItem added, so off-screen pages do not pile up
				// in the container.
				container.removeView((View) object);
			}
		});
		// ViewPager clamps the index into the page range, so a too-large image_index opens the
		// last image.
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
		setContentView(pager);
	}

	@Override
	protected void onChange(String eventType, Object data) {
	}

	@Override
	protected String[] getObserverEventType() {
		return null;
	}
}
