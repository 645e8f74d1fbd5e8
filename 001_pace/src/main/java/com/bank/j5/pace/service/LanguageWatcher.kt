package com.bank.j5.pace.service

import com.bank.j5.pace.App
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Relocalizes the service whenever the chosen language changes. */
internal suspend fun HudOverlayService.watchLanguage(app: App) =
    app.prefs.settings.map { it.language }.distinctUntilChanged().collect(LanguageRelocalizer(this))
