/*
 * Non-cancelable loading dialog showing a spinning ring image above a white message, built in code
 * without a layout file. show starts the endless rotation after the dialog is shown, and dismiss
 * stops it before the dialog closes.
 */
package com.elrevex.view;

import android.app.Dialog;
import android.content.Context;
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

/**
 * 自定义Loading提示框(封装Dialog)
 */
public class LoadingAlert extends Dialog {

	ImageView iv_loading;// 转圈的外面的圈圈
	
	RotateAnimation animation;
	
	private DisplayMetrics dm;
	
	/**
	 * 默认文字
	 */
	private String message = "正在努力为您加载,请稍等";
	private TextView tv_message;
	
	public LoadingAlert(Context context) {
		super(context, R.style.LoadingDialog);
		
		// 设置默认不可取消
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// init needs the Context to build views and must run before show, because show and dismiss
		// use iv_loading and animation.
		init(context);
	}

	private void init(Context context) {
		dm=context.getResources().getDisplayMetrics();
		
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		ll_main.setGravity(Gravity.CENTER);
		
		iv_loading = new ImageView(context);
		iv_loading.setImageResource(R.drawable.ll_loading_outside);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				Axis.scaleX(114),Axis.scaleX(114));
		ll_main.addView(iv_loading, lp);
		tv_message = new TextView(context);
		tv_message.setTextColor(0xffffffff);
		tv_message.setText(message);
		ll_main.addView(tv_message);
		
		// Pivots at 0.5 relative to self spin the ring around its own centre: one full turn every
		// 1000 ms, at a constant speed from the linear interpolator.
		animation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		// -1 equals Animation.INFINITE, so the ring keeps turning until dismiss clears it.
		animation.setRepeatCount(-1); // 设置重复次数
		animation.setFillAfter(false);
		animation.setDuration(1000);
		
		setContentView(ll_main);
	}
	
	public void show() {
		super.show();
		// Posting defers the start to the view's message queue, so the animation begins after
		// super.show has attached the content.
		iv_loading.post(new Runnable() {
			
			@Override
			public void run() {
				iv_loading.startAnimation(animation);
			}
		});
	}
	
	public void dismiss() {
		// Clearing first stops the endless animation, so it does not keep running on a view that
		// is no longer visible.
		iv_loading.clearAnimation();
		super.dismiss();
	}

	/**
	 * tv_message is created in the constructor, so the text updates immediately even while the
	 * dialog is already showing.
	 */
	public void setMessage(String message) {
		this.message = message;
		// 如果文本框不为空的话，要及时的set一下文字
		if (tv_message != null) {
			tv_message.setText(message);
		}
		
	}
}
