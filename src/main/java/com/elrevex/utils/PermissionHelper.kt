/*
 * Checks the write-external-storage permission against the given activity. It only checks and
 * never asks the user.
 */
package com.elreVex.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionHelper {
    companion object {
        /** Whether the app may read and write external storage (video and PDF downloads). */
        fun checkStoragePermission(activity: Activity): Boolean =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }
}
