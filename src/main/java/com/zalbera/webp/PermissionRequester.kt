/*
 * Checks and requests one runtime permission for an activity: check compares the current grant
 * against PERMISSION_GRANTED, and request asks the system for it with request code 1.
 */
package com.zalbera.webp

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionRequester {
    fun check(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The answer reaches the activity's onRequestPermissionsResult.
     */
    fun request(activity: Activity, permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
    }
}
