/*
 * Runs continuous barcode picking, with a camera band at the top and a DCWebView page below it.
 * Each decoded value goes to the page through scanPickSuccess. The phone then vibrates and
 * recognition restarts, so many codes can be scanned without leaving. A non-empty "url" extra is
 * required; without one the activity finishes before building any views.
 */
package com.elrevex.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.factory.Axis;
import com.elrevex.utils.StringUtils;
import com.elrevex.utils.UIHelper;
import com.elrevex.view.DCWebView;
import com.elrevex.view.HeadScanView;

public class ScanPickActivity extends Base implements QRCodeView.Delegate {

	private String url;
	private RelativeLayout view;
	private DCWebView webview;
	private boolean isOpenFlashlight = false;
	private ZBarView mZBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null && getIntent().getExtras() != null){
           if (getIntent().getExtras().containsKey("url")){
               String value = getIntent().getExtras().getString("url");
               if (!StringUtils.isEmpty(value))
		       	   url = value;
           }
        }
		
		// On this path initView never runs, so mZBarView and webview stay null, which is why
		// onDestroy checks mZBarView.
		if(StringUtils.isEmpty(url)){
			finish();
		}else{
		    initView();
		    setContentView(view);
		}
	}

	private void initView() {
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
        
		mZBarView = (ZBarView) mInflater.inflate(R.layout.zbarforpick_view,null);
		mZBarView.setDelegate(this);
		// Switches the scanner to its barcode style, unlike the default used by ScanActivity.
		mZBarView.changeToScanBarcodeStyle();
        // The scanner band is Axis.scaleX(600) tall and starts at Axis.scaleX(125), just below the
        // header.
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(600));
        rlp1.topMargin = Axis.scaleX(125);
        view.addView(mZBarView,rlp1);
        
		webview = new DCWebView(context);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// 725 = 125 header + 600 scanner, so the page starts where the scanner band ends.
		rlp2.topMargin = Axis.scaleX(725);
		view.addView(webview,rlp2);
		
		// The loading indicator is always shown here before the page loads.
		showLoad();
		webview.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mZBarView.startCamera();
		mZBarView.startSpotAndShowRect();
	}

	@Override
	protected void onStop() {
		mZBarView.stopCamera();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Null check covers the case where onCreate finished early without a url.
		if (mZBarView != null) mZBarView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onChange(String eventType, Object data) {

	}

	@Override
	protected String[] getObserverEventType() {
		return null;
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A 200 ms vibration confirms each scan; Vibrator.vibrate needs the VIBRATE permission.
		vibrator.vibrate(200);
	}

	@Override
	public void onScanQRCodeSuccess(String result) {
		// The page gets the value first, then the phone vibrates, then recognition restarts for
		// the next code.
		webview.GetDc().scanPickSuccess(result);
		vibrate();
		// Restarts recognition after a decode so the next barcode is read while the activity stays
		// open.
		mZBarView.startSpot();
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		// Shows a toast only; the page stays usable without the camera.
		UIHelper.ToastMessage(context, "打开照相机失败");
	}
}
