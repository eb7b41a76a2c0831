/*
 * Builds a horizontal title bar in code with three touchable sections: a left group (icon, then
 * text), a stretching center group (title, then an optional icon) and a right group (icon, then
 * text). Construction lays everything out with Axis-scaled sizes, shows the placeholder title
 * "load.." and hides every side text and icon. LoadHead then applies a HeadViewInfoModel, parsing
 * colour strings and showing each optional text or icon only when its string is non-empty, with
 * icons fetched through the Universal Image Loader. One shared touch listener dims a pressed
 * section's children and restores them on release.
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

import com.elrevex.factory.Axis;
import com.elrevex.imageloadoption.ImageConstants;
import com.elrevex.model.HeadViewInfoModel;
import com.elrevex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 头部 布局
 *
 */
public class HeadView extends LinearLayout {
    /**
     * Only LoadHead changes these children after construction, so they must all exist before it is
     * called, which the constructor guarantees.
     */
    private TextView tv_left, tv_title, tv_right;
    private ImageView iv_titleright, iv_right, iv_left;

    public HeadView(Context context) {
        super(context);
        initView();
    }

    /**
     * Runs from the constructor after field initializers, so touchListener is already assigned
     * when the sections register it.
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        // 默认背景色
        setBackgroundColor(Color.parseColor("#444444"));
        setOrientation(LinearLayout.HORIZONTAL);

        // //////////////////// 左边 ////////////////////////////////////
        LinearLayout rlLeft = new LinearLayout(getContext());
        rlLeft.setOrientation(LinearLayout.HORIZONTAL);
        // The tags "headLeft", "headTitle" and "headRight" are the only markers that tell the
        // three sections apart from outside.
        rlLeft.setTag("headLeft");
        rlLeft.setOnTouchListener(touchListener);
        rlLeft.setGravity(Gravity.CENTER);
        // The minimum width keeps the left section a scaled 60 wide even when its icon and text
        // are both hidden.
        rlLeft.setMinimumWidth(Axis.scaleX(60));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llParams.leftMargin = Axis.scaleX(30);
        addView(rlLeft, llParams);

        iv_left = new ImageView(getContext());
        // Side icons and texts start hidden, so an unused slot takes no space until LoadHead
        // supplies content for it.
        iv_left.setVisibility(View.GONE);
        iv_left.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int leftwid=Axis.scaleX(50);
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(leftwid,leftwid);
        rlLeft.addView(iv_left,llp);
        tv_left = new TextView(getContext());
        tv_left.setTextColor(Color.WHITE);
        tv_left.setSingleLine(true);
        tv_left.setEllipsize(TextUtils.TruncateAt.END);
        tv_left.setTextSize(Axis.scaleTextSize(40));
        tv_left.setVisibility(View.GONE);
		LinearLayout.LayoutParams llp1=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rlLeft.addView(tv_left,llp1);
        
        // ////////////////////中间 ////////////////////////////////////
		LinearLayout rlLeft1 = new LinearLayout(getContext());
        rlLeft1.setTag("headTitle");
        rlLeft1.setOrientation(LinearLayout.HORIZONTAL);
        rlLeft1.setOnTouchListener(touchListener);
        rlLeft1.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT,1);
		addView(rlLeft1, llParams1);
			
        tv_title = new TextView(getContext());
        tv_title.setTextColor(Color.WHITE);
        // This placeholder stays until LoadHead sets the real title.
        tv_title.setText("load..");
        tv_title.setSingleLine(true);
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setTextSize(Axis.scaleTextSize(53));
		LinearLayout.LayoutParams llParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rlLeft1.addView(tv_title,llParams2);
        //中间右边得图片 默认不显示
        iv_titleright = new ImageView(getContext());
        iv_titleright.setVisibility(View.GONE);
        iv_titleright.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The size and params variables are reused, but each view gets a new LayoutParams object,
        // so no two views share one.
        leftwid=Axis.scaleX(50);
        llp=new LinearLayout.LayoutParams(leftwid,leftwid);
        llp.setMargins(Axis.scaleX(10), 0, 0, 0);
        rlLeft1.addView(iv_titleright,llp);

		// ////////////////////////////////////右边//////////////////////////////////
		LinearLayout rlLeft2 = new LinearLayout(getContext());
		rlLeft2.setOrientation(LinearLayout.HORIZONTAL);
		rlLeft2.setTag("headRight");
		rlLeft2.setOnTouchListener(touchListener);
		rlLeft2.setGravity(Gravity.CENTER);
		// Matches the left minimum width, so the title stays centred when one side is empty and
		// the other is only as wide as its minimum.
		rlLeft2.setMinimumWidth(Axis.scaleX(60));
		LinearLayout.LayoutParams llParams3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llParams3.rightMargin = Axis.scaleX(30);
		addView(rlLeft2,llParams3);

        iv_right = new ImageView(getContext());
        iv_right.setVisibility(View.GONE);
        iv_right.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leftwid=Axis.scaleX(50);
        llp=new LinearLayout.LayoutParams(leftwid,leftwid);
        rlLeft2.addView(iv_right,llp);
		tv_right = new TextView(getContext());
		tv_right.setTextColor(Color.WHITE);
		tv_right.setSingleLine(true);
		tv_right.setEllipsize(TextUtils.TruncateAt.END);
		tv_right.setTextSize(Axis.scaleTextSize(40));
		tv_right.setVisibility(View.GONE);
		LinearLayout.LayoutParams llp4=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rlLeft2.addView(tv_right,llp4);

    }

	// 按下时降低子控件透明度，抬起时恢复
	OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The cast holds because the listener is attached only to the three LinearLayout
            // sections.
            ViewGroup vg=(ViewGroup)v;
            for(int i=0;i<vg.getChildCount();i++){
                View vitem=vg.getChildAt(i);
                // ImageViews take setImageAlpha on a 0 to 255 scale, which fades only the
                // drawable; other children take View alpha as a float, so 120 becomes 120 / 255,
                // about 0.47.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(vitem instanceof ImageView) {
                        ((ImageView)vitem).setImageAlpha(120);
                    }else{
                        vitem.setAlpha(120 / 255f);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(vitem instanceof ImageView) {
                        ((ImageView)vitem).setImageAlpha(255);
                    }else{
                        vitem.setAlpha(255 / 255f);
                    }
                }
            }
            // Returning false does not consume the event, so the section's own touch handling
            // still runs after the dimming.
            return false;
        }
    };

    /**
     * info must not be null, and any colour string present must be something Color.parseColor
     * accepts, or it throws IllegalArgumentException.
     */
    public void LoadHead(final HeadViewInfoModel info) {

        // An empty background colour keeps the current colour, whether the default #444444 or one
        // set by an earlier LoadHead call.
        if (!StringUtils.isEmpty(info.getBackgroundColor())) {
            int backColor = Color.parseColor(info.getBackgroundColor());
            setBackgroundColor(backColor);
        }

        // 中间文本
        tv_title.setText(info.getTitle());
        // An empty title colour keeps the previous colour instead of resetting to white.
        if (!StringUtils.isEmpty(info.getTitleColor())) {
            tv_title.setTextColor(Color.parseColor(info.getTitleColor()));
        }

        // Each optional item is explicitly hidden in its else branch, so calling LoadHead again
        // clears items that the new model leaves empty.
        if (!StringUtils.isEmpty(info.getTitleRightIcon())) {
            iv_titleright.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(info.getTitleRightIcon(), iv_titleright, ImageConstants.noLoadOptions);
        }else{
            iv_titleright.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(info.getLeftText())) {
            tv_left.setVisibility(View.VISIBLE);
            tv_left.setText(info.getLeftText());
        } else {
            tv_left.setVisibility(View.GONE);
        }
        if(!StringUtils.isEmpty(info.getLeftIcon())){
            iv_left.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(info.getLeftIcon(), iv_left, ImageConstants.noLoadOptions);
        }else{
            iv_left.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(info.getRightText())) {
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText(info.getRightText());
        } else {
            tv_right.setVisibility(View.GONE);
        }
        if(!StringUtils.isEmpty(info.getRightIcon())){
            iv_right.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(info.getRightIcon(), iv_right, ImageConstants.noLoadOptions);
        }else{
            iv_right.setVisibility(View.GONE);
        }
    }


}
