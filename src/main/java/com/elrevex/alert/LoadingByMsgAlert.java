/*
 * Shows a modal loading dialog: a translucent dark square with a spinning image above a line of
 * white text. The views and a repeating one-second linear rotation are built once in the
 * constructor. show starts the rotation after the dialog is up, dismiss stops it before closing,
 * and setMessage can change the text at any time, including while the dialog is showing.
 */
package com.elrevex.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.R;
import com.elrevex.factory.Axis;

public class LoadingByMsgAlert extends Dialog
{
    ImageView iv_loading;
    RotateAnimation animation;
    private DisplayMetrics dm;
    private TextView tv_message;
    /**
     * Initial text, shown until setMessage replaces it.
     */
    private String message = "正在努力为您加载,请稍等";


    public LoadingByMsgAlert(Context context)
    {
        super(context, R.style.LoadingDialog);
        // Only outside taps are blocked; setCancelable is left unchanged, so the back key can
        // still cancel the dialog.
        setCanceledOnTouchOutside(false);
        init(context);
    }

    private void init(Context context)
    {
        dm = context.getResources().getDisplayMetrics();
        LinearLayout ll_main = new LinearLayout(context);
        // A 300 by 300 scaled-unit minimum keeps the box square for short messages, while longer
        // text can widen it.
        ll_main.setMinimumHeight(Axis.scaleX(300));
        ll_main.setMinimumWidth(Axis.scaleX(300));
        // The alpha byte A6 makes the black background partly see-through.
        ColorDrawable dw = new ColorDrawable(0xA6000000);
        ll_main.setBackground(dw);
        ll_main.setOrientation(LinearLayout.VERTICAL);
        ll_main.setGravity(Gravity.CENTER);

        iv_loading = new ImageView(context);
        iv_loading.setImageResource(R.drawable.ll_loading_outside);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Axis.scaleX(114), Axis.scaleX(114));
        ll_main.addView(iv_loading, lp);
        // 以自身中心为轴旋转一周
        animation = new RotateAnimation(0f, 360f, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        //这一句是起到匀速的效果。
        animation.setInterpolator(new LinearInterpolator());
        //无限循环
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(false);
        //设置旋转的速度。
        animation.setDuration(1000);

        tv_message = new TextView(context);
        tv_message.setTextColor(Color.WHITE);
        tv_message.setText(message);
        // setTextSize(float) takes sp, so the pixel value from Axis.scale is divided by
        // scaledDensity; the text renders at Axis.scale(34) pixels whatever the user's font scale
        // is.
        tv_message.setTextSize(Axis.scale(34) / dm.scaledDensity);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = Axis.scaleY(30, 0);
        ll_main.addView(tv_message, lp1);


        setContentView(ll_main);
    }

    @Override
    public void show()
    {
        super.show();
        // Posting to the image view's queue delays the start until the dialog window exists and
        // the view is attached, instead of animating a view that is not yet on screen.
        iv_loading.post(new Runnable()
        {
            @Override
            public void run()
            {
                iv_loading.startAnimation(animation);
            }
        });

    }

    @Override
    public void dismiss()
    {
        // The infinite rotation has no end of its own, so it is cleared here before the window
        // goes away.
        iv_loading.clearAnimation();
        super.dismiss();
    }

    public void setMessage(String message)
    {
        // The field and the view are both updated, so a call made while showing changes the
        // visible text at once, as ShapImageSave does for its counter.
        this.message = message;
        if (tv_message != null)
        {
            tv_message.setText(message);
        }
    }
}
