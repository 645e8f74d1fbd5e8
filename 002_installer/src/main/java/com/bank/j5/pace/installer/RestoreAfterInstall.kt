/*
 * Restores the tile after an install if it has not appeared. For a fresh install, it polls every
 * 500 ms for up to 6000 ms, then restores with no spot. For a reinstall, it checks after 2.5 s and
 * again 1.5 s later, restoring to the previous spot.
 */
package com.bank.j5.pace.installer

import kotlinx.coroutines.delay

internal suspend fun restoreAfterInstall(wasInstalled: Boolean, link: CarLink, before: CarLink.Spot?) {
    if (!wasInstalled) {
        // Wait (up to 6 s) for the tile to show.
        var waited = 0
        while (!link.hasTile() && waited < 6000) { delay(500); waited += 500 }
        if (!link.hasTile()) link.restoreTile(null)
    } else {
        delay(2500)
        if (!link.hasTile()) link.restoreTile(before)
        delay(1500)
        if (!link.hasTile()) link.restoreTile(before)
    }
}
