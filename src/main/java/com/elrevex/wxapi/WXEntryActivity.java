/*
 * An activity that exists only to pass SDK callbacks on. Each accepted result becomes an app-wide
 * notification through SendNotify, and the activity finishes in onCreate either way.
 */
package com.elrevex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrevex.observer.JEventType;
import com.elrevex.observer.SendNotify;
import com.elrevex.utils.WXManage;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat answers this app: a sign-in's auth code goes on as com.wxloginsuccess, and a message
 * from WeChat that carries a page as com.FromWX. The SDK's handleIntent reads the intent when it
 * accepts it; otherwise the SDK's own classes read the extras, picked by their command type.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // When handleIntent returns false and extras are present, the fallback path runs; both
        // paths end in the same onReq and onResp.
        if (!WXManage.GetWXApi(this).handleIntent(getIntent(), this) && extras != null) {
            // getInt answers 0 when the key is absent.
            int type = extras.getInt("_wxapi_command_type");
            // These instances are made only to read each class's type constant.
            if (type == new SendAuth.Resp().getType()) {
                onResp(new SendAuth.Resp(extras));
            } else if (type == new ShowMessageFromWX.Req().getType()) {
                onReq(new ShowMessageFromWX.Req(extras));
            }
        }
        // Finish at once so this relay screen never stays visible.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // A request without a message sends nothing.
        if (req instanceof ShowMessageFromWX.Req && ((ShowMessageFromWX.Req) req).message != null) {
            WXMediaMessage message = ((ShowMessageFromWX.Req) req).message;
            // An app-extend object carries the page in extInfo; any other message uses messageExt.
            String page = message.mediaObject instanceof WXAppExtendObject ? ((WXAppExtendObject) message.mediaObject).extInfo : message.messageExt;
            // A null or empty page sends nothing.
            if (!TextUtils.isEmpty(page)) {
                SendNotify.getInstance().SendNotifyActivity(JEventType.FromWX, page);
            }
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful auth response goes on; a cancelled or denied sign-in, or any other
        // response, is dropped.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendNotify.getInstance().SendNotifyActivity(JEventType.WXLogin_SUCCESS, ((SendAuth.Resp) resp).code);
        }
    }
}
