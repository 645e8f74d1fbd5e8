/*
 * Opens the system settings screens where the overlay and usage-access permissions are granted.
 * When the device has no activity for an intent, a long toast is shown instead of the app
 * crashing.
 */
package com.bank.j5.pace

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

/**
 * Permission requests. These can't use the normal runtime-permission flow because
 * they are *special* permissions granted in system settings.
 */
object Permissions {
    fun requestOverlay(a: Activity) {
        try {
            // The package: URI points the overlay settings at this app's own entry.
            a.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${a.packageName}")
                )
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(a, a.getString(R.string.no_overlay_screen), Toast.LENGTH_LONG).show()
        }
    }

    fun requestUsageAccess(a: Activity) {
        try {
            // No package URI is passed here, so the general usage-access settings screen opens.
            a.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(a, a.getString(R.string.no_usage_screen), Toast.LENGTH_LONG).show()
        }
    }
}
