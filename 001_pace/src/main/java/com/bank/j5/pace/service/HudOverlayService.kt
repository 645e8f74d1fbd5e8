/*
 * Runs the floating HUD as a foreground service: onCreate posts the notification, checks the
 * overlay permission, starts a ForegroundWatcher that follows the dock-in-AA setting, then
 * attaches a FloatingHudView whose coroutine (runOverlay) drives it until the service ends.
 * Settings changes are pushed into the live view, and a locale change tears the window down and
 * builds it again. Intents to onStartCommand trigger timed previews that override the telemetry,
 * trip and ride tiles through three state flows, along with dock-slot edits, PNG snapshots and
 * stopping. Companion-level flows expose whether the window is attached and how many screens cover
 * it.
 */
package com.bank.j5.pace.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.bank.j5.pace.App
import com.bank.j5.pace.MainActivity
import com.bank.j5.pace.R
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.RideEvent
import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.data.TripMeter
import com.bank.j5.pace.data.TripStats
import com.bank.j5.pace.data.VehicleTelemetry
import com.bank.j5.pace.prefs.Lang
import com.bank.j5.pace.ui.FloatingHudView
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service that owns the floating HUD.
 */
class HudOverlayService : Service(), FloatingHudView.Listener {

    /**
     * Rebuilds the window only when the resolved language differs from the one it was built with.
     * The notification is reposted first so its texts follow the new language, and the old view's
     * coroutine is cancelled before the view is detached so nothing drives a removed window. If
     * the new window cannot be attached, the service stops.
     */
    internal fun relocalize() {
        val hud = hud ?: return
        val resolved = Lang.resolved(this)
        if (resolved == shownLocale) return

        Log.i("JaecooHUD", "Language now ${resolved.toLanguageTag()}: rebuilding the window")
        startInForeground()
        overlayJob?.cancel()
        hud.detach()
        this.hud = null
        if (!showOverlay()) stopSelf()
    }

    /**
     * Any configuration change lands here, but relocalize returns early unless the resolved locale
     * actually changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        relocalize()
    }

    /**
     * SupervisorJob keeps one failed collector or preview from cancelling its siblings.
     * Main.immediate runs view work on the main thread without an extra dispatch when already
     * there. onDestroy cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var wm: WindowManager

    private var hud: FloatingHudView? = null
    private var watcher: ForegroundWatcher? = null
    /** Coroutine that drives the current [hud]. */
    private var overlayJob: Job? = null
    /** The locale the current window was built with; a change rebuilds the window. */
    private var shownLocale: Locale? = null

    /** Preview override for what the tiles draw; null leaves the live telemetry running. */
    internal val previewTelemetry = MutableStateFlow<VehicleTelemetry?>(null)
    /** Same override, for the trip tile; null leaves the live trip running. */
    internal val previewTrip = MutableStateFlow<TripStats?>(null)
    /** Same override, for the ride-styling tile; null leaves the live driving grade running. */
    internal val previewRide = MutableStateFlow<RideStats?>(null)
    /**
     * At most one preview runs at a time; each new preview request cancels this job before
     * replacing it.
     */
    private var previewJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        val app = application as App
        wm = getSystemService(WindowManager::class.java)!!

        // Foreground *before* anything else: we were launched via startForegroundService().
        startInForeground()

        // Without the overlay permission, the service stops after already being in the foreground,
        // so the startForegroundService contract is still met.
        if (!Settings.canDrawOverlays(this)) {
            Log.w("JaecooHUD", "Overlay permission missing; stopping service")
            stopSelf()
            return
        }

        // The watcher is stored before showOverlay runs, because showOverlay returns false while
        // watcher is null. It is started and stopped in step with the dock-in-AA setting.
        val fg = ForegroundWatcher(this).also { watcher = it }
        scope.launch { watchDockSettings(app, fg) }

        if (!showOverlay()) {
            stopSelf()
            return
        }
        // Set only after a window was attached, so running never reports true for a service that
        // bailed out.
        _running.value = true
        // A language chosen in settings rebuilds the window.
        scope.launch { watchLanguage(app) }

        scope.launch {
            // Each new settings value is applied to whichever view is current; while no view
            // exists, the value is skipped.
            app.prefs.settings.collect { settings ->
                val h = hud ?: return@collect
                // Docked state is read before and after applying the settings, so only a
                // true-to-false edge caused by the new settings clears the persisted flag.
                val wasDocked = h.docked
                h.applySettings(settings)
                val now = h.docked
                // The user just flipped the setting off: the persisted flag must clear too.
                if (wasDocked && !now) {
                    Log.i("JaecooHUD", "Cluster disabled: undocked")
                    app.prefs.setDocked(false)
                }
            }
        }
    }

    private fun showOverlay(): Boolean {
        val app = application as App
        val fg = watcher ?: return false
        // The locale is recorded before the view is built, so relocalize compares against the
        // language this window was actually built with.
        shownLocale = Lang.resolved(this)

        val settings = app.prefs.current
        // The view gets a locale-wrapped context for its strings. It is given the current settings
        // and telemetry before attach, so its first frame already shows data.
        val h = FloatingHudView(Lang.wrap(this), wm, this).apply {
            applySettings(settings)
            render(app.vehicle.telemetry.value)
        }
        // Attaching can throw, for example when the window manager refuses the overlay. The error
        // is logged and reported as false, leaving hud null.
        try {
            h.attach(settings.hudCx, settings.hudCy, settings.legacyX, settings.legacyY)
        } catch (t: Throwable) {
            Log.e("JaecooHUD", "Failed to add HUD overlay", t)
            return false
        }
        hud = h
        // Kept so relocalize can cancel this view's driver before detaching it.
        overlayJob = scope.launch { runOverlay(app, this@HudOverlayService, h, fg) }
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent comes from a sticky restart; there is nothing to act on.
        if (intent == null) return START_STICKY
        when (intent.action) {
            ACTION_PREVIEW -> startPreview(intent)

            ACTION_PREVIEW_RIDE -> startRidePreview(intent)

            // Saves a PNG of the HUD into the cache dir once the view has settled.
            ACTION_SNAPSHOT -> hud?.let {
                // The 300 ms delay lets the view settle before it is drawn into the bitmap. The
                // view captured here is the one current when the intent arrived.
                it.view.postDelayed({ snapshot(it) }, 300)
            }

            ACTION_DOCK_SLOT -> setDockSlot(intent)

            // The foreground-service stop action on the notification.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
        }
        return START_STICKY
    }

    /**
     * Overrides the live telemetry (and, with "trip" and "cons", the trip tile) for a bounded
     * number of seconds. Only extras that are present replace a value.
     */
    private fun startPreview(intent: Intent) {
        fun Intent.ex(n: String): Int? = if (hasExtra(n)) getIntExtra(n, 0) else null
        fun Intent.exF(n: String): Float? = if (hasExtra(n)) getFloatExtra(n, 0f) else null

        val app = application as App
        val live = app.vehicle.telemetry.value
        // speed, mode, ica and gap take the extra when present and null otherwise, while soc falls
        // back to the live charge. All other fields keep their live values.
        previewTelemetry.value = live.copy(
            setSpeed = intent.ex("speed"),
            accMode = intent.ex("mode"),
            icaMode = intent.ex("ica"),
            gap = intent.ex("gap"),
            socPercent = intent.exF("soc") ?: live.socPercent,
        )
        // Defaults to 1 and is clamped to 1..50, so slowmo=0 becomes 1 and slowmo=80 becomes 50.
        hud?.slowMotion = (intent.exF("slowmo") ?: 1f).coerceIn(1f, 50f)
        val km = intent.exF("trip")?.toDouble()
        val cons = intent.exF("cons")?.toDouble()
        // Both extras are needed for a trip override. For trip=10 and cons=15, energy is 10 × 15 /
        // 100 = 1.5 kWh. If either extra is absent, any earlier trip override is cleared.
        previewTrip.value = if (km != null && cons != null) {
            TripStats(
                active = true, startMs = 1, distanceKm = km,
                energyKwh = km * cons / 100, driveEnergyKwh = km * cons / 100,
                kwhPer100 = cons, driveKwhPer100 = cons, avgKwhPer100 = cons,
                avgDistanceKm = TripMeter.AVG_WINDOW_KM,
            )
        } else null
        // Defaults to 15 s and is clamped to 1..120, so seconds=500 yields a 120 s preview.
        val seconds = (intent.ex("seconds") ?: 15).coerceIn(1, 120)
        Log.i("JaecooHUD", "HUD preview for ${seconds}s: ${previewTelemetry.value}")
        previewJob?.cancel()
        previewDocked.value = intent.getBooleanExtra("docked", false)
        previewJob = scope.launch { endPreviewAfter(seconds) }
    }

    /**
     * Shows a canned ride grade; unless "live" is set, also a finished trip ending at "end"
     * (HH:mm today, or now) whose end charge follows from the distance, consumption and pack size.
     */
    private fun startRidePreview(intent: Intent) {
        // Every ride field has a default, so a bare intent shows 38 minutes, score 86, 2 hard
        // brakes, 0 starts and 1 turn.
        val minutes = intent.getIntExtra("min", 38)
        val score = intent.getIntExtra("score", 86)
        val brakes = intent.getIntExtra("brakes", 2)
        val starts = intent.getIntExtra("starts", 0)
        val turns = intent.getIntExtra("turns", 1)
        val drivenMs = minutes * 60_000L
        // An event name that is not a RideEvent constant makes valueOf throw, which runCatching
        // turns into null, meaning no last event.
        val event = intent.getStringExtra("event")?.let { runCatching { RideEvent.valueOf(it) }.getOrNull() }
        val stats = RideStats(
            score, brakes, starts, turns, drivenMs,
            cornering = true,
            lastEvent = event,
            lastEventMs = SystemClock.elapsedRealtime(),
        )
        val seconds = intent.getIntExtra("seconds", 30).coerceIn(1, 300)

        // The previous preview is cancelled before the new ride stats are published.
        previewJob?.cancel()
        previewRide.value = stats

        if (!intent.getBooleanExtra("live", false)) {
            // An end that endToday cannot parse falls back to the current time, as does a missing
            // one.
            val end = intent.getStringExtra("end")?.let { endToday(it) }
                ?: System.currentTimeMillis()
            val km = intent.getFloatExtra("km", 43.8f).toDouble()
            val cons = intent.getFloatExtra("cons", 15.2f).toDouble()
            val from = intent.getFloatExtra("from", 82.4f).toDouble()
            val carPackKwh = (application as App).prefs.current.batteryCapacityKwh
            val to = if (intent.hasExtra("to")) {
                intent.getFloatExtra("to", 0f).toDouble()
            } else {
                (from - km * cons / 100.0 / carPackKwh * 100.0).coerceAtLeast(0.0)
            }
            val usedKwh = km * cons / 100
            previewTrip.value = TripStats(
                active = true,
                startMs = end - drivenMs,
                distanceKm = km,
                energyKwh = usedKwh,
                driveEnergyKwh = usedKwh,
                kwhPer100 = cons,
                driveKwhPer100 = cons,
                avgKwhPer100 = cons,
                avgDistanceKm = TripMeter.AVG_WINDOW_KM,
                endedMs = end,
                continueNext = intent.getBooleanExtra("continue", false),
                startSocPct = from,
                endSocPct = to,
                usedSocPct = from - to,
            )
        }
        previewDocked.value = intent.getBooleanExtra("docked", false)
        previewJob = scope.launch { endRidePreviewAfter(seconds) }
    }

    /** `HH:mm` -> that time today in epoch millis, or null if it is not two numbers. */
    private fun endToday(hhmm: String): Long? {
        // Non-numeric pieces are dropped before the size check: "7:5" gives 07:05 today and "7"
        // gives null, while "7:x:5" also yields 07:05 because only two numbers remain.
        val parts = hhmm.split(":").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 } ?: return null
        // Starts from the current instant, so the date stays today and only the clock fields are
        // replaced.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, parts[0])
        calendar.set(Calendar.MINUTE, parts[1])
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /** Whether the preview shows the HUD docked. */
    internal val previewDocked = MutableStateFlow(false)

    /**
     * Moves the dock crop from [ACTION_DOCK_SLOT] extras. The current slot is the default, so a
     * partial rewrite changes only the fields named. "reset" drops the stored value (falling back
     * to [DockSlot.DEFAULT]). An unparseable slot is rejected rather than applied.
     */
    private fun setDockSlot(intent: Intent) {
        val prefs = (application as App).prefs
        if (intent.getBooleanExtra("reset", false)) {
            prefs.setDockSlot(null)
            Log.i("JaecooHUD", "Dock slot reset to ${DockSlot.DEFAULT.format()}")
            return
        }
        // Missing extras default to the current slot's fields. x=100 alone becomes "100,y,w,h,r"
        // with the other four values unchanged.
        val c = prefs.current.dockSlot
        val slot = DockSlot.parse(
            listOf(
                intent.getIntExtra("x", c.x), intent.getIntExtra("y", c.y),
                intent.getIntExtra("w", c.w), intent.getIntExtra("h", c.h),
                intent.getIntExtra("r", c.r),
            ).joinToString(","),
        )
        // When DockSlot.parse rejects the joined string, the stored slot is left untouched.
        if (slot == null) {
            Log.w("JaecooHUD", "Dock slot rejected (keeps ${c.format()})")
            return
        }
        prefs.setDockSlot(slot)
        Log.i("JaecooHUD", "Dock slot set to ${slot.format()}")
    }

    private fun snapshot(hud: FloatingHudView) {
        val view = hud.view
        // A view that has not been laid out has zero size; createBitmap would throw, so nothing is
        // saved.
        if (view.width <= 0 || view.height <= 0) return
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Each snapshot overwrites the same hud.png, at quality 100 (PNG is lossless).
        FileOutputStream(File(cacheDir, "hud.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i("JaecooHUD", "HUD snapshot ${view.width}x${view.height} -> $cacheDir/hud.png")
    }

    /** Opens the settings activity from the HUD. */
    override fun onOpenSettings() {
        // A service has no task of its own, so NEW_TASK is required. REORDER_TO_FRONT reuses an
        // existing settings screen instead of stacking another. Failures are only logged.
        try {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        } catch (t: Throwable) {
            Log.w("JaecooHUD", "Cannot open settings", t)
        }
    }

    /** Toggles Trip <-> Continue, in the preview or the live store. */
    override fun onContinueChanged(on: Boolean) {
        // While a trip preview is shown, the toggle edits only the preview copy and leaves the
        // live trip store alone.
        val p = previewTrip.value
        if (p != null) previewTrip.value = p.copy(continueNext = on)
        else (application as App).trip.setContinue(on)
    }

    override fun onDockedChanged(docked: Boolean) {
        Log.i("JaecooHUD", if (docked) "Docked into Android Auto's weather slot" else "Undocked")
        (application as App).prefs.setDocked(docked)
    }

    override fun onMoved(cx: Int, cy: Int) {
        (application as App).prefs.setCenter(cx, cy)
    }

    override fun onDestroy() {
        // Cleared first so observers stop treating the HUD as shown. Cancelling the scope ends the
        // collectors, overlayJob and previewJob before the window is detached.
        _running.value = false
        watcher?.stop()
        scope.cancel()
        hud?.detach()
        hud = null
        super.onDestroy()
    }

    // --- foreground notification ----------------------------------------

    private fun startInForeground() {
        // Built with the app's chosen locale rather than the plain service context.
        val lc = Lang.wrap(this)
        // Posting the channel again under the same ID refreshes its name, which relocalize relies
        // on after a language change.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, lc.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, HudOverlayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_pace)
            .setContentTitle(lc.getString(R.string.notif_title))
            .setContentText(lc.getString(R.string.notif_text))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, lc.getString(R.string.notif_stop), stop).build())
            .build()
        // Called from onCreate and again from relocalize; with the same NOTIF_ID, the second call
        // replaces the posted notification.
        startForeground(NOTIF_ID, notification)
    }

    /** The HUD renders in-process; nothing binds to this service. */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_DOCK_SLOT = "com.bank.j5.pace.DOCK_SLOT"
        const val ACTION_PREVIEW = "com.bank.j5.pace.PREVIEW"
        const val ACTION_PREVIEW_RIDE = "com.bank.j5.pace.PREVIEW_RIDE"
        const val ACTION_SNAPSHOT = "com.bank.j5.pace.SNAPSHOT"
        const val ACTION_STOP = "com.bank.j5.pace.STOP"
        private const val CHANNEL_ID = "hud"
        private const val NOTIF_ID = 1

        /**
         * Companion-level, so the flag is shared across service instances and readable without a
         * reference to the service.
         */
        private val _running = MutableStateFlow(false)

        /** True while the HUD is actually on screen (i.e. the overlay window attached). */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        /** Whether the HUD has been asked to step aside. */
        internal val askedToStepAside = MutableStateFlow(false)

        /** How many screens are currently open in front of the HUD. */
        internal val screensInFront = MutableStateFlow(0)

        /**
         * Only records the request; what the HUD does with it is decided by whoever collects
         * askedToStepAside.
         */
        fun stepAside(on: Boolean) {
            askedToStepAside.value = on
        }

        /**
         * A screen opened in front of, or closed over, the HUD. Counted, not boolean, so two
         * sources can hold it at once; never drops below zero.
         */
        fun screenInFront(on: Boolean) {
            // Two opens followed by one close leave 1. A close at 0 stays at 0 instead of going
            // negative.
            screensInFront.value = (screensInFront.value + if (on) 1 else -1).coerceAtLeast(0)
        }

        fun start(context: Context) {
            // Uses startForegroundService, which is why onCreate must call startForeground before
            // anything that can fail.
            context.startForegroundService(Intent(context, HudOverlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HudOverlayService::class.java))
        }
    }
}
