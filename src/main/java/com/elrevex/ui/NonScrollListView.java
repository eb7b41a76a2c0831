/*
 * ListView that takes the full height of all its rows instead of scrolling on its own, which lets
 * it sit inside scrolling content such as the dictionary detail page.
 */
package com.elreVex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public final class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a
        // MeasureSpec, so with AT_MOST the list measures every row.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Copying the measured height into the layout params keeps later layout passes at that
        // full height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
