/*
 * Calls the service's relocalize on each language value it receives, whichever language that is.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.prefs.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageRelocalizer(private val service: HudOverlayService) : FlowCollector<AppLanguage> {
    override suspend fun emit(value: AppLanguage) = service.relocalize()
}
