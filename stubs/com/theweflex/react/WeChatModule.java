package com.theweflex.react;

import android.content.Intent;

import com.elrevex.observer.JEventType;
import com.elrevex.observer.SendNotify;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for react-native-wechat's WeChatModule (a React Native module that cannot run here): reads
 * the WeChat pay response from the entry intent and hands its errCode to this app as com.wxpaysuccess.
 * Only extras whose command type (the SDK's bundle key) is a pay response's are read.
 */
public class WeChatModule {
    public static void handleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        PayResp resp = new PayResp(intent.getExtras());
        if (intent.getExtras().getInt("_wxapi_command_type") != resp.getType()) return;
        SendNotify.getInstance().SendNotifyActivity(JEventType.WXPAY_SUCCESS, resp.errCode);
    }
}
