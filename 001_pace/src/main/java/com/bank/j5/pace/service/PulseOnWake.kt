package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView

/** Pulses the hud on every wake event. */
internal suspend fun pulseOnWake(app: App, hudView: FloatingHudView): Nothing =
    app.vehicle.wake.collect(PulseCollector(hudView))
