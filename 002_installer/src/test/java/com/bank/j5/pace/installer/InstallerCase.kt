package com.bank.j5.pace.installer

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.adb.HeadUnitStandIn

/**
 * What the installer's tests share: head units on loopback addresses (closed after each test),
 * the phone's networks, and a user's taps on the screen. Each test keeps to its own /24 of
 * 127.0.0.0/8, so a search never meets another test's head unit.
 */
@RunWith(RobolectricTestRunner::class)
abstract class InstallerCase {
    private val units = mutableListOf<HeadUnitStandIn>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @After fun closeUnits() = units.forEach { it.close() }

    /** A head unit answering at [host] on the port [CarLink] dials. */
    fun unit(host: String, device: String = HeadUnitStandIn.CAR_DEVICE): HeadUnitStandIn =
        HeadUnitStandIn(host, CarLink.PORT, device).start().also { units += it }

    /** The phone's networks, one for each address with its prefix ("127.0.1.1/24"); none: offline. */
    fun networks(vararg addresses: String) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.clearAllNetworks()
        addresses.forEachIndexed { i, address ->
            val network = ShadowNetwork.newInstance(100 + i)
            cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
        }
    }

    /** The installer as the launcher opens it. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** Whether some text on screen in [root] contains [text]. */
    fun shown(root: View, text: String): Boolean =
        views(root).any { it is TextView && it.isShown && text in it.text.toString() }

    /** Taps the text [text] in [root] as a user would: the nearest view around it that takes taps. */
    fun tap(root: View, text: String) {
        val target = views(root).filter { it is TextView && it.isShown && it.text.toString() == text }
            .mapNotNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull(View::hasOnClickListeners) }
            .firstOrNull() ?: error("nothing to tap shows \"$text\"")
        target.performClick()
        idle()
    }

    fun MainActivity.tap(text: String) = tap(window.decorView, text)
    fun MainActivity.shows(text: String) = shown(window.decorView, text)

    /** Types [address] into "Link by address" (opening it first) and taps "Link". */
    fun MainActivity.type(address: String) {
        val field = views(window.decorView).filterIsInstance<EditText>().single()
        if (!field.isShown) tap(getString(R.string.row_address))
        field.setText(address)
        tap(getString(R.string.btn_connect))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until [done] holds (15 s at most): the app's steps run on IO threads. */
    fun until(what: () -> String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
            Thread.sleep(30)
            idle()
        }
    }

    /** Waits for the screen to reach a [T] state. */
    inline fun <reified T : MainActivity.Ui> MainActivity.await(): T {
        until({ "${T::class.simpleName}, at ${(ui as? MainActivity.Ui.Failed)?.body ?: ui::class.simpleName}" }) { ui is T }
        return ui as T
    }

    companion object {
        const val PACE = CarLink.PACE
    }
}
