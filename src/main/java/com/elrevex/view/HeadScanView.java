/*
 * Builds a dark title bar in code, laid out left to right: a back arrow that finishes the current
 * activity, a centered single-line title, and a right-hand "手电筒" label whose clicks go to the
 * listener passed in. The left container, the title text and the right container carry the tags
 * headLeft, headTitle and headRight, so other code can find them with findViewWithTag. The right
 * container also dims its children while pressed.
 */
package com.elrevex.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.factory.Axis;

public class HeadScanView extends LinearLayout {
	private ImageView iv_left;
	private TextView tv_title, tv_right;

	public HeadScanView(Context context, String title, OnClickListener lis) {
		super(context);
		initView(title, lis);
	}

	private void initView(String title, OnClickListener lis) {
		setBackgroundColor(Color.parseColor("#444444"));
		setOrientation(HORIZONTAL);

		LinearLayout rlLeft = new LinearLayout(getContext());
		rlLeft.setOrientation(HORIZONTAL);
		rlLeft.setTag("headLeft");
		rlLeft.setGravity(Gravity.CENTER);
		// The left and right containers get the same minimum width and outer margin, so content of
		// equal width on both sides leaves the title centered.
		rlLeft.setMinimumWidth(Axis.scaleX(60));
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		llParams.leftMargin = Axis.scaleX(30);
		addView(rlLeft, llParams);
		iv_left = new ImageView(getContext());
		iv_left.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_left.setImageResource(R.drawable.back);
		// The back action is bound to the arrow image itself; touches elsewhere in the headLeft
		// container do nothing here.
		iv_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Base.getInstance().finish();
            }
        });
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                Axis.scaleX(50), Axis.scaleX(50));
        rlLeft.addView(iv_left, llp);

        LinearLayout rlLeft1 = new LinearLayout(getContext());
        rlLeft1.setOrientation(HORIZONTAL);
        rlLeft1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
        addView(rlLeft1, llParams1);
        tv_title = new TextView(getContext());
        tv_title.setTag("headTitle");
        tv_title.setTextColor(Color.WHITE);
        tv_title.setText(title);
        tv_title.setSingleLine(true);
        // Long titles are cut to one line ending in an ellipsis instead of pushing the side
        // containers off screen.
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setTextSize(Axis.scaleTextSize(53));
        LinearLayout.LayoutParams llParams2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlLeft1.addView(tv_title, llParams2);

        LinearLayout rlLeft2 = new LinearLayout(getContext());
        rlLeft2.setOrientation(HORIZONTAL);
        rlLeft2.setTag("headRight");
        rlLeft2.setOnTouchListener(touchListener);
        rlLeft2.setGravity(Gravity.CENTER);
        rlLeft2.setMinimumWidth(Axis.scaleX(60));
        LinearLayout.LayoutParams llParams3 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        llParams3.rightMargin = Axis.scaleX(30);
        addView(rlLeft2, llParams3);

        tv_right = new TextView(getContext());
        tv_right.setTextColor(Color.WHITE);
        tv_right.setSingleLine(true);
        tv_right.setEllipsize(TextUtils.TruncateAt.END);
        tv_right.setTextSize(Axis.scaleTextSize(40));
        // The label text is fixed here; only its click action comes from the caller.
        tv_right.setText("手电筒");
        tv_right.setOnClickListener(lis);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlLeft2.addView(tv_right, llp1);
    }

    // Dims the children while the container is pressed
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View vitem = vg.getChildAt(i);
                // ImageViews are dimmed with setImageAlpha on a 0 to 255 scale and other views
                // with setAlpha on a 0 to 1 scale; 120 gives about 0.47 opacity either way.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (vitem instanceof ImageView) {
                        ((ImageView) vitem).setImageAlpha(120);
                    } else {
                        vitem.setAlpha(120 / 255f);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (vitem instanceof ImageView) {
                        ((ImageView) vitem).setImageAlpha(255);
                    } else {
                        vitem.setAlpha(255 / 255f);
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the container's normal touch and
            // click handling still runs.
            return false;
        }
    };
}
