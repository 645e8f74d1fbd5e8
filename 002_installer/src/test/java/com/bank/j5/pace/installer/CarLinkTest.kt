package com.bank.j5.pace.installer

import com.bank.j5.pace.installer.CarLink.Outcome
import com.bank.j5.pace.installer.CarLink.Spot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.adb.HeadUnitStandIn
import stubs.adb.InstalledPackage

/** What CarLink reads from the head unit, where it puts the tile, and how it words a failed install. */
class CarLinkTest : InstallerCase() {

    private fun link(car: HeadUnitStandIn) = CarLink.open(app, car.host, null)

    @Test fun `installed reads Pace's own line of pm list packages and no other`() {
        val car = unit("127.0.10.9")
        val link = link(car)
        // A package whose name only begins with Pace's is not taken for Pace.
        car.packages["$PACE.beta"] = InstalledPackage("$PACE.beta", 5, "5.0")
        assertNull(link.installed())
        car.packages[PACE] = InstalledPackage(PACE, 7, "0.7")
        assertEquals(CarLink.Installed("0.7", 7), link.installed())
    }

    @Test fun `the tile goes back where it was when that cell is free, else to the first free cell`() {
        val car = unit("127.0.11.9")
        // Rows default to the desktop container -100; a row with container 5 sits in a folder and
        // holds no desktop cell.
        fun row(id: Int, x: Int, y: Int, w: Int = 1, container: Int = -100, app: String = "com.chery.radio") =
            car.favorites.add(mutableMapOf("_id" to id, "intent" to "#Intent;component=$app/.Main;end",
                "container" to container, "screen" to 0, "cellX" to x, "cellY" to y, "spanX" to w, "spanY" to 1))
        fun dropPace() = car.favorites.removeIf { "component=$PACE/" in it["intent"].toString() }
        // A wide tile over (0..2, 0); a folder's item takes no desktop cell.
        row(1, 0, 0, w = 3)
        row(8, 3, 0, container = 5)
        val link = link(car)
        // Cell (2,2) on screen 0 is free, so the tile lands exactly there.
        assertTrue(link.restoreTile(Spot(0, 2, 2)))
        assertEquals(Spot(0, 2, 2), link.tileSpot())
        assertEquals(9, car.favorites.last()["_id"])
        dropPace()
        // Cell (1,0) lies under the wide tile, so the tile goes to (3,0), the first free cell; the
        // folder item at (3,0) does not block it.
        assertTrue(link.restoreTile(Spot(0, 1, 0)))
        assertEquals(Spot(0, 3, 0), link.tileSpot())
        // A Pace tile in a folder is not on the desktop, yet counts as restored.
        dropPace()
        row(9, 0, 0, container = 5, app = PACE)
        assertTrue(link.restoreTile(null))
        assertNull(link.tileSpot())
        // No row is added: only the wide tile, the folder item and the folder's Pace tile remain.
        assertEquals(3, car.favorites.size)
    }

    @Test fun `install failures are told apart - signature, space, anything else in one line`() {
        val car = unit("127.0.12.9")
        val link = link(car)
        val apk = File(app.cacheDir, "pace.apk").apply { app.assets.open("pace.apk").use { it.copyTo(outputStream()) } }
        // Ten free bytes cannot hold the APK, so the install ends as NoSpace.
        car.freeBytes = 10
        assertEquals(Outcome.NoSpace, link.install(apk) {})
        car.freeBytes = 1L shl 30
        // Pace is already installed under another signer, so the install clashes on signature.
        car.packages[PACE] = InstalledPackage(PACE, 0, signer = "x")
        assertEquals(Outcome.SignatureMismatch, link.install(apk) {})
        car.packages.remove(PACE)
        // SDK level 28 on the unit makes the package manager refuse the APK; its reason must come
        // back as one line naming that error.
        car.properties["ro.build.version.sdk"] = "28"
        val other = link.install(apk) {} as Outcome.Failed
        assertTrue(other.reason, "INSTALL_FAILED_OLDER_SDK" in other.reason && '\n' !in other.reason)
        car.properties["ro.build.version.sdk"] = "31"
        var progress = 0f
        assertEquals(Outcome.Ok, link.install(apk) { progress = it })
        assertEquals(1f, progress)
    }
}
