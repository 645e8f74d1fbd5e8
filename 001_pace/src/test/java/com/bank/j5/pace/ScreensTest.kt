package com.bank.j5.pace

import android.content.DialogInterface
import android.os.SystemClock
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.bank.j5.pace.PaceHarness.app
import com.bank.j5.pace.PaceHarness.car
import com.bank.j5.pace.PaceHarness.drive
import com.bank.j5.pace.PaceHarness.find
import com.bank.j5.pace.PaceHarness.idle
import com.bank.j5.pace.PaceHarness.open
import com.bank.j5.pace.PaceHarness.park
import com.bank.j5.pace.PaceHarness.run
import com.bank.j5.pace.PaceHarness.shown
import com.bank.j5.pace.PaceHarness.startHud
import com.bank.j5.pace.PaceHarness.texts
import com.bank.j5.pace.PaceHarness.window
import com.bank.j5.pace.data.VhalConstants
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Jobs 2, 3 and 9: the main screen, the trip history and the language choice. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PaceHarness.DATA])
class ScreensTest {

    /**
     * Screens opened with open stay in front until closed here.
     */
    @After fun close() = PaceHarness.closeAll()

    private fun str(id: Int) = app.getString(id)

    @Test fun theMainScreenShowsBatteryAndTripAndItsControlsAct() {
        val car = car()
        // About 5.5 km using 1 % of the pack, then parked.
        car.drive(100, 200.0, 80.0, 79.0)
        car.park()
        val screen = open(MainActivity::class.java).get()
        val page = screen.window.decorView
        val shown = texts(page)
        assertTrue("79 %" in shown)
        // 79 % lasts 79 times as far as the 1 % just used.
        val range = shown.single { it.endsWith(str(R.string.km_left)) }.substringBefore(' ').toDouble()
        // 79 × 5.56 / 0.99 is about 444 km, give or take 6 km.
        assertEquals(79 * app.trip.stats.value.distanceKm / 0.99, range, 6.0)
        assertTrue(shown.any { it.startsWith(str(R.string.trip_last)) })

        // Reset trip asks first.
        find(page, str(R.string.reset_trip)).performClick()
        // Nothing is reset until the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(app.trip.stats.value.active)
        assertTrue(str(R.string.trip_empty) in texts(page))

        // A HUD window setting goes to Prefs.
        (find(page, str(R.string.autostart)).parent as LinearLayout).let { it.getChildAt(it.childCount - 1) }.performClick()
        assertFalse(app.prefs.current.autoStart)

        // The link is found by its content description, not by shown text.
        find(page, str(R.string.see_all_desc)).performClick()
        assertEquals(TripHistoryActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        find(page, str(R.string.donate_footer_desc)).performClick()
        // The donate text shows in a dialog, not on the page.
        assertTrue(str(R.string.donate_body) in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test fun theAccRowShowsTheAssistedShareAndASavedCapacityRangesAtOnce() {
        val car = car()
        car.set(VhalConstants.VCU_GEAR, 4)
        // 100 s by hand, then 100 s with ACC in control: 5.6 km at 100 km/h on 1 % of the pack.
        for (s in 1..200) {
            // ACC is in control only from the 101st second.
            car.set(VhalConstants.ACC_MODE, if (s > 100) 3 else 0)
            // Integer division takes 65.20 % down to 64.20 %, one point over 200 s.
            car.set(VhalConstants.BMS_SOC_DISP, 6520 - s / 2)
            // Ten 100 ms samples at 1600, that is 100 km/h, for each second.
            repeat(10) { car.set(VhalConstants.DISPLAY_VEHICLE_SPEED, 1600); run(100) }
        }
        car.park()
        val page = open(MainActivity::class.java).get().window.decorView
        // 100 of 200 seconds under ACC gives 50 %.
        assertTrue("50 %" in texts(page))

        // Parked, with no new battery reading, a saved capacity shows in the range at once.
        fun range() = texts(page).single { it.endsWith(str(R.string.km_left)) }.substringBefore(' ').toDouble()
        val before = range()
        // The capacity field is the only EditText shown.
        shown(page).filterIsInstance<EditText>().single().setText("64.5")
        find(page, str(R.string.save)).performClick()
        // The range is expected to scale by 64.5 / 58.9 without a new battery reading.
        assertEquals(before * 64.5 / 58.9, range(), 1.0)
    }

    @Test fun theHistoryListsEachMonthWithItsTotalsAndTrips() {
        val car = car()
        // The wall clock is set so the first trip falls in March 2026.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-03-15T12:00:00Z").toEpochMilli())
        val history = open(TripHistoryActivity::class.java).get()
        val list = shown(history.window.decorView).filterIsInstance<ListView>().single()
        // Each position is rendered through the adapter, so rows off-screen are read too.
        fun rows() = (0 until list.adapter.count).flatMap { texts(list.adapter.getView(it, null, list)) }
        assertEquals(listOf(str(R.string.recent_empty)), rows())

        // 10 s at 120 km/h is about 0.33 km.
        car.drive(10, 120.0, 80.0, 79.9)
        car.park()
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-04-15T12:00:00Z").toEpochMilli())
        // 12 s at 120 km/h is 0.4 km, in April.
        car.drive(12, 120.0, 79.9, 79.8)
        car.park()
        val rows = rows()
        // Month headings come newest first.
        assertEquals(listOf("April 2026", "March 2026"), rows.filter { it.endsWith(" 2026") })
        assertEquals(2, rows.count { it.endsWith("1 trip") })
        // Each trip shows a distance under one km.
        assertEquals(2, rows.count { Regex(", 0\\.\\d km").containsMatchIn(it) })
    }

    @Test fun choosingThaiAppliesToTheScreenAndRebuildsTheHud() {
        startHud()
        val before = window()!!
        assertTrue(str(R.string.hud_no_car_data) in texts(before))
        val screen = open(MainActivity::class.java)
        // The language is picked by the label the screen shows for it.
        find(screen.get().window.decorView, "ไทย").performClick()
        idle()
        assertTrue("ทริป" in texts(screen.get().window.decorView))
        // The HUD window is replaced by a new instance, not changed in place.
        assertNotSame(before, window())
        assertTrue("ไม่มีข้อมูลรถ" in texts(window()!!))
    }
}
