/*
 * Starts HudOverlayService in a landscape Robolectric window and checks its overlay window, its
 * start commands and the boot receiver. Windows are found by title among those added through the
 * WindowManager, and the looper clock is advanced with run so timed hides, previews and snapshots
 * come due. After each test closeAll destroys what was opened, because the service's running flag
 * and screen count outlive one test.
 */
package com.bank.j5.pace

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.bank.j5.pace.PaceHarness.app
import com.bank.j5.pace.PaceHarness.car
import com.bank.j5.pace.PaceHarness.idle
import com.bank.j5.pace.PaceHarness.run
import com.bank.j5.pace.PaceHarness.send
import com.bank.j5.pace.PaceHarness.startHud
import com.bank.j5.pace.PaceHarness.texts
import com.bank.j5.pace.PaceHarness.window
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.VhalConstants
import com.bank.j5.pace.service.HudOverlayService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** Jobs 4 to 6: the floating HUD, the service's intents, and the start after boot. */
// A screen wide enough that the HUD card is not held at its edge.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PaceHarness.DATA], qualifiers = "w1280dp-h720dp-land-mdpi")
class HudTest {

    /**
     * Without this, a service or screen left from one test would still count in the next.
     */
    @After fun close() = PaceHarness.closeAll()

    /**
     * Both down time and event time are set to [at], with x and y relative to the view.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, at: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0))

    @Test fun theHudFollowsTheCarMovesWhenDraggedOpensSettingsAndStopsFromItsNotification() {
        val car = car()
        val hud = startHud()
        val view = window()!!
        val params = view.layoutParams as WindowManager.LayoutParams
        // Idle, it steps aside while one of Pace's own screens is in front.
        val screen = PaceHarness.open(MainActivity::class.java)
        // The half second lets the HUD see the screen in front before its alpha is read.
        run(500)
        assertEquals(0f, params.alpha, 0f)
        screen.pause().stop().destroy()
        run(500)
        assertEquals(1f, params.alpha, 0f)

        // 240 half-km/h shows as "120"; ACC mode 3 is expected to show "ACC".
        car.set(VhalConstants.ACC_SET_SPEED, 240)
        car.set(VhalConstants.ACC_MODE, 3)
        run(1_000)
        assertTrue(texts(view).containsAll(listOf("120", "ACC")))

        // A drag moves the window and saves its centre.
        val cx = params.x + params.width / 2
        val cy = params.y + params.height / 2
        val t = SystemClock.uptimeMillis()
        // The finger goes from (20, 20) to (−80, −30), a move of −100 and −50, which the saved
        // centre and the window must both follow.
        touch(view, MotionEvent.ACTION_DOWN, 20f, 20f, t)
        touch(view, MotionEvent.ACTION_MOVE, -80f, -30f, t + 50)
        touch(view, MotionEvent.ACTION_UP, -80f, -30f, t + 100)
        assertEquals(listOf(cx - 100, cy - 50), app.prefs.current.run { listOf(hudCx, hudCy) })
        // The window's own centre moves too, not just the saved preference.
        assertEquals(cx - 100, params.x + params.width / 2)

        // A double tap opens the settings screen.
        for (at in listOf(t + 1_000, t + 1_200)) {
            touch(view, MotionEvent.ACTION_DOWN, 20f, 20f, at)
            touch(view, MotionEvent.ACTION_UP, 20f, 20f, at + 50)
        }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The notification's stop action ends the service, which takes its window along.
        val stop = shadowOf(hud.get()).lastForegroundNotification.actions.single().actionIntent
        // The stop action's PendingIntent carries the intent the notification would send; it is
        // delivered as a start command.
        hud.send(shadowOf(stop).savedIntent)
        assertTrue(shadowOf(hud.get()).isStoppedBySelf)
        // The stopSelf request is only recorded, so the controller runs the teardown the system
        // would run next.
        hud.destroy()
        assertFalse(HudOverlayService.running.value)
        assertNull(window())
    }

    @Test fun previewsOverrideTheHudForTheirSecondsAndSnapshotWritesHudPng() {
        car()
        val hud = startHud()
        fun shown() = texts(window()!!)
        val ended = app.getString(R.string.hud_trip_ended)
        // A ride preview of 12.3 km held for three seconds.
        hud.send(Intent(HudOverlayService.ACTION_PREVIEW_RIDE).putExtra("km", 12.3f).putExtra("seconds", 3))
        run(1_000)
        assertTrue(shown().containsAll(listOf("12.3", ended)))
        // By four seconds after it was sent, the preview's time is up and the trip-ended text is
        // gone.
        run(3_000)
        assertFalse(ended in shown())

        // Mode 3 again shows "ACC", this time from the intent's extras and not from the car.
        hud.send(Intent(HudOverlayService.ACTION_PREVIEW).putExtra("speed", 110).putExtra("mode", 3).putExtra("seconds", 3))
        run(1_000)
        assertTrue(shown().containsAll(listOf("110", "ACC")))
        // Then the live car takes over: assist just dropped out, so the HUD shows it paused.
        run(3_000)
        assertTrue(app.getString(R.string.hud_acc_off) in shown())

        val png = File(hud.get().cacheDir, "hud.png")
        // The PNG is written later, not while the command is handled, so it is absent at first and
        // present 300 ms on.
        hud.send(Intent(HudOverlayService.ACTION_SNAPSHOT))
        assertFalse(png.exists())
        run(300)
        assertTrue(png.length() > 0)
    }

    @Test fun dockSlotIntentsSetOrResetTheSlotAndInvalidOnesAreRejected() {
        val hud = startHud()
        fun slot(vararg extras: Pair<String, Int>) =
            hud.send(Intent(HudOverlayService.ACTION_DOCK_SLOT).apply { extras.forEach { putExtra(it.first, it.second) } })
        // Only x and y are given; the expected slot has them as 100 and 900.
        slot("x" to 100, "y" to 900)
        val moved = DockSlot(100, 900, 700, 249, 32)
        assertEquals(moved, app.prefs.current.dockSlot)
        // The HUD's slot outline follows.
        assertEquals(listOf(100, 900), (window("Pace slot")!!.layoutParams as WindowManager.LayoutParams).run { listOf(x, y) })
        // A width of 100 on its own is rejected, so the slot stays as it was.
        slot("w" to 100)
        assertEquals(moved, app.prefs.current.dockSlot)
        // reset puts DockSlot.DEFAULT back whatever the slot held.
        hud.send(Intent(HudOverlayService.ACTION_DOCK_SLOT).putExtra("reset", true))
        assertEquals(DockSlot.DEFAULT, app.prefs.current.dockSlot)
    }

    @Test fun afterBootTheHudStartsOnlyWithAutoStartAndTheOverlayPermission() {
        // Each call takes the next started service off Robolectric's queue, so an earlier start
        // cannot answer a later check.
        fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): String? {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            return shadowOf(app).nextStartedService?.component?.className
        }
        // Without the overlay permission nothing starts after boot.
        assertNull(boot())
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(HudOverlayService::class.java.name, boot())
        // A package update starts the HUD just as a boot does.
        assertEquals(HudOverlayService::class.java.name, boot(Intent.ACTION_MY_PACKAGE_REPLACED))
        app.prefs.setAutoStart(false)
        // With autoStart off, nothing starts even with the permission.
        assertNull(boot())
    }
}
