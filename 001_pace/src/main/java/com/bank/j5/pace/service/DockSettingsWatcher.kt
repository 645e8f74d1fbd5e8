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
        if (enabled) watcher.startWatching(contextId = "hud", roots = hudRoots(), onForeground = { dockToAaTask() }, onBackground = { undockFromTask() })
        else { watcher.stop(); undockFromTask() }
    }
