package com.bank.j5.pace.installer

/** Loads the bundled APK. */
private fun onCreateBundled(activity: MainActivity): MainActivity.Bundled = activity.loadBundled()
