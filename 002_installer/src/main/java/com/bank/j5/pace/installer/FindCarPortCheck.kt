package com.bank.j5.pace.installer

internal suspend fun findCarPortCheck(last: String, subnet: CarFinder.Subnet): Boolean {
    // Result of CarFinder.portOpen for this address on the subnet's network.
    return CarFinder.portOpen(last, subnet.network, 800)
}
