package com.mibevia.beep

/** The answer to a runtime-permission request, one call per permission (BaseActivity2 sends it). */
fun interface PermissionResultListener {
    fun onPermissionResult(permission: String?, granted: Boolean, deniedForGood: Boolean)
}
