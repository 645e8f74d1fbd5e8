package com.bank.j5.pace.service

import com.bank.j5.pace.App
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Follows the dock-in-AA setting: watches the foreground while it is on, undocks otherwise. */
internal suspend fun HudOverlayService.watchDockSettings(
    app: App,
    watcher: ForegroundWatcher,
) = app.prefs.settings
    .map { it.dockInAa }
    .distinctUntilChanged()
    .collect { enabled ->
        // A stopped watcher reports Android Auto as not in front, which undocks the HUD (DockJob).
        if (enabled) watcher.start(scope) else watcher.stop()
    }
