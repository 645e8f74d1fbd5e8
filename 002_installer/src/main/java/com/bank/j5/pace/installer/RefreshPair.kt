package com.bank.j5.pace.installer

/** Reads the car's identity and install state. */
internal fun refreshPair(link: CarLink): Pair<CarLink.Identity, CarLink.Installed?> =
    link.identity() to link.installed()
