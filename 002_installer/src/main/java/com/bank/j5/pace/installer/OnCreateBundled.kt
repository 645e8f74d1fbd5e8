package com.bank.j5.pace.installer

/** Loads the bundled APK. */
internal fun onCreateBundled(activity: MainActivity): MainActivity.Bundled = activity.loadBundled()
