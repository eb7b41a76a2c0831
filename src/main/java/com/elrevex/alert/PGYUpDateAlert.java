/*
 * Builds a fixed-size update prompt with a title, the release notes in a scroll view, and a bottom
 * bar where a progress view sits under an action button and, unless the update is forced, a cancel
 * button. Clicking the action button collapses the bar to one full-width button and passes the
 * click to the caller's listener. After that, setProgress and changeType post messages to a
 * Handler, so the views are changed on the thread that built the dialog, and each message code
 * maps to a button text and enabled state.
 */
package com.elrevex.alert;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrevex.R;
import com.elrevex.factory.Axis;
import com.elrevex.view.ProgressView;

import java.text.DecimalFormat;

public class PGYUpDateAlert extends Dialog
{
	ProgressView progress;
	TextView tv_button;
    TextView tv_cancle;
	/**
	 * Whole-number percentage; with DecimalFormat's default half-even rounding a progress of 0.456
	 * becomes 45.6 and is shown as "46".
	 */
	DecimalFormat fnum = new DecimalFormat("##0");
    /**
     * After init this holds the vertical divider between the two buttons, not the horizontal line
     * above the bar.
     */
    View v_line;
	/**
	 * 强制更新
	 */
	private boolean isAll = false;

	/**
	 * Created with no explicit Looper, so it binds to the constructing thread's Looper; the dialog
	 * must be built on a thread that has one, usually the UI thread.
	 */
	Handler handler;

	public PGYUpDateAlert(Context context, String message, boolean isAll, final View.OnClickListener onClickListener)
	{
		super(context, R.style.dialogs);
		// Neither the back key nor outside taps close the dialog; only the cancel button dismisses
		// it.
		setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.isAll = isAll;
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					// msg.obj carries a Float fraction, drawn by the progress view and shown as a
					// percentage on the button, which stays disabled while it downloads.
					case 0:
						progress.setProgress((Float) msg.obj);
						tv_button.setText(fnum.format(((Float) msg.obj) * 100) + "%");
						if (tv_button.isEnabled())
						{
							tv_button.setEnabled(false);
						}
						break;
					// Codes 1 to 5 only set the button text and whether it can be clicked; a code
					// with no case here is ignored.
					case 1:
						tv_button.setText("立即更新");
						tv_button.setEnabled(true);
						break;
					case 2:
						tv_button.setText("下载文件");
						tv_button.setEnabled(false);
						break;
					case 3:
						tv_button.setText("更新失败，点击重试！");
						tv_button.setEnabled(true);
						break;
					case 4:
						tv_button.setText("文件下载成功，点击安装！");
						tv_button.setEnabled(true);
						break;
					case 5:
						tv_button.setText("下载文件缺失，点击重试！");
						tv_button.setEnabled(true);
						break;
				}
			}
		};
		init(context, message, onClickListener);
	}

	private void init(Context context, String message, final View.OnClickListener onClickListener)
	{
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		ll_main.setGravity(Gravity.CENTER);
		ll_main.setBackgroundResource(R.drawable.loginunadsstyle);

		TextView tv_title = new TextView(context);
		tv_title.setTextColor(0xFF333333);
		tv_title.setTextSize(Axis.scaleTextSize(46));
		tv_title.setText("发现新版本");
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = Axis.scaleX(30);
		ll_main.addView(tv_title, llp);

		// Weight 1 gives the scroll view whatever height the title, line and 120-unit bar leave
		// inside the 800-unit window, so long notes scroll instead of pushing the buttons out.
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		llp1.leftMargin = Axis.scaleX(20);
		llp1.rightMargin = Axis.scaleX(20);
		llp1.topMargin = Axis.scaleX(20);
		ScrollView sc_main = new ScrollView(context);
		ll_main.addView(sc_main, llp1);

		TextView tv_title1 = new TextView(context);
		tv_title1.setTextColor(0xFF878787);
		tv_title1.setTextSize(Axis.scaleTextSize(46));
		tv_title1.setText(message);
		ViewGroup.LayoutParams llp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sc_main.addView(tv_title1, llp2);

		v_line = new View(context);
		v_line.setBackgroundColor(0xffeff0f2);
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(3));
		ll_main.addView(v_line, llp3);

		RelativeLayout rl_bottom = new RelativeLayout(context);
		LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(120));
		ll_main.addView(rl_bottom, llp4);

		progress = new ProgressView(context);
		rl_bottom.addView(progress, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		tv_button = new TextView(context);
		tv_button.setTextColor(0xffb80808);
		tv_button.setTextSize(Axis.scaleTextSize(46));
		tv_button.setText("立即更新");
		tv_button.setGravity(Gravity.CENTER);
		// 399 units wide and offset 399 from the left, this button takes the right half while the
		// cancel button sits at the left edge.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Axis.scaleX(399), RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		rlp.leftMargin = Axis.scaleX(399);
        rl_bottom.addView(tv_button, rlp);
		tv_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // tv_cancle and v_line are read when the click happens, after init has assigned
                // both; once hidden, the dialog offers no way to cancel.
                tv_cancle.setVisibility(View.GONE);
                v_line.setVisibility(View.GONE);
                // New params without the left margin stretch the button across the whole bar.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                tv_button.setLayoutParams(rlp);
				// The caller's listener receives the button itself as the clicked view.
				onClickListener.onClick(tv_button);
			}
		});

        tv_cancle = new TextView(context);
        tv_cancle.setTextColor(0xffb80808);
        tv_cancle.setTextSize(Axis.scaleTextSize(46));
        tv_cancle.setText("取消");
        tv_cancle.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(Axis.scaleX(399), RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        rl_bottom.addView(tv_cancle, rlp1);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Reassigns v_line, so from here on the field refers to this vertical divider.
        v_line = new View(context);
        v_line.setBackgroundColor(0xffeff0f2);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(Axis.scaleX(3), RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        rlp2.leftMargin = Axis.scaleX(399);
        rl_bottom.addView(v_line, rlp2);

		// A forced update starts in the same single-button layout that the click handler produces.
		if (isAll)
		{
            tv_cancle.setVisibility(View.GONE);
            v_line.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rlp3.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			tv_button.setLayoutParams(rlp3);
		} else
		{
            tv_cancle.setVisibility(View.VISIBLE);
            v_line.setVisibility(View.VISIBLE);
		}

		// The content is fixed at 800 by 800 scaled units.
		setContentView(ll_main, new ViewGroup.LayoutParams(Axis.scaleX(800), Axis.scaleX(800)));
	}

	public void setProgress(float progresssize)
	{
		// Can be called from any thread; the fraction is boxed to a Float, which case 0 casts
		// back.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = progresssize;
		handler.sendMessage(msg);
	}

	public void changeType(int type)
	{
		// The type becomes the message code with no object attached; the handler's cases 1 to 5
		// show what each code does.
		Message msg = new Message();
		msg.what = type;
		handler.sendMessage(msg);
	}

}
