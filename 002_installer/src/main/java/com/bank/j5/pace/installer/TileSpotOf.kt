package com.bank.j5.pace.installer

/**
 * Returns link.tileSpot(), a Spot that restoreTile accepts.
 */
private suspend fun tileSpotOf(link: CarLink): CarLink.Spot = link.tileSpot()
