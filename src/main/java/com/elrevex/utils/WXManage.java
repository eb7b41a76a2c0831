/*
 * Holds one lazily created WeChat IWXAPI instance, registered with the app id when it is created,
 * and sends payment requests through it.
 */
package com.elrevex.utils;

import android.content.Context;

import com.elrevex.Base;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXManage {
	public static final String AppID = "YOUR_WX_APP_ID";
	private static IWXAPI api;
	 
	/**
	 * 获取IWXAPI对象
	 */
	public static IWXAPI GetWXApi(Context ctx){
		// The instance is created only on the first call. Later calls ignore ctx until ClearApi
		// resets the field.
		if (api==null) {
			api = WXAPIFactory.createWXAPI(ctx, AppID,true);
			api.registerApp(AppID);
		}
		return api;
	}
	public static IWXAPI GetWXApi(){
		return GetWXApi(Base.getInstance());
	}
	public static void ClearApi() {
		api=null;
	}
	
	/**
	 * Sends the request through the shared instance, creating it from Base if needed.
	 */
	public static void WxPay(PayReq req){
		GetWXApi().sendReq(req);
	}
}
