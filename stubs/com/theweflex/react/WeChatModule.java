package com.theweflex.react;

import android.content.Intent;

import com.elrevex.observer.JEventType;
import com.elrevex.observer.SendNotify;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for react-native-wechat's WeChatModule (a React Native module that cannot run here): reads
 * the WeChat pay response from the entry intent and hands its errCode to this app as com.wxpaysuccess.
 */
public class WeChatModule {
    public static void handleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        PayResp resp = new PayResp(intent.getExtras());
        SendNotify.getInstance().SendNotifyActivity(JEventType.WXPAY_SUCCESS, resp.errCode);
    }
}
