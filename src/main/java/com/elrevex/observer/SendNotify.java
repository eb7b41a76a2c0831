/*
 * Entry point for broadcasting an event: SendNotifyActivity checks the name against JEventType
 * and, only if it is listed, calls JEventSubject's notifyObserver. Names that are not listed are
 * ignored without any error.
 */
package com.elrevex.observer;

public class SendNotify {

    private volatile static SendNotify mNotify = null;

    private SendNotify() {
    }

    public static SendNotify getInstance() {
        if (null == mNotify) {
            mNotify = new SendNotify();
        }

        return mNotify;
    }

    public <T> void SendNotifyActivity(String eventType, final T data) {
        JEventSubject mEventSubject = JEventSubject.getInstance();
        JEventType mEventType = JEventType.getInstance();

        if (mEventType.contains(eventType)) {
            mEventSubject.notifyObserver(eventType, data);
        }
    }
}
