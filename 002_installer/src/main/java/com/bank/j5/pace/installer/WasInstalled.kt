package com.bank.j5.pace.installer

/** Reads the install state back from the car. */
private fun wasInstalled(link: CarLink): CarLink.Installed = link.installed()
