package com.mibevia.beep

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telecom.TelecomManager

/**
 * What the app needs from the device to place and show calls: the default-dialer role (RoleManager
 * from Android 10, TelecomManager before), the runtime permissions, and the app's page in the system
 * settings for permissions refused for good.
 */
object CallPermissions {
    const val REQUEST_PERMISSIONS = 1001
    const val REQUEST_DEFAULT_DIALER = 1002

    /** Contacts and call log for the app's own copy of them, CALL_PHONE to place calls. */
    private val permissions = arrayOf(
        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.CALL_PHONE
    )

    private val context: Context get() = App.context
    private val preferences get() = context.getSharedPreferences("permissions", Context.MODE_PRIVATE)

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun roleHeld(role: String) = context.getSystemService(RoleManager::class.java).isRoleHeld(role)

    fun isDefaultDialer(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) roleHeld(RoleManager.ROLE_DIALER)
        else defaultDialerName() == context.packageName

    fun defaultDialerName(): String =
        context.getSystemService(TelecomManager::class.java).defaultDialerPackage ?: ""

    /** Before Android 10 a call-screening service needs no role. */
    fun hasScreeningRole(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || roleHeld(RoleManager.ROLE_CALL_SCREENING)

    fun hasPhonePermission(): Boolean = granted(Manifest.permission.READ_PHONE_STATE)

    fun hasCallPermissions(): Boolean = granted(Manifest.permission.CALL_PHONE)

    fun missingPermissions(): List<String> = permissions.filterNot { granted(it) }

    /** Every permission is held. */
    val isGranted: Boolean get() = missingPermissions().isEmpty()

    /**
     * Every permission is held or was asked for once already: the system prompt has had its turn,
     * and what is still missing is asked for from the permissions screen or the app settings.
     */
    fun hasAllPermissions(): Boolean = isGranted || preferences.getBoolean("requested", false)

    fun requestPermissions(activity: Activity?) {
        activity ?: return
        preferences.edit().putBoolean("requested", true).apply()
        activity.requestPermissions(missingPermissions().toTypedArray(), REQUEST_PERMISSIONS)
    }

    fun requestCallPermissions(activity: Activity) {
        activity.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_PERMISSIONS)
    }

    fun openSettings(activity: Activity?) {
        activity ?: return
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)))
    }

    /** Asks the system to make this app the default dialer; [tag] names where the request came from. */
    fun requestDefault(activity: Activity?, tag: String) {
        activity ?: return
        Analytics.log("default_dialer_request", tag)
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_DIALER)
        } else {
            Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, activity.packageName)
        }
        activity.startActivityForResult(intent, REQUEST_DEFAULT_DIALER)
    }
}
