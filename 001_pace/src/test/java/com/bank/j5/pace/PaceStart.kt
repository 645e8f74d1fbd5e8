package com.bank.j5.pace

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import com.bank.j5.pace.PaceHarness.app
import com.bank.j5.pace.PaceHarness.car
import com.bank.j5.pace.PaceHarness.find
import com.bank.j5.pace.PaceHarness.idle
import com.bank.j5.pace.PaceHarness.run
import com.bank.j5.pace.PaceHarness.send
import com.bank.j5.pace.data.VhalConstants
import com.bank.j5.pace.service.HudOverlayService
import java.io.File
import kotlin.math.roundToInt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import stubs.car.CarServiceStandIn

/**
 * The README's start command: Pace started as Android starts it, on a portrait head unit whose
 * car is the car-service stand-in, which plays a short drive; saves what a user sees of the main
 * screen and of the HUD window as PNG files under target/ and prints their paths. Not a test:
 * surefire leaves it out unless asked for with -Dtest=PaceStart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PaceHarness.DATA], qualifiers = "w540dp-h960dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaceStart {

    private val out = File(System.getProperty("basedir", "."), "target").apply { mkdirs() }

    @Test fun start() {
        // The head unit's clock, so trips carry today's date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // The car (with the automotive feature), and the overlay permission the installer grants.
        val car = car()
        ShadowSettings.setCanDrawOverlays(true)
        car.set(VhalConstants.VCU_GEAR, 1)
        car.set(VhalConstants.BMS_SOC_DISP, 8240)
        car.set(VhalConstants.ENV_OUTSIDE_TEMPERATURE, 31f)

        // The launcher opens the manifest's launcher activity, whose switch starts the HUD.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        (find(main.get().window.decorView, app.getString(R.string.floating_window)).parent as LinearLayout)
            .let { it.getChildAt(it.childCount - 1) }.performClick()
        val hud = Robolectric.buildService(HudOverlayService::class.java, shadowOf(app).nextStartedService).create()
        // The driver goes back to the car's home screen; the main screen waits behind it.
        main.pause().stop()
        idle()

        play(car, hud)

        main.restart().resume().visible()
        run(1_000)
        val screen = save(main.get().window.decorView, "pace-main.png")
        val window = File(out, "pace-hud.png")
        File(hud.get().cacheDir, "hud.png").copyTo(window, overwrite = true)
        println("Main screen: ${screen.absolutePath}")
        println("HUD window:  ${window.absolutePath}")
        main.pause().stop().destroy()
        hud.destroy()
    }

    /** Moves off, drives with ACC engaged (snapshotting the HUD), ACC drops out, parks. */
    private fun play(car: CarServiceStandIn, hud: ServiceController<HudOverlayService>) {
        var soc = 82.4
        fun second(kmh: Double) {
            soc -= kmh / 3600 * 0.27 // about 16 kWh/100 km of the 58.9 kWh pack
            car.set(VhalConstants.DISPLAY_VEHICLE_SPEED, (kmh * 16).roundToInt())
            car.set(VhalConstants.BMS_SOC_DISP, (soc * 100).roundToInt())
            run(1_000)
        }
        car.set(VhalConstants.VCU_GEAR, 4)
        for (s in 1..20) second(5.0 * s)
        // ACC takes over at 110 km/h with lane centring, gap 3.
        car.set(VhalConstants.ACC_SET_SPEED, 220)
        car.set(VhalConstants.ACC_TIME_GAP, 3)
        car.set(VhalConstants.ACC_MODE, 3)
        car.set(VhalConstants.ICA_MODE, 2)
        for (s in 1..180) second(100.0 + minOf(s, 10))
        hud.send(Intent(HudOverlayService.ACTION_SNAPSHOT))
        run(500)
        // The driver brakes: ACC drops out, the HUD holds it paused, then slows to a stop.
        car.set(VhalConstants.ACC_MODE, 1)
        car.set(VhalConstants.ICA_MODE, 0)
        for (s in 1..22) second(110.0 - 5 * s)
        car.set(VhalConstants.VCU_GEAR, 1)
        run(2_000)
    }

    /** [v] drawn at its size into [name] under target/. */
    private fun save(v: View, name: String): File {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return File(out, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
