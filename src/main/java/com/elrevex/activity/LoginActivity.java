/*
 * Lays out a centred WeChat button and a status line in code; a tap sends an auth request through
 * the WeChat SDK. The resulting code comes back as an event to onChange. onChange exchanges the
 * code for a user through the API and stores the token. It then closes the screen, first opening
 * the main screen unless a page asked for the sign-in.
 */
package com.elrevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.Base;
import com.elrevex.api.ApiManage;
import com.elrevex.api.MYunRequestCallback;
import com.elrevex.cache.MYunUserDataCache;
import com.elrevex.factory.Axis;
import com.elrevex.model.UserModel;
import com.elrevex.observer.JEventType;
import com.elrevex.utils.UIHelper;
import com.elrevex.utils.WXManage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

/**
 * The shell's sign-in: asks WeChat for an auth code and signs in with it through
 * {@link ApiManage#WXLogin}. The code arrives as the com.wxloginsuccess event.
 */
public class LoginActivity extends Base {

	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(0xffecedf2);

		TextView button = new TextView(context);
		button.setText("微信登录");
		button.setTextColor(0xffffffff);
		button.setBackgroundColor(0xff1aad19);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAuth();
			}
		});
		view.addView(button, new LinearLayout.LayoutParams(Axis.scaleX(600), Axis.scaleX(125)));

		status = new TextView(context);
		status.setGravity(Gravity.CENTER);
		view.addView(status);
		setContentView(view);
	}

	private void sendAuth() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "elrevex_login";
		// If sendReq returns false, the status line shows the not-installed text; if it returns
		// true, any earlier message is cleared.
		boolean sent = WXManage.GetWXApi(this).sendReq(req);
		status.setText(sent ? "" : "未安装微信");
	}

	@Override
	protected void onChange(String eventType, Object data) {
		showLoad();
		// The only registered event is the WeChat success, so data is cast straight to the auth
		// code string.
		ApiManage.WXLogin((String) data, new MYunRequestCallback<UserModel>() {
			@Override
			public void onSuccess(UserModel user) {
				hideLoad();
				try {
					// A body that is not valid JSON only writes the error to the status line, and
					// the flow still goes on to close the screen.
					MYunUserDataCache.getInstance().saveToken(new JSONObject(user.getJsonTxt()).optString("Token"));
				} catch (Exception e) {
					status.setText(e.getMessage());
				}
				// When obj is h5login, a page requested the sign-in, so the screen just closes
				// back to it. Otherwise the main screen starts first.
				if (!"h5login".equals(getIntent().getStringExtra("obj"))) {
					startActivity(new Intent(context, MainActivity.class));
				}
				finish();
			}

			@Override
			public void onFailure(String result) {
				hideLoad();
				status.setText(result);
				UIHelper.ToastMessage(context, result);
			}
		});
	}

	@Override
	protected String[] getObserverEventType() {
		return new String[]{JEventType.WXLogin_SUCCESS};
	}
}
