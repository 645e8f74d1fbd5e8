package com.bank.j5.pace.installer

/** Removes the installed app from the car. */
internal fun uninstallOutcome(link: CarLink): CarLink.Outcome = link.uninstall()
