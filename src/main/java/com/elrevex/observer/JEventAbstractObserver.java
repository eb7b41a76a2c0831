/*
 * Base for event listeners: whatever thread calls dispatchChange, the event is wrapped in a
 * NotificationRunnable and posted to a main-looper Handler, so subclasses receive onChange later
 * on the UI thread.
 */
package com.elrevex.observer;

import android.os.Handler;
import android.os.Looper;

public abstract class JEventAbstractObserver<T> implements JEventObserverInterface {
    private Handler mHandler;

    public JEventAbstractObserver() {
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void onChange(String eventType, Object data);

    public <T> void dispatchChange(String eventType, final T data) {
        this.mHandler.post(new NotificationRunnable(eventType, data));
    }

    private final class NotificationRunnable implements Runnable {
        private String mEventType;
        private Object data;

        public NotificationRunnable(String eventType, Object data) {
            this.mEventType = eventType;
            this.data = data;
        }

        public void run() {
            JEventAbstractObserver.this.onChange(this.mEventType, this.data);
        }
    }
}
