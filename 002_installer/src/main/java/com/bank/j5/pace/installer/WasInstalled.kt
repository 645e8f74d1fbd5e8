package com.bank.j5.pace.installer

/** Reads the install state back from the car. */
internal fun wasInstalled(link: CarLink): CarLink.Installed? = link.installed()
