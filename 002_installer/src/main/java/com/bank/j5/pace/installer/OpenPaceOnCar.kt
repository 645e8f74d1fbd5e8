package com.bank.j5.pace.installer

/** Opens PACE on the car. */
internal fun openPaceOnCar(link: CarLink) {
    // openOnCar runs this on the IO dispatcher and ignores its failures.
    link.openPace()
}
