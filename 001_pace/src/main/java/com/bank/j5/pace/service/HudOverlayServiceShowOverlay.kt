package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.showOverlay(
    service: HudOverlayService,
    app: App,
    hudView: FloatingHudView,
    fg: ForegroundWatcher,
) {
    // Each part runs in its own coroutine, so one that suspends or collects forever never holds up
    // the others.
    launch { showOverlayPart1(app, service, hudView) }
    launch { showOverlayPart2(app, hudView) }
    launch { showOverlayPart3(hudView) }
    launch { showOverlayPart4(hudView) }
    launch { showOverlayPart5(app, fg, service, hudView) }
    launch { showOverlayPart6(app, service, hudView) }
    launch { service.collectHud(app, hudView) }
}
