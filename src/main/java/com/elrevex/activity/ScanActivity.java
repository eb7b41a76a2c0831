/*
 * Shows a full-screen camera scanner below a HeadScanView whose button switches the flashlight. It
 * is started for a result: on the first decode it returns the text in the "scanStr" extra with
 * result code 1 and closes. Callers match that result against scanCallBackCode. The camera starts
 * in onStart and stops in onStop, so it runs only while the activity is visible.
 */
package com.elrevex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.factory.Axis;
import com.elrevex.utils.UIHelper;
import com.elrevex.view.HeadScanView;

public class ScanActivity extends Base implements QRCodeView.Delegate {

	/**
	 * Request code that MainActivity and WebViewActivity check in onActivityResult; public static
	 * and not final, so any code can reassign it.
	 */
	public static int scanCallBackCode = 1201;
	
	/**
	 * Holds the flashlight state, which only the header button's toggle changes; it starts false,
	 * so the first tap opens the light.
	 */
	private boolean isOpenFlashlight = false;
	private ZBarView mZBarView;
	private RelativeLayout view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initView();
        setContentView(view);
    }
    
    private void initView(){
    	LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = new RelativeLayout(context);
    	view.setBackgroundColor(0xffecedf2);
    	
    	HeadScanView headView = new HeadScanView(context,"扫描拣货",
    			new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(isOpenFlashlight){
							mZBarView.closeFlashlight();
							isOpenFlashlight = false;
						}
						else{
							mZBarView.openFlashlight();
							isOpenFlashlight = true;
						}
					}
    			});
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(125));
        view.addView(headView, rlp);
        
		// Inflated with no parent; its size comes from rlp1 when it is added below.
		mZBarView = (ZBarView) mInflater.inflate(R.layout.zbar_view,null);
		// Lets this activity receive the decode and camera-error callbacks.
		mZBarView.setDelegate(this);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp1.topMargin = Axis.scaleX(125);
        view.addView(mZBarView,rlp1);
    }

	@Override
	protected void onStart() {
		super.onStart();
		mZBarView.startCamera();
		// Restarts the camera and recognition every time the activity becomes visible, matching
		// stopCamera in onStop.
		mZBarView.startSpotAndShowRect();
	}

	@Override
	protected void onStop() {
		mZBarView.stopCamera();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mZBarView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onChange(String eventType, Object data) {

	}

	@Override
	protected String[] getObserverEventType() {
		// Subscribes to no events, so onChange stays empty.
		return null;
	}

	@Override
	public void onScanQRCodeSuccess(String result) {
		Intent intent = new Intent();
		intent.putExtra("scanStr", result);
		// Result code 1 is the value callers test; any other way of leaving gives them no scan.
		setResult(1, intent);
		finish();
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		// On a camera failure it shows a toast and stays open without setting a result.
		UIHelper.ToastMessage(context, "打开照相机失败");
	}
}
