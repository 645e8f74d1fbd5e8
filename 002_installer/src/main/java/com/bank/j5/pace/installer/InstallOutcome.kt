package com.bank.j5.pace.installer

import kotlin.jvm.internal.Ref

/** Installs the bundled APK on the car, reporting progress to the UI. */
internal fun installOutcome(
    link: CarLink,
    apk: MainActivity.Bundled,
    lastShown: Ref.IntRef,
    activity: MainActivity,
): CarLink.Outcome = link.install(apk.file, InstallProgressListener(lastShown, activity))
