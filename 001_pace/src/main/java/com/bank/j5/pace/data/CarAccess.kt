package com.bank.j5.pace.data

/** Whether the car's properties are reachable. */
enum class CarAccess {
    CONNECTING,
    OK,
    /**
     * Both denial states send the HUD straight to no-data.
     */
    VENDOR_DENIED,
    NO_CAR_SERVICE,
}
