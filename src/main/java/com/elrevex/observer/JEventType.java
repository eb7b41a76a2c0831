/*
 * Fixed list of event names that may be broadcast. The private constructor fills a static set, and
 * contains checks membership. SendNotify forwards only names found here, so a new event constant
 * must also be added in the constructor, or its notifications are dropped silently.
 */
package com.elrevex.observer;

import java.util.HashSet;
import java.util.Set;

public class JEventType {
    public static final String WXPAY_SUCCESS = "com.wxpaysuccess";
    public static final String User_Login = "com.userlogin";
    public static final String WXLogin_SUCCESS = "com.wxloginsuccess";
    public static final String FromWX = "com.FromWX";


    private static volatile JEventType mEventType;
    private final static Set<String> eventsTypes = new HashSet<String>();

    private JEventType() {
        eventsTypes.add(WXPAY_SUCCESS);
        eventsTypes.add(User_Login);
        eventsTypes.add(WXLogin_SUCCESS);
        eventsTypes.add(FromWX);

    }

    public static JEventType getInstance() {
        if (mEventType == null) {
            mEventType = new JEventType();
        }

        return mEventType;
    }

    public boolean contains(String eventType) {
        return eventsTypes.contains(eventType);
    }
}
