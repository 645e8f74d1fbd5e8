/*
 * Tries to connect to one host on the given subnet and reports whether a match was found. A thrown
 * exception counts as no match. A Connected outcome is stored in result and returns true. A
 * WrongDevice outcome is stored in wrong and returns false.
 */
package com.bank.j5.pace.installer

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.findCarConnect(
    host: String,
    subnet: CarFinder.Subnet,
    result: Ref.ObjectRef<MainActivity.Ui>,
    wrong: Ref.ObjectRef<MainActivity.Ui.WrongDevice>,
    activity: MainActivity,
): Boolean {
    val outcome = runCatching { activity.connect(host, subnet) }.getOrNull()
    return when (outcome) {
        is MainActivity.Ui.Connected -> { result.element = outcome; true }
        is MainActivity.Ui.WrongDevice -> { wrong.element = outcome; false }
        else -> false
    }
}
