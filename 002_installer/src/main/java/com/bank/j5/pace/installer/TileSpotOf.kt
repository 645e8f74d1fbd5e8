/*
 * Suspending wrapper that returns the link's current tile spot, which may be null.
 */
package com.bank.j5.pace.installer

internal suspend fun tileSpotOf(link: CarLink): CarLink.Spot? = link.tileSpot()
