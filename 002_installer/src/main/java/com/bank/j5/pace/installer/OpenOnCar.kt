package com.bank.j5.pace.installer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens PACE on the car on the IO dispatcher; any failure is caught and ignored.
 */
internal suspend fun openOnCar(link: CarLink) {
    // runCatching also catches CancellationException, so a cancelled open is swallowed as well.
    runCatching { withContext(Dispatchers.IO) { openPaceOnCar(link) } }
}
