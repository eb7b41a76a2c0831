/*
 * Static helpers that read this app's package version, copy text to the clipboard, and compute an
 * MD5 hex string. The version and clipboard helpers use the Base instance as their context.
 */
package com.elrevex.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrevex.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemHelp {
	/**
	 * Returns -1 if the package lookup fails.
	 */
	public static int GetVersionCode() {
		int code = -1;
		PackageManager packageManager = Base.getInstance().getPackageManager();

		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(Base.getInstance().getPackageName(),
					0);
			code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return code;
	}
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String GetVersionName() {
		String code = "";
		PackageManager packageManager = Base.getInstance().getPackageManager();

		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(Base.getInstance().getPackageName(),
					0);
			code = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return code;
	}
	
	/**
	 * Replaces the clipboard's primary clip with a plain-text clip that has an empty label.
	 */
	public static void PutTextIntoClip(String txt) {
		ClipboardManager c = (ClipboardManager) Base.getInstance()
				.getSystemService("clipboard");
		ClipData clip = ClipData.newPlainText("", txt);
		c.setPrimaryClip(clip);
	}
	/**
	 * Md5摘要解析算法
	 */
	public static String Md5(String val){
		try {
			MessageDigest md = MessageDigest.getInstance("md5");  
			// getBytes uses the platform default charset, so the digest of non-ASCII input depends
			// on that charset.
			byte[] results = md .digest(val.getBytes());  
	        
			StringBuffer sb = new StringBuffer();  
	        for (byte result : results) {  
	            // Masking with 0xff makes the byte unsigned, and the zero pad keeps two digits per
	            // byte: byte -1 gives "ff" and 10 gives "0a", so the 16-byte digest becomes 32
	            // lowercase hex characters.
	            int number = result & 0xff;  
	            String str = Integer.toHexString(number);  
	            if (str.length() == 1) {  
	                sb.append("0");  
	            }  
	            sb.append(str);  
	        }  
	        return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns an empty string if MD5 is not available.
		return "";
	} 
	
}
