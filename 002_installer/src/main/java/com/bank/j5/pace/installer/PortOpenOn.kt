package com.bank.j5.pace.installer

/** Checks whether the host's port answers, using the subnet's network. */
internal fun portOpenOn(host: String, subnet: CarFinder.Subnet): Boolean =
    CarFinder.portOpen(host, subnet.network, 800)
