/*
 * Calls closeLink before replacing the activity's link, then saves host under the "last_host"
 * preference.
 */
package com.bank.j5.pace.installer

internal suspend fun MainActivity.connectFinish(link: CarLink, host: String) {
    closeLink()
    this.link = link
    prefs.edit().putString("last_host", host).apply()
}
