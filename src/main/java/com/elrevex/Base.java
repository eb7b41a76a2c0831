/*
 * Gives every screen of the shell the same lifecycle. onCreate marks the screen as the current
 * one, sets up the image loader once, and subscribes one observer to each event type the subclass
 * names; that observer routes every event to the subclass's onChange. onResume takes back the
 * current-screen slot when a screen returns to the front. onDestroy unsubscribes the same types
 * and cancels every request made under this screen's tag.
 */
package com.elrevex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.elrevex.alert.LoadingByMsgAlert;
import com.elrevex.net.OKHttpUtil;
import com.elrevex.observer.JEventAbstractObserver;
import com.elrevex.observer.JEventSubject;
import com.master.permissionhelper.PermissionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The web-view shell's screens: the current one is {@link #getInstance()}; each receives the events
 * it names in {@link #getObserverEventType()} through {@link #onChange}, shows the loading dialog,
 * tags its requests, and hands permission results to the helper that asked.
 */
public abstract class Base extends Activity {
    private static Base instance;
    protected Context context;
    /**
     * A fresh object per screen, so cancelTag in onDestroy ends this screen's requests and no
     * other's.
     */
    private final Object tag = new Object();
    private LoadingByMsgAlert loadingAlert;
    /**
     * Kept in a field so that removeObserver receives the very instance that was registered.
     */
    private final JEventAbstractObserver observer = new JEventAbstractObserver() {
        @Override
        public void onChange(String eventType, Object data) {
            Base.this.onChange(eventType, data);
        }
    };

    /** The screen on top. */
    public static Base getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        context = this;
        // The image loader is a process-wide singleton, so only the first screen created
        // initialises it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        String[] eventTypes = getObserverEventType();
        // A null array means no events and is looped as empty.
        for (String eventType : eventTypes == null ? new String[0] : eventTypes) {
            JEventSubject.getInstance().registerObserver(eventType, observer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // The event types are asked for again here, so the subclass must return the same ones as
        // in onCreate, or some registrations stay behind.
        String[] eventTypes = getObserverEventType();
        for (String eventType : eventTypes == null ? new String[0] : eventTypes) {
            JEventSubject.getInstance().removeObserver(eventType, observer);
        }
        OKHttpUtil.getInstance().cancelTag(tag);
        super.onDestroy();
    }

    /** Tags this screen's requests, so they end with it. */
    public Object getTag() {
        return tag;
    }

    public void showLoad() {
        if (loadingAlert == null) {
            loadingAlert = new LoadingByMsgAlert(this);
        }
        // Nothing is shown while the screen is finishing. A second call while the dialog is
        // showing does nothing.
        if (!loadingAlert.isShowing() && !isFinishing()) {
            loadingAlert.show();
        }
    }

    public void hideLoad() {
        if (loadingAlert != null && loadingAlert.isShowing()) {
            loadingAlert.dismiss();
        }
    }

    /** The page asked to go back: by default the screen closes. */
    public void H5GoBack() {
        finish();
    }

    protected abstract void onChange(String eventType, Object data);

    /** The events this screen receives; null for none. */
    protected abstract String[] getObserverEventType();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onResult(requestCode, permissions, grantResults);
    }
}
