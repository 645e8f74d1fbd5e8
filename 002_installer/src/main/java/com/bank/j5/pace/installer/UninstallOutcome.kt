package com.bank.j5.pace.installer

/** Removes the installed app from the car. */
private fun uninstallOutcome(link: CarLink): CarLink.Outcome = link.uninstall()
