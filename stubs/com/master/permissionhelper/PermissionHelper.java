package com.master.permissionhelper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PermissionHelper library (not served): asks through the platform permission API
 * and hands the answer, which the activity forwards to {@link #onResult}, to the helper that asked.
 */
public class PermissionHelper {
    public interface PermissionCallback {
        void onPermissionGranted();

        void onIndividualPermissionGranted(String[] grantedPermission);

        void onPermissionDenied();

        void onPermissionDeniedBySystem();
    }

    private static PermissionHelper pending;

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public void request(PermissionCallback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        // Only one request is remembered at a time in this stub, unlike the library, where each
        // helper instance takes its own result. A second request made before the first is answered
        // replaces it here, so the first callback is never called.
        pending = this;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /** The activity's onRequestPermissionsResult forwards here. */
    public static void onResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper helper = pending;
        if (helper == null || helper.requestCode != requestCode) return;
        pending = null;
        List<String> granted = new ArrayList<>();
        boolean deniedForGood = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(helper.activity, permissions[i])) {
                deniedForGood = true;
            }
        }
        if (grantResults.length > 0 && granted.size() == grantResults.length) {
            helper.callback.onPermissionGranted();
        } else if (!granted.isEmpty()) {
            helper.callback.onIndividualPermissionGranted(granted.toArray(new String[0]));
        } else if (deniedForGood) {
            helper.callback.onPermissionDeniedBySystem();
        } else {
            helper.callback.onPermissionDenied();
        }
    }
}
