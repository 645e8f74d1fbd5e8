/*
 * Suspending wrapper that returns the result of grant on the given link.
 */
package com.bank.j5.pace.installer

internal suspend fun grantLink(link: CarLink) = link.grant()
