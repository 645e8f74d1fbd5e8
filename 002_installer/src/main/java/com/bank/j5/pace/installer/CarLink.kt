package com.bank.j5.pace.installer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import dadb.AdbKeyPair
import dadb.Dadb
import dadb.InstallResult
import dadb.UninstallResult
import java.io.Closeable
import java.io.File
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import okio.source

/**
 * One live ADB link to the car. It reads the head unit's identity, installs,
 * uninstalls and starts Pace, and reads and mutates the launcher's tile database
 * behind the Pace app icon.
 *
 * Callers [close] when done.
 */
class CarLink private constructor(
    val host: String,
    private val adb: Dadb,
) : Closeable {

    // ---- Device identity & state ----

    /** What this handset is pointed at: which device and which build it is. */
    data class Identity(
        val device: String,
        val model: String,
        val fingerprint: String,
        val buildId: String,
    ) {
        val isJaecoo: Boolean get() = device == DEVICE
        val tested: Boolean get() = fingerprint in TESTED_BUILDS
    }

    fun identity(): Identity {
        val out = sh(
            "getprop ro.product.device; getprop ro.product.model; " +
                "getprop ro.build.fingerprint; getprop ro.build.display.id"
        ).lines().map { it.trim() }
        // Padding with four blanks keeps id[0..3] valid when getprop prints fewer lines. Empty
        // output still yields one blank line, so every field is then blank.
        val id = out + List(4) { "" }
        return Identity(id[0], id[1], id[2], id[3])
    }

    /** Whether Pace is already on the head unit, with the label a reader sees and the
     *  code Android compares. */
    data class Installed(val versionName: String, val versionCode: Long)

    fun installed(): Installed? {
        val line = sh("pm list packages --show-versioncode $PACE").lines()
            // Match the full package token followed by a space so "com.bank.j5.pace.x" can't sneak in.
            .firstOrNull { it.trim().startsWith("package:$PACE ") } ?: return null
        /**
         * A package line with no readable versionCode is reported as not installed.
         */
        val code = line.substringAfter("versionCode:").trim().toLongOrNull() ?: return null
        val name = sh(
            "dumpsys package $PACE 2>/dev/null | sed -n 's/^ *versionName=//p'"
        ).lines().firstOrNull()?.trim()?.ifEmpty { null } ?: "—"
        return Installed(name, code)
    }

    // ---- Install / uninstall / grant / start ----

    /** How an install or uninstall attempt ended, richly enough that the UI can explain it. */
    sealed class Outcome {
        object Ok : Outcome()

        /** The car holds a build signed differently and won't be overwritten in place. */
        object SignatureMismatch : Outcome()

        /** Not enough room on the car. */
        object NoSpace : Outcome()

        /** Anything else, one clean line at most. */
        data class Failed(val reason: String) : Outcome()
    }

    /**
     * Install [apk] over the adb session with `-r -g`.
     *
     * [onProgress] is driven while bytes are counted; when the transport can't take a
     * counted source it is set to 1 before the direct install blocks.
     */
    fun install(apk: File, onProgress: (Float) -> Unit): Outcome {
        val total = apk.length()
        val result = try {
            adb.install(
                CountingSource(apk.source(), total, onProgress),
                total,
                "-r", "-g",
            )
        } catch (_: UnsupportedOperationException) {
            // No streaming install on this transport: report done and install the file directly.
            onProgress(1f)
            // The file is read from the start again, so any partial read of the streaming attempt
            // doesn't matter.
            adb.install(apk, "-r", "-g")
        }
        return if (result is InstallResult.Failure) classify(result.reason) else Outcome.Ok
    }

    /** Stop Pace and remove it from the car. */
    fun uninstall(): Outcome {
        sh("am force-stop $PACE")
        return when (val result = adb.uninstall(PACE)) {
            is UninstallResult.Failure -> Outcome.Failed(result.reason.trim())
            else -> Outcome.Ok
        }
    }

    /**
     * Map the handful of `pm install` failures that need a specific sentence, and let
     * everything else through as one tidy line.
     */
    private fun classify(reason: String): Outcome = when {
        "UPDATE_INCOMPATIBLE" in reason || "SIGNATURES" in reason -> Outcome.SignatureMismatch
        "INSUFFICIENT_STORAGE" in reason -> Outcome.NoSpace
        else -> Outcome.Failed(reason.trim().lines().lastOrNull { it.isNotBlank() } ?: reason)
    }

    /** The two app-ops and two car permissions Pace needs. */
    fun grant() {
        // The commands are joined with ';', so each one runs even if an earlier one fails. Their
        // output is ignored.
        sh(
            "appops set $PACE SYSTEM_ALERT_WINDOW allow; " +
                "appops set $PACE GET_USAGE_STATS allow; " +
                "pm grant $PACE android.car.permission.CAR_SPEED; " +
                "pm grant $PACE android.car.permission.CAR_ENERGY"
        )
    }

    /** Start Pace's HUD overlay service. */
    fun startPace() {
        sh("am start-foreground-service -n $PACE/.service.HudOverlayService")
    }

    /** Open Pace's main activity on the head unit. */
    fun openPace() {
        sh("am start -n $PACE/.MainActivity")
    }

    // ---- The launcher tile ----
    //
    // The launcher tile is a row in the launcher's favorites table on the car,
    // so restoring it is a content-provider insert and checking for it is a query.

    private data class Row(
        val id: Int, val intent: String, val container: Int,
        val screen: Int, val x: Int, val y: Int, val w: Int, val h: Int,
    )

    /** Where the tile was, before it was removed — [restoreTile] puts it back there
     *  when that spot is still free. */
    data class Spot(val screen: Int, val x: Int, val y: Int)

    private fun rows(): List<Row> = sh(
        "content query --uri $FAVORITES " +
            "--projection _id:intent:container:screen:cellX:cellY:spanX:spanY"
    ).lines().filter { it.startsWith("Row:") }.mapNotNull { line ->
        val f = Regex("""(\w+)=([^,]*)""").findAll(line)
            .associate { it.groupValues[1] to it.groupValues[2].trim() }
        // A row without a numeric _id is skipped. Missing spans default to 1x1 and other missing
        // numbers to 0.
        Row(
            id = f["_id"]?.toIntOrNull() ?: return@mapNotNull null,
            intent = f["intent"].orEmpty(),
            container = f["container"]?.toIntOrNull() ?: 0,
            screen = f["screen"]?.toIntOrNull() ?: 0,
            x = f["cellX"]?.toIntOrNull() ?: 0,
            y = f["cellY"]?.toIntOrNull() ?: 0,
            w = f["spanX"]?.toIntOrNull() ?: 1,
            h = f["spanY"]?.toIntOrNull() ?: 1,
        )
    }

    /** Where Pace's tile sits on the desktop (container -100), or null if it isn't there
     *  or the table can't be read. */
    fun tileSpot(): Spot? = runCatching {
        // Container -100 is the desktop, as opposed to folders or the hotbar.
        rows().firstOrNull {
            "component=$PACE/" in it.intent && it.container == -100
        }?.let { Spot(it.screen, it.x, it.y) }
    }.getOrNull()

    /** Whether Pace is in the launcher's favorites table at all; assumed so when the
     *  table can't be read. */
    fun hasTile(): Boolean = runCatching {
        // An unreadable table counts as present. This is also what restoreTile returns after its
        // insert when the re-read fails.
        rows().any { "component=$PACE/" in it.intent }
    }.getOrDefault(true)

    /**
     * Put the tile back, at [preferred] when that cell is free, else at the first free
     * cell of the 4x4 grid on any used screen or the first screen.
     * Returns whether the tile is in place afterwards — including when nothing had
     * to be inserted, because it was never really gone.
     */
    fun restoreTile(preferred: Spot?): Boolean {
        val rows = rows()
        // A Pace row in any container, not only the desktop, counts as already restored, and
        // nothing is inserted.
        if (rows.any { "component=$PACE/" in it.intent }) return true

        // Desktop items (container -100) only.
        val desktop = rows.filter { it.container == -100 }
        // Adding 0 guarantees screen 0 is searched even when the desktop is empty. Screens are
        // tried in ascending order, then rows top to bottom, then columns left to right.
        val screens = (desktop.map { it.screen } + 0).distinct().sorted()

        // A cell is taken when it falls inside some row's span on that screen. A row at x=1 with
        // w=2 covers x=1 and x=2, so (3, y) is still free.
        fun free(screen: Int, x: Int, y: Int): Boolean =
            desktop.none { row ->
                row.screen == screen && x < row.x + row.w && row.x <= x && y < row.y + row.h && row.y <= y
            }

        // The preferred spot is checked only for overlap, not against the 4x4 grid bounds.
        val spot = preferred?.takeIf { free(it.screen, it.x, it.y) }
            ?: screens.firstNotNullOfOrNull { screen ->
                (0 until GRID_ROWS).firstNotNullOfOrNull { y ->
                    (0 until GRID_COLUMNS).firstOrNull { x -> free(screen, x, y) }?.let { x -> Spot(screen, x, y) }
                }
            }
            ?: return false

        // An empty or unparsable table gives id 1. Rows dropped by rows() for a bad _id are not
        // counted.
        val nextId = (rows.maxOfOrNull { it.id } ?: 0) + 1
        sh(
            "content insert --uri $FAVORITES " +
                "--bind _id:i:$nextId " +
                "--bind title:s:Pace " +
                "--bind intent:s:'$PACE_INTENT' " +
                "--bind container:i:-100 " +
                "--bind screen:i:${spot.screen} --bind cellX:i:${spot.x} --bind cellY:i:${spot.y} " +
                "--bind spanX:i:1 --bind spanY:i:1 " +
                "--bind itemType:i:0 " +
                "--bind appWidgetId:i:-1 --bind appWidgetSource:i:-1"
        )
        return hasTile()
    }

    // ---- Transport internals ----

    /** Run a shell command on the car and return its output, trimmed. */
    fun sh(cmd: String): String = adb.shell(cmd).output.trim()

    /** Release the ADB link, ignoring errors. */
    override fun close() {
        runCatching { adb.close() }
    }

    companion object {
        /** Bind the process to [network], connect to the car's ADB port and prove the
         *  session with a one-command shell; on failure the link is closed and the
         *  error rethrown. */
        fun open(context: Context, host: String, network: Network?): CarLink {
            // This binding is process-wide. A null network clears any earlier binding so the
            // default route is used.
            context.getSystemService(ConnectivityManager::class.java)?.bindProcessToNetwork(network)
            val adb = Dadb.create(host, PORT, keyPair(context), connectTimeout = 4000, socketTimeout = 20000)
            val link = CarLink(host, adb)
            try {
                // A cheap command proves the link works. On failure the connection is closed
                // before rethrowing, so the caller never receives a dead link.
                link.sh("echo ok")
            } catch (t: Exception) {
                runCatching { adb.close() }
                throw t
            }
            return link
        }

        /** Reuse the persisted host keypair, generating one on first run. */
        @Synchronized
        private fun keyPair(context: Context): AdbKeyPair {
            val priv = File(context.filesDir, "adbkey")
            val pub = File(context.filesDir, "adbkey.pub")
            // Both files are regenerated if either is missing, so the pair always matches. A car
            // that has authorized this key keeps recognizing it across runs.
            if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub)
            return AdbKeyPair.read(priv, pub)
        }

        const val PORT = 5555
        const val PACE = "com.bank.j5.pace"
        const val DEVICE = "x9h_ms"
        private const val PACE_INTENT =
            "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;" +
            "launchFlags=0x10200000;component=$PACE/.MainActivity;end"

        private const val FAVORITES = "content://com.chery.launcher3.settings/favorites"
        private const val GRID_COLUMNS = 4
        private const val GRID_ROWS = 4

        /** Build fingerprints this tool has been tested on. */
        val TESTED_BUILDS = setOf(
            "X9/x9h_ms/x9h_ms:12/SD1A.210817.037.A1/builder.20260924.165028:user/dev-keys",
        )
    }

    /** Counts bytes read through it and reports the install progress. */
    private class CountingSource(
        delegate: Source,
        private val total: Long,
        private val onProgress: (Float) -> Unit,
    ) : ForwardingSource(delegate) {
        private var bytesRead = 0L
        /**
         * Starting at -1 makes the first non-empty read always report.
         */
        private var lastStep = -1

        override fun read(sink: Buffer, byteCount: Long): Long {
            val n = super.read(sink, byteCount)
            if (n > 0) {
                bytesRead += n
                // Report at most once per half-percent step.
                val step = (bytesRead * 200 / total.coerceAtLeast(1)).toInt()
                if (step != lastStep) {
                    lastStep = step
                    onProgress(bytesRead.toFloat() / total)
                }
            }
            return n
        }
    }
}
