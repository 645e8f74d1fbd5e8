package com.bank.j5.pace

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.bank.j5.pace.data.VhalConstants
import com.bank.j5.pace.service.HudOverlayService
import java.time.Duration
import kotlin.math.roundToInt
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.car.CarServiceStandIn

/**
 * What the job tests share: the App Robolectric built from the manifest, the car stand-in, the
 * main looper's clock, and the screens and HUD they open (closed again by [closeAll], since
 * HudOverlayService keeps its running flag and screen count in its companion).
 */
object PaceHarness {
    /**
     * Given to `@Config(instrumentedPackages)`: Robolectric then also runs the data package's
     * System.currentTimeMillis on its clock, so wall time and elapsed time move together as on the
     * car (TripTracker feeds wall time to TripMeter but ticks on the looper).
     */
    const val DATA = "com.bank.j5.pace.data"

    val app: App get() = RuntimeEnvironment.getApplication() as App

    private val open = ArrayList<() -> Unit>()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] of the looper's clock pass, running what falls due. */
    fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A car with every property the app reads; the App started before it, so it connects anew. */
    fun car(): CarServiceStandIn = CarServiceStandIn.install(app).configure(
        VhalConstants.ALL.map { it.id },
        continuous = VhalConstants.ALL.filter { it.continuous }.map { it.id }.toSet(),
    ).also { app.vehicle.restart(); idle() }

    /** [seconds] in D at [kmh], the charge falling evenly from [soc0] to [soc1] %. */
    fun CarServiceStandIn.drive(seconds: Int, kmh: Double, soc0: Double, soc1: Double) {
        set(VhalConstants.VCU_GEAR, 4)
        for (s in 1..seconds) {
            set(VhalConstants.DISPLAY_VEHICLE_SPEED, (kmh * 16).roundToInt())
            set(VhalConstants.BMS_SOC_DISP, ((soc0 + (soc1 - soc0) * s / seconds) * 100).roundToInt())
            run(1_000)
        }
    }

    /** Stops and shifts into P; TripTracker's next tick ends the trip. */
    fun CarServiceStandIn.park() {
        set(VhalConstants.DISPLAY_VEHICLE_SPEED, 0)
        set(VhalConstants.VCU_GEAR, 1)
        run(1_000)
    }

    /** Starts [cls] as the launcher would and keeps it in front until [closeAll]. */
    fun <T : Activity> open(cls: Class<T>): ActivityController<T> {
        val c = Robolectric.buildActivity(cls).setup()
        open += { if (!c.get().isDestroyed) c.pause().stop().destroy() }
        idle()
        return c
    }

    /** HudOverlayService created as startForegroundService creates it, with the overlay permission. */
    fun startHud(): ServiceController<HudOverlayService> {
        ShadowSettings.setCanDrawOverlays(true)
        val c = Robolectric.buildService(HudOverlayService::class.java).create()
        open += { if (HudOverlayService.running.value) c.destroy() }
        idle()
        return c
    }

    /** Delivers [intent] to the service as a start command. */
    fun ServiceController<HudOverlayService>.send(intent: Intent) {
        withIntent(intent).startCommand(0, 1)
        idle()
    }

    /** The HUD's window ("Pace") among the windows added through the WindowManager, or null. */
    fun window(title: String = "Pace"): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.title == title }

    /** [v] and every view under it, leaving out what is not shown. */
    fun shown(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** Every text and content description shown in [v]'s tree. */
    fun texts(v: View): List<String> =
        shown(v).flatMap { listOfNotNull((it as? TextView)?.text?.toString(), it.contentDescription?.toString()) }

    /** The view in [root]'s tree showing [text], or described by it. */
    fun find(root: View, text: String): View =
        shown(root).firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            ?: throw AssertionError("no view shows \"$text\" in ${texts(root)}")

    fun closeAll() {
        open.reversed().forEach { it() }
        open.clear()
        // A sheet left showing never reports itself gone.
        HudOverlayService.stepAside(false)
    }
}
