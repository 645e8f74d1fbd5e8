package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.combine

// Dock state of the HUD, driven by the settings, whether Android Auto is in front and the
// slot-picker preview. While the preview is open the dock is forced on; otherwise the
// settings decide.
internal class DockJob(
    private val app: App,
    private val watcher: ForegroundWatcher,
    private val service: HudOverlayService,
    private val hudView: FloatingHudView,
) {
    suspend fun execute() {
        // A change in any one source re-applies the dock using the latest value of each source.
        // Nothing is applied until all three have emitted once.
        combine(app.prefs.settings, watcher.aaInFront, service.previewDocked) { s, aaInFront, preview -> Triple(s, aaInFront, preview) }
            .collect { (s, aaInFront, preview) ->
                if (preview) {
                    // The preview turns all three flags on, so the slot picker shows the dock at
                    // dockSlot whatever the settings say.
                    hudView.setDock(true, true, true, s.dockSlot)
                } else {
                    hudView.setDock(s.dockInAa, aaInFront, s.docked, s.dockSlot)
                }
            }
    }
}
