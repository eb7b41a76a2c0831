/*
 * Keeps the logged-in user and token in memory and mirrors them into private SharedPreferences, so
 * they survive restarts. One lazily created instance holds the Context from the first getInstance
 * call, and the preferences are opened on first use. Getters fall back to preferences when the
 * field is null, and loginOut clears both layers.
 */
package com.elrevex.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.Base;
import com.elrevex.model.UserModel;
import com.elrevex.observer.SendNotify;
import com.elrevex.utils.JsonHelp;

public class MYunUserDataCache {

    private static final String userkey = "userkey";
    private static final String tokenkey = "token";
    private static final String phonekey = "phonekey";
    private static final String passwordkey = "passwordkey";
    private static final String activitykey = "activitykey";

    private UserModel user;
    private String token;
    private SharedPreferences sp;
    private Context ctx;
    private static MYunUserDataCache instance;

    /**
     * Double-checked creation. The ctx passed on any later call is ignored.
     */
    public static MYunUserDataCache getInstance(Context ctx) {
        if (instance == null) {
            synchronized (MYunUserDataCache.class) {
                if (instance == null) {
                    instance = new MYunUserDataCache(ctx);
                }
            }
        }
        return instance;
    }

    public static MYunUserDataCache getInstance() {
        return getInstance(Base.getInstance());
    }

    public MYunUserDataCache(Context ctx) {
        this.ctx = ctx;
    }

    public void saveToken(String token) {
        this.token = token;
        // commit writes synchronously, so the value is stored by the time the method returns.
        getsp().edit().putString(tokenkey, token).commit();
    }

    public String getTokenBysp() {
        // Never null: this returns "default" when no token was saved, and getToken then caches
        // "default" too.
        return getsp().getString(tokenkey, "default");
    }

    /**
     * Unlike saveUser, this also broadcasts "com.userlogin" with the user.
     */
    public void setUser(UserModel user) {
        this.user = user;
        getsp().edit().putString(userkey, JsonHelp.toJson(user)).commit();
        SendNotify.getInstance().SendNotifyActivity("com.userlogin", user);
    }

    public void saveUser(UserModel user) {
        this.user = user;
        getsp().edit().putString(userkey, JsonHelp.toJson(user)).commit();
    }

    public UserModel getUserBysp() {
        // Blank or missing stored JSON yields null, which makes isLogin false.
        return getsp().getString(userkey, "").toString().trim().length() == 0 ? null : JsonHelp.json2Bean(getsp().getString(userkey, "").toString(), UserModel.class);
    }

    public void loginOut() {
        // activitykey is not removed, so it outlives logout.
        getsp().edit().remove(userkey).remove(tokenkey).remove(phonekey).remove(passwordkey).commit();
        token = null;
        user = null;
    }

    public UserModel getUser() {
        // After a restart, the first call deserializes the user from preferences. After loginOut
        // it finds nothing and returns null.
        if (user == null) {
            user = getUserBysp();
        }
        return user;
    }

    private SharedPreferences getsp() {
        if (sp == null) {
            sp = ctx.getSharedPreferences("tclv_user_cache", Context.MODE_PRIVATE);
        }
        return sp;
    }

    public boolean isLogin() {
        return getUser() != null;
    }


    public String getToken() {
        if (token == null) {
            token = getTokenBysp();
        }
        return token;
    }

    public void savePhoneAndPassword(String phone, String pwd) {
        getsp().edit().putString(phonekey, phone).putString(passwordkey, pwd).commit();
    }

    public void savePassword(String pwd) {
        getsp().edit().putString(passwordkey, pwd).commit();
    }

    public String getLocalPhone() {
        return getsp().getString(phonekey, "");
    }

    public String getLocalPassword() {
        return getsp().getString(passwordkey, "");
    }
}
