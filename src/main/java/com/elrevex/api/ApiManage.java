/*
 * Sends member requests to the service through OKHttpUtil and turns the JSON reply into callback
 * results. Both calls post a form with headers from getBaseHead and read "Code". When Code is
 * "200", "Data" is parsed into a UserModel, which is stored in MYunUserDataCache before the
 * caller's callback runs. Otherwise the reply's "Message", or an exception message, goes to
 * onFailure. A stored user makes every later getBaseHead call carry its member id.
 */
package com.elrevex.api;

import com.elrevex.cache.MYunUserDataCache;
import com.elrevex.model.UserModel;
import com.elrevex.net.HttpRequestCallback;
import com.elrevex.net.OKHttpUtil;
import com.elrevex.utils.JsonHelp;
import com.elrevex.utils.SystemHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiManage {

    /**
     * The version name is read on the first header build and reused for every later request.
     */
    private static String version;

    /**
     * Exchanges the code for a user. setUser also persists the user and broadcasts the login
     * notification, so listeners hear of it before request.onSuccess runs.
     */
    public static void WXLogin(String code, final MYunRequestCallback<UserModel> request) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        String url = "http://api.service.example/Member/WXServiceLogin";
        OKHttpUtil.getInstance().postForm(url, params, getBaseHead(), false, new HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Code is compared as a string. If the Code key is missing, getString throws,
                    // the catch below handles it, and the exception message reaches onFailure.
                    if (jsonObject.getString("Code").equals("200")) {
                        String jsonResult = jsonObject.getString("Data");
                        UserModel user = JsonHelp.json2Bean(jsonResult, UserModel.class);
                        user.setJsonTxt(jsonResult);
                        MYunUserDataCache.getInstance().setUser(user);
                        request.onSuccess(user);
                    } else {
                        request.onFailure(jsonObject.getString("Message"));
                    }
                } catch (Exception e) {
                    request.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(String result) {
                request.onFailure(result);
            }
        });
    }

    public static void GetUserInfo(final MYunRequestCallback<String> request) {
        String url = "http://api.service.example/Member/GetUserInfo";
        OKHttpUtil.getInstance().postForm(url, null, getBaseHead(), true, new HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("Code").equals("200")) {
                        String jsonResult = jsonObject.getString("Data");
                        UserModel user = JsonHelp.json2Bean(jsonResult, UserModel.class);
                        user.setJsonTxt(jsonResult);
                        // saveUser refreshes the stored user without sending the login
                        // notification, and the caller gets only a fixed text, not the model.
                        MYunUserDataCache.getInstance().saveUser(user);
                        request.onSuccess("操作成功");
                    } else {
                        request.onFailure(jsonObject.getString("Message"));
                    }
                } catch (Exception e) {
                    request.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(String result) {
                request.onFailure(result);
            }
        });
    }


    public static Map<String, String> getBaseHead() {
        if (version == null) {
            version = SystemHelp.GetVersionName();
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", version);
        params.put("source", "Android");
        // memberId is added only when a user is in memory or in preferences. isLogin may load that
        // user from preferences on its first call.
        if (MYunUserDataCache.getInstance().isLogin()) {
            params.put("memberId", MYunUserDataCache.getInstance().getUser().getMemberId());
        }
        return params;
    }
}
