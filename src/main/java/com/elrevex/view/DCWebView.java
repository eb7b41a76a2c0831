/*
 * Sets up a WebView as the app's in-page browser: it turns on JavaScript and storage, adds the app
 * version to the user agent and gives pages a DCJavaScript object under the name __DC. Its
 * WebViewClient keeps shop pages inside the view and hands other links and downloads to outside
 * apps. Its WebChromeClient shows JavaScript alerts as native dialogs, copies page titles into the
 * native header, and shows fullscreen video over the activity's decor view. KeyBack lets the back
 * key close a fullscreen video first, and all activity access goes through Base.getInstance().
 */
package com.elrevex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elrevex.Base;
import com.elrevex.activity.MainActivity;
import com.elrevex.model.HeadViewInfoModel;
import com.elrevex.utils.SystemHelp;

public class DCWebView extends WebView {
    private DCJavaScript dc;
    private Context context;
    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared parameters that make a child fill its parent; used for both the fullscreen holder and
     * the video inside it.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    public DCWebView(Context context) {
        super(context);

        this.context = context;

        WebSettings webSetting = getSettings();
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        String userAgent = webSetting.getUserAgentString();

        // Pages can detect the app from this suffix, which ends with the version name from
        // SystemHelp.
        webSetting.setUserAgentString(userAgent + ";__dc_Android_" + SystemHelp.GetVersionName());

        // Remote debugging of page content is turned on only for debuggable builds on API 19 or
        // later, where the call exists.
        if (Build.VERSION.SDK_INT >= 19
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
        dc = new DCJavaScript(this);
        // Page scripts reach dc through the global name __DC.
        addJavascriptInterface(dc, "__DC");
        setWebViewClient(webViewClient);
        setWebChromeClient(client);

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app views the URL; if there is none, the
                // download is dropped.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    Base.getInstance().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app opens this kind of link (a blob: link, say): there is nothing to download with.
                }
            }
        });

    }

    public DCJavaScript GetDc() {
        return dc;
    }

    public void UserLogin() {
        dc.UserLogin();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the shop's own pages load here, beside the native bridge; other links open outside.
            String host = Uri.parse(url).getHost();
            // The comparison is on the exact host, so a subdomain or a URL with no host (null)
            // leaves as an external intent.
            if (!"m.shop.example".equals(host) && !"m.test.shop.example".equals(host)) {
                try {
                    Base.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app opens this link.
                }
                // Both branches return true, so the view never loads a URL on its own; allowed
                // URLs are loaded explicitly once the loading indicator is shown.
                return true;
            }

            Base.getInstance().showLoad();
            view.loadUrl(url);
            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared on every new page so that onReceivedTitle may again copy the title into the
            // header, until the flag is set again.
            dc.setSetWindow(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Base.getInstance().hideLoad();
        }
    };

    private WebChromeClient client = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            final AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("提示消息").setMessage(message)
                    .setPositiveButton("确定", null).show();
            // The alert is dismissed on the JavaScript side at once, so the script carries on
            // without waiting for the user to close the dialog.
            result.cancel();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Runs only when the current page has not claimed the header and a head view exists.
            if (!dc.isSetWindow() && dc.getHeadView() != null) {
                HeadViewInfoModel info = new HeadViewInfoModel();
                info.setTitle(title);
                // Outside MainActivity, on pages whose URL contains neither shop host, the left
                // header button goes back in this view's history, or finishes the activity when
                // there is nothing to go back to.
                if (!(Base.getInstance() instanceof MainActivity)) {
                    if(!view.getUrl().contains("m.shop.example")&&!view.getUrl().contains("m.test.shop.example"))
                    {
                        info.setNativeBackHandler(null);
                        info.setLeftIcon("https://static.cdn.example/app/icon_back.png?v=180524123");
                        dc.getHeadView().findViewWithTag("headLeft")
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (canGoBack()) {
                                            goBack();
                                        } else {
                                            Base.getInstance().finish();
                                        }
                                    }
                                });
                    }
                }
                dc.LoadHeadInfo(info);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout frameLayout = new FrameLayout(Base.getInstance());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(layoutParams);
            return frameLayout;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    };

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        Base.getInstance().getWindow().getDecorView();

        FrameLayout decor = (FrameLayout) Base.getInstance().getWindow()
                .getDecorView();
        // The holder is black and takes every touch, so nothing beneath it reacts while the video
        // plays.
        fullscreenContainer = new FullscreenHolder(Base.getInstance());
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }

    private void hideCustomView() {
        if (customView == null) {
            return;
        }

        // Undoes showCustomView step by step: the status bar comes back, the holder is removed,
        // the fields are cleared, and then the player is told the view was hidden.
        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) Base.getInstance().getWindow()
                .getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        setVisibility(View.VISIBLE);
    }

    private void setStatusBarVisibility(boolean visible) {
        // The mask limits the change to FLAG_FULLSCREEN: 0 clears it and shows the status bar,
        // while the flag itself hides the status bar.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Base.getInstance().getWindow()
                .setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consuming every touch keeps taps from reaching the page under the video.
            return true;
        }

    }

    /**
     * Returns true only when it closed a fullscreen video, meaning the back press is used up;
     * false lets the caller handle back as usual.
     */
    public boolean KeyBack() {
        if (customView != null) {
            hideCustomView();
            return true;
        }
        return false;
    }

}
