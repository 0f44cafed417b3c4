package com.oblebex.rider.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

/** The app's settings page. */
object PermissionUtil {
    fun GoToSetting(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }
}

/** Other apps on the phone. */
object AppInfoUtil {
    /** The companion app that upgrades P2 power meters. */
    const val OBLEBEX_PKG_NAME = "com.oblebex.app"

    fun isOBLEBEXInstalled(activity: Activity): Boolean = try {
        activity.packageManager.getPackageInfo(OBLEBEX_PKG_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

object IntentUtil {
    fun launchApp(activity: Activity, packageName: String) {
        activity.packageManager.getLaunchIntentForPackage(packageName)?.let { activity.startActivity(it) }
    }
}

/** What the device's charge state allows. */
object ChargeStateUtil {
    private const val CHARGING = 1

    /** Whether the device is off charge, so its menus can be used. */
    fun isAbortChargeTime(chargeState: Int, time: Long?): Boolean = chargeState != CHARGING
}
