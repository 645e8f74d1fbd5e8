package com.bank.j5.pace

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.bank.j5.pace.service.HudOverlayService

/**
 * Starts the HUD overlay after a reboot or an app update when auto-start is enabled.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only boot completion and this app's own update start the HUD; every other action returns
        // early.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // Application.onCreate runs before any receiver, so prefs is already set here.
        val app = context.applicationContext as App
        if (!app.prefs.current.autoStart) return

        // Without the overlay permission the HUD can't be shown.
        if (!Settings.canDrawOverlays(context)) {
            Log.w("JaecooHUD", "Boot: overlay permission missing, HUD not started")
            return
        }

        try {
            HudOverlayService.start(context)
            Log.i("JaecooHUD", "Boot: HUD service started ($action)")
        } catch (t: Throwable) {
            Log.e("JaecooHUD", "Boot: failed to start HUD service", t)
        }
    }
}
