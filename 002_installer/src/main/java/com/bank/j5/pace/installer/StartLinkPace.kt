/*
 * Suspending wrapper that returns whatever startPace yields for the link.
 */
package com.bank.j5.pace.installer

internal suspend fun startLinkPace(link: CarLink) = link.startPace()
