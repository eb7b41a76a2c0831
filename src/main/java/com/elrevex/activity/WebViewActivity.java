/*
 * Opens the page named by the "obj" extra in a DCWebView below a HeadView, and finishes at once if
 * that extra is missing or empty. Like the main screen, it passes login events, payment events and
 * scan results on to the page. The back key and H5GoBack step back through web history and then
 * finish, with no two-press confirmation.
 */
package com.elrevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.elrevex.Base;
import com.elrevex.factory.Axis;
import com.elrevex.utils.StringUtils;
import com.elrevex.view.BaseRelativeLayout;
import com.elrevex.view.DCWebView;
import com.elrevex.view.HeadView;

public class WebViewActivity extends Base {

	private BaseRelativeLayout  view;
	private DCWebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        String urlStr = "";
		// The extras may be null; urlStr then stays empty and the activity finishes.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("obj")){
			urlStr = bundle.getString("obj");
		}

		if(StringUtils.isEmpty(urlStr)){
			finish();
		}else {
			initView(urlStr);
			setContentView(view);
		}
    }
    
    private void initView(String urlStr){
    	view = new BaseRelativeLayout(context);
    	view.setBackgroundColor(0xffecedf2);

		HeadView headView = new HeadView(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(125));
        view.addView(headView, rlp);
        
        webview = new DCWebView(context);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Top margin equals the header height, so the page sits right below the header.
        rlp1.topMargin = Axis.scaleX(125);
        view.addView(webview,rlp1);
        webview.GetDc().SetHeadView(headView);
        
        // The loading indicator is shown for every page opened here, unlike MainActivity.
        showLoad();
        webview.loadUrl(urlStr);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		webview.GetDc().onStart();
	}
    
    @Override
	protected void onChange(String eventType, Object data) {
		// Handles only the two types from getObserverEventType; "com.wxpaysuccess" data must be an
		// Integer for the cast.
		if(eventType == "com.userlogin"){
			webview.UserLogin();
		}
		else if(eventType == "com.wxpaysuccess"){
			webview.GetDc().WXAppPayCallBack((Integer)data);
		}
	}
    
    @Override
    protected String[] getObserverEventType(){
		return new String[]{
			"com.userlogin",
			"com.wxpaysuccess"
		};
	}
    
    @Override
	public void H5GoBack(){
		// Steps back one history entry while there is one; otherwise closes the activity.
		if(webview.canGoBack()){
        	webview.goBack(); 
        }else{
        	finish();
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// Back key order: KeyBack, then NativeBack; if either returns true, handling ends
    		// there, otherwise web history is used and, once empty, the activity finishes.
    		if(webview.KeyBack()) return false;
            if(webview.GetDc().NativeBack()) return false;
    		if(webview.canGoBack()){
            	webview.goBack();
            }else{
            	finish();
            }
        }
	    return false;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Same check as MainActivity: only ScanActivity's request code with result code 1 carries
		// a "scanStr" extra.
		if(requestCode == ScanActivity.scanCallBackCode && resultCode == 1){
			String scanStr = data.getExtras().getString("scanStr");
			webview.GetDc().scanSuccess(scanStr);
		}
	}
}
