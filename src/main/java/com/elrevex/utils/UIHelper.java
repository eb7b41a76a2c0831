/*
 * Static helpers for toast messages and for starting activities, most of which pass one extra
 * under the key "obj". It also opens the dialer and looks up the current process name.
 */
package com.elrevex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;

public class UIHelper {
	// UI的辅助类
	// #region Toast的帮助类
	public static void ToastMessage(Context cont, String msg) {
		Toast toast = Toast.makeText(cont, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * msg is a string resource id here.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * time is passed straight to Toast as its duration.
	 */
	public static void ToastMessage(Context cont, String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}

	// #endregion

	// #region 控件跳转的辅助方法
	public static void toActivityCommon(Context ctx, Class<?> clazz) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(ctx, clazz);
		ctx.startActivity(intent);
	}

	/**
	 * ctx must be an Activity, because it is cast in order to call startActivityForResult. The
	 * result comes back with requestCode.
	 */
	public static void toActivityCommonForResult(Context ctx, Class<?> clazz,
			int requestCode) {
		Intent intent = new Intent();
		intent.setClass(ctx, clazz);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * obj must implement Serializable or the cast throws. The receiver reads it from the extras
	 * under "obj".
	 */
	public static void toActivitySerialCommon(Context context,
			Class<?> clazz, Object obj) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putSerializable("obj", (Serializable) obj);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * The map is stored as a Serializable extra under "obj", so its values must be serializable
	 * for the intent to be delivered.
	 */
	public static void toActivityCommon(Context context,
			Class<?> clazz, HashMap<String, Object> obj) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("obj", obj);
		context.startActivity(intent);
	}

	public static void toActivityCommon(Context context,
			Class<?> clazz, String obj) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("obj", obj);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Same as the string variant above, but without FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public static void toActivityCommon2(Context context,
			Class<?> clazz, String obj) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		Bundle bundle = new Bundle();
		bundle.putString("obj", obj);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * 拨打电话（跳转到拨号界面，用户手动点击拨打）
	 * 
	 * @param mobile
	 *            电话号码
	 */
	public static void toActivityCall(Context context, String mobile) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ mobile));
		// NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// #endregion
	/**
	 * 获取当前应用的进程名
	 */
	public static String getCurProcessName(Context context) {

		// Compares this process's pid with each running process and returns that process's name,
		// or null if none matches.
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
}
