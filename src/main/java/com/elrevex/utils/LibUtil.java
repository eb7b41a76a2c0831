/*
 * Answers whether two payment apps are installed by asking the package manager for their package
 * names.
 */
package com.elrevex.utils;

import android.content.pm.PackageManager;

import com.elrevex.Base;

/** Whether the payment apps are installed. */
public class LibUtil {
    public static boolean checkAliPayInstalled() {
        return installed("com.eg.android.AlipayGphone");
    }

    public static boolean checkWxInstalled() {
        return installed("com.tencent.mm");
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that becomes false;
     * flags 0 asks for no extra details.
     */
    private static boolean installed(String packageName) {
        try {
            Base.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
