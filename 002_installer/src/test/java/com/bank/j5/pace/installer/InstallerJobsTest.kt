package com.bank.j5.pace.installer

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.EditText
import com.bank.j5.pace.installer.MainActivity.Ui
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.adb.InstalledPackage

/** The installer's seven jobs, each run from its start on the screen against a head unit. */
class InstallerJobsTest : InstallerCase() {

    @Test fun `find the car - no network, nothing answering, then the car`() {
        networks()
        val a = open()
        a.tap("Find my car")
        a.await<Ui.NoNetwork>()
        networks("127.0.1.1/24")
        a.tap("Search again")
        assertEquals(listOf("127.0.1.0/24"), a.await<Ui.NotFound>().subnets.map { it.label })
        assertTrue(a.shows(a.getString(R.string.check_wireless)))
        // Past the first round of probes.
        unit("127.0.1.77")
        a.tap("Search again")
        assertEquals("X9H", a.await<Ui.Connected>().identity.model)
        assertEquals("127.0.1.77", a.link?.host)
        // The next search tries the last car first, before lower addresses.
        unit("127.0.1.5")
        val b = open()
        b.tap("Find my car")
        b.await<Ui.Connected>()
        // Both .5 and .77 answer now, so getting .77 shows that the new activity reused the link
        // the first one stored.
        assertEquals("127.0.1.77", b.link?.host)
    }

    @Test fun `link by address - a malformed one links nothing, a good one links and is remembered`() {
        unit("127.0.2.9")
        networks("127.0.2.1/24")
        val a = open()
        // 999 is outside 0..255, so the address is refused before any dial: the screen stays
        // `Idle` with no link.
        a.type("999.1.2.3")
        assertTrue(a.shows(a.getString(R.string.address_invalid)))
        assertTrue(a.ui is Ui.Idle)
        assertNull(a.link)
        // A host that takes the link and hangs up unanswered, replaced at once by the car: the
        // replaced attempt shows nothing when it fails.
        ServerSocket(CarLink.PORT, 1, InetAddress.getByName("127.0.2.8")).use { mute ->
            val hangUp = thread { mute.accept().use { Thread.sleep(1_500) } }
            // This first attempt reaches a host that accepts the connection and never answers. The
            // second address, typed with surrounding spaces, must be trimmed to reach the car.
            a.type("127.0.2.8")
            a.type(" 127.0.2.9 ")
            a.await<Ui.Connected>()
            // The hang-up ends the replaced attempt; the extra sleep and idle let any late failure
            // reach the screen before the checks.
            until({ "the hang-up" }) { !hangUp.isAlive }
            Thread.sleep(500)
            idle()
        }
        a.await<Ui.Connected>()
        assertFalse(a.shows(a.getString(R.string.address_invalid)))
        assertEquals("127.0.2.9", a.link?.host)
        val again = open()
        // A fresh activity pre-fills the address field with the last address that linked.
        assertEquals("127.0.2.9", views(again.window.decorView).filterIsInstance<EditText>().single().text.toString())
    }

    @Test fun `identity - name, both versions and the notes, or the wrong device`() {
        val car = unit("127.0.3.9")
        car.packages[PACE] = InstalledPackage(PACE, 0, "0.9")
        car.properties["ro.build.fingerprint"] = "X9/x9h_ms/x9h_ms:12/SD1A.210817.040/builder.20270101.000000:user/dev-keys"
        unit("127.0.3.10", device = "other")
        networks("127.0.3.1/24")
        val a = open()
        a.type("127.0.3.9")
        a.await<Ui.Connected>()
        listOf("Jaecoo J5 (X9H)", "0.9", a.bundled.versionName, a.getString(R.string.note_update),
            a.getString(R.string.note_untested, car.properties["ro.build.display.id"]), "Update on car",
        ).forEach { assertTrue(it, a.shows(it)) }
        a.type("127.0.3.10")
        assertEquals("other", a.await<Ui.WrongDevice>().identity.device)
    }

    @Test fun `install - sends, grants, starts the HUD, puts the tile in the first free cell, opens`() {
        val car = unit("127.0.4.9")
        // A 2×1 tile at cell (0,0) on screen 0 with _id 3 fills cells x=0 and x=1 of row 0.
        car.favorites += mutableMapOf("_id" to 3, "intent" to "#Intent;component=com.chery.radio/.Main;end",
            "container" to -100, "screen" to 0, "cellX" to 0, "cellY" to 0, "spanX" to 2, "spanY" to 1)
        networks("127.0.4.1/24")
        val a = open()
        a.type("127.0.4.9")
        a.await<Ui.Connected>()
        a.tap("Install on car")
        a.await<Ui.Done>()
        val pace = car.packages.getValue(PACE)
        assertEquals(a.bundled.versionName to a.bundled.versionCode, pace.versionName to pace.versionCode)
        assertEquals(mapOf("SYSTEM_ALERT_WINDOW" to "allow", "GET_USAGE_STATS" to "allow"), pace.appOps)
        listOf("CAR_SPEED", "CAR_ENERGY").forEach { assertTrue(it, "pm grant $PACE android.car.permission.$it" in car.commands) }
        assertTrue("$PACE/$PACE.service.HudOverlayService" in car.running)
        val tile = car.favorites.single { "component=$PACE/" in it["intent"].toString() }
        // The new tile takes the next _id, 4, and the first free cell, x=2 on row 0 of screen 0.
        assertEquals(listOf(4, 0, 2, 0), listOf("_id", "screen", "cellX", "cellY").map { tile[it] })
        a.tap("Open on car")
        until({ "Pace opened" }) { "$PACE/$PACE.MainActivity" in car.running }
    }

    @Test fun `install over a Pace signed elsewhere fails with that reason, and removal is the way out`() {
        val car = unit("127.0.5.9")
        // A signer other than the bundled one makes the update fail; the installed 0.9 must stay.
        car.packages[PACE] = InstalledPackage(PACE, 0, "0.9", signer = "x")
        networks("127.0.5.1/24")
        val a = open()
        a.type("127.0.5.9")
        a.await<Ui.Connected>()
        a.tap("Update on car")
        assertEquals(a.getString(R.string.err_signature), a.await<Ui.Failed>().body)
        assertEquals("0.9", car.packages[PACE]?.versionName)
        a.tap("Remove")
        a.await<Ui.Removed>()
        assertFalse(PACE in car.packages)
    }

    @Test fun `uninstall - cancel leaves it, a failure offers retry, remove removes`() {
        val car = unit("127.0.6.9")
        // A system app can't be removed: the first attempt fails.
        car.packages[PACE] = InstalledPackage(PACE, 1, "1.0", system = true)
        networks("127.0.6.1/24")
        val a = open()
        a.type("127.0.6.9")
        a.await<Ui.Connected>()
        a.tap("Remove from car")
        // The dialog's Cancel must close it and leave the screen `Connected`.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Cancel")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(a.ui is Ui.Connected)
        a.tap("Remove from car")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Remove")
        val failed = a.await<Ui.Failed>()
        // The failure text carries the package manager's error for the system app.
        assertTrue(failed.body, "DELETE_FAILED_INTERNAL_ERROR" in failed.body)
        // Clearing the system flag lets the retry succeed; removal force-stops Pace first.
        car.packages[PACE] = car.packages.getValue(PACE).copy(system = false)
        a.tap("Try again")
        a.await<Ui.Removed>()
        assertFalse(PACE in car.packages)
        assertTrue("am force-stop $PACE" in car.commands)
    }

    @Test fun `language - Thai is kept and applied to the screen`() {
        networks()
        val a = open()
        a.tap("ไทย")
        // The choice is stored under "language" and applied at once: the Thai label replaces the
        // English one.
        assertEquals("th", a.prefs.getString("language", null))
        assertTrue(a.shows("ค้นหารถ"))
        assertFalse(a.shows("Find my car"))
    }

    /**
     * Native graphics give real pixels, so the saved PNG can be decoded and measured.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `donate - the QR sheet saves the QR image to the phone's pictures`() {
        networks()
        val a = open()
        a.tap("Buy me a coffee")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val resolver = shadowOf(a.contentResolver)
        val png = ByteArrayOutputStream()
        // The first row inserted gets id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        tap(sheet, "Save to Photos")
        assertTrue(shown(sheet, "Saved to Photos"))
        // The single insert places the image under Pictures/Pace.
        assertEquals("Pictures/Pace", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        val qr = BitmapFactory.decodeResource(a.resources, R.drawable.promptpay_qr, BitmapFactory.Options().apply { inScaled = false })
        // The saved image is a third wider than the QR, plus 32 px: a 300 px QR gives 300·4/3+32 =
        // 432.
        assertEquals(qr.width * 4 / 3 + 32, image.width)
        // The top-left corner is opaque white, outside the QR itself.
        assertEquals(0xFFFFFFFF.toInt(), image.getPixel(0, 0))
    }
}
