/*
 * Shows the app's main web page in a DCWebView below a HeadView. It loads a built-in address
 * unless the launching intent carries a non-empty "url" extra. It publishes itself through a
 * static instance that is cleared in finish. It passes scan results, login events and payment
 * events on to the web view. The back key goes through the web view's own handlers and its history
 * before a two-press exit.
 */
package com.elrevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrevex.Base;
import com.elrevex.factory.Axis;
import com.elrevex.utils.StringUtils;
import com.elrevex.view.DCWebView;
import com.elrevex.view.HeadView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Base {

    /**
     * Static, so the two-press window is shared by every instance; exitBy2Click sets it on the
     * first press and a timer clears it 2000 ms later.
     */
    private static Boolean isExit = false;
    /**
     * Set in onCreate and cleared in finish, so getMainInstance returns null before creation and
     * after this activity finishes.
     */
    private static MainActivity instance;

    private RelativeLayout view;
    private DCWebView webview;
    private String url = "https://m.shop.example/app/";

    /**
     * Returns the same object as getMainInstance, only typed as Base.
     */
    public static Base getInstance() {
        return getMainInstance();
    }

    public static MainActivity getMainInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // The intent or its extras can be null; a missing or empty "url" keeps the default
        // address.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("url")) {
                String value = getIntent().getExtras().getString("url");
                if (!StringUtils.isEmpty(value))
                    url = value;
            }
        }

        // initView builds view, so it has to run before setContentView.
        initView();
        setContentView(view);
    }

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    private void initView() {
        view = new RelativeLayout(context);
        view.setBackgroundColor(0xffecedf2);

        HeadView headView = new HeadView(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Axis.scaleX(125));
        view.addView(headView, rlp);

        webview = new DCWebView(context);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Same Axis.scaleX(125) as the header height, so the web view starts right below the
        // header instead of under it.
        rlp1.topMargin = Axis.scaleX(125);
        view.addView(webview, rlp1);
        webview.GetDc().SetHeadView(headView);

        // The loading indicator appears only for the default address; a url passed in the intent
        // loads without it.
        if (url.equals("https://m.shop.example/app/"))
            showLoad();
        webview.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webview.GetDc().onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from ScanActivity's request code with result code 1 are passed on, which is
        // what ScanActivity sets after a decode; the text arrives in the "scanStr" extra.
        if (requestCode == ScanActivity.scanCallBackCode && resultCode == 1) {
            String scanStr = data.getExtras().getString("scanStr");
            webview.GetDc().scanSuccess(scanStr);
        }
    }

    @Override
    protected void onChange(String eventType, Object data) {
        // Handles the types listed in getObserverEventType; "com.wxpaysuccess" data is cast to
        // Integer and "com.FromWX" data to String, so senders must pass those types.
        if (eventType == "com.userlogin") {
            webview.UserLogin();
        } else if (eventType == "com.wxpaysuccess") {
            webview.GetDc().WXAppPayCallBack((Integer) data);
        } else if (eventType == "com.FromWX") {
            webview.loadUrl((String) data);
        }
    }

    @Override
    protected String[] getObserverEventType() {
        return new String[]{
                "com.userlogin",
                "com.wxpaysuccess",
                "com.FromWX"
        };
    }

    @Override
    public void H5GoBack() {
        // A back request from the page goes through the same two-press exit as the back key.
        exitBy2Click();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order: webview.KeyBack, then GetDc().NativeBack, then web history, then the two-press
        // exit; while isExit is set, NativeBack and history are skipped, so a second press within
        // two seconds always exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!webview.KeyBack()) {
                if (isExit || !webview.GetDc().NativeBack()) {
                    if (isExit || webview.canGoBack() == false) {
                        exitBy2Click();
                    } else {
                        webview.goBack();
                    }
                }
            }
        }
        // Returns false for every key and never calls super.onKeyDown.
        return false;
    }

    private void exitBy2Click() {
        Timer tExit = null;
        // First press: set the flag, show a toast and clear the flag after 2000 ms; a press inside
        // that window calls finish, which also clears instance.
        if (isExit == false) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);

        } else {
            finish();
        }
    }
}
