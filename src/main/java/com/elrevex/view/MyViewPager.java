package com.elrevex.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be turned off with setSwiped(false); it then neither takes touches
 * away from its children nor turns them into page swipes.
 */
public class MyViewPager extends ViewPager {
	private boolean mSwiped = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewPager(Context context) {
		this(context, null);
	}

	public void setSwiped(boolean isSwiped) {
		mSwiped = isSwiped;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// When disabled it never intercepts, so child views still get their touches.
		return mSwiped ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (mSwiped) {
			return super.onTouchEvent(ev);
		}
		// Returning true consumes the event without scrolling, so a disabled pager does not pass
		// touches up to its parent.
		return true;
	}


}
