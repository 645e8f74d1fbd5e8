/*
 * Pace's home and settings screen, opened from the launcher, the HUD's double tap, the
 * notification and the installer. onCreate builds the page once, card by card, partly through the
 * *Init card builders, which keep the views that change. Between onStart and onStop the activity
 * collects the telemetry, trip, ride, trip-log and HUD-running flows combined into one Snapshot,
 * and render() writes each Snapshot into those views. The settings controls write straight to
 * Prefs, TripTracker, RideTracker and HudOverlayService; the HUD follows Prefs on its own.
 */
package com.bank.j5.pace

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.bank.j5.pace.data.CarAccess
import com.bank.j5.pace.data.CorneringStatus
import com.bank.j5.pace.data.EnergyModel
import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.data.SmoothnessDisplay
import com.bank.j5.pace.data.TripMeter
import com.bank.j5.pace.data.TripRecord
import com.bank.j5.pace.data.TripStats
import com.bank.j5.pace.data.VehicleTelemetry
import com.bank.j5.pace.prefs.AppLanguage
import com.bank.j5.pace.prefs.Lang
import com.bank.j5.pace.prefs.Prefs
import com.bank.j5.pace.service.ForegroundWatcher
import com.bank.j5.pace.service.HudOverlayService
import com.bank.j5.pace.ui.ChargeBar
import com.bank.j5.pace.ui.DonateSheet
import com.bank.j5.pace.ui.HudText
import com.bank.j5.pace.ui.PaceStyle
import com.bank.j5.pace.ui.ScreenKit
import com.bank.j5.pace.ui.TripChart
import com.bank.j5.pace.ui.TripRows
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The main screen: the live battery, the trip and recent trips, then the HUD's settings.
 */
class MainActivity : PaceActivity() {

    /** One frame of the screen's data; [hudShown] is whether the HUD is on screen. */
    internal data class Snapshot(
        val telemetry: VehicleTelemetry,
        val trip: TripStats,
        val ride: RideStats,
        val records: List<TripRecord>,
        val hudShown: Boolean,
    )

    override val standsInForWindow: Boolean = true

    internal val app: App get() = application as App

    /** Main.immediate, since render touches views. Cancelled only in onDestroy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The collection started in onStart; onStop cancels just this job. */
    private var collectJob: Job? = null
    /** The Snapshot last rendered, so a settings change can render again without waiting for data. */
    private var last: Snapshot? = null

    /** Built on first use in buildUi, in dependency order: rows needs k and hud, hud needs k's faces. */
    private val k: ScreenKit by lazy { ScreenKit(this) }
    private val hud: HudText by lazy { HudText(this, k.numBold, k.numMedium) }
    private val rows: TripRows by lazy { TripRows(this, k, hud) }
    private val tripGlyph: Drawable by lazy { getDrawable(R.drawable.ic_trip)!!.mutate() }

    // Views the card builders make and render fills.
    internal lateinit var rangeText: TextView
    internal lateinit var batteryText: TextView
    internal lateinit var chargeBar: ChargeBar
    internal lateinit var rangeNote: TextView
    internal lateinit var continueSub: TextView
    internal lateinit var continueSwitch: Switch
    internal lateinit var smoothSub: TextView
    internal lateinit var smoothValue: TextView
    internal lateinit var accValue: TextView
    /** Set while render moves [continueSwitch], so ContinueSwitchListener doesn't write it back. */
    internal var bindingContinue = false

    private lateinit var scroll: ScrollView
    private lateinit var windowCard: LinearLayout
    private lateinit var overlayIssue: View
    private lateinit var usageIssue: View
    private lateinit var noCarIssue: View
    private lateinit var vendorIssue: View
    private lateinit var hiddenIssue: View
    private lateinit var tripHead: TextView
    private lateinit var tripFigures: TextView
    private lateinit var tripAvg: TextView
    private lateinit var continueBox: LinearLayout
    private lateinit var resetTripButton: View
    private lateinit var resetAvgButton: View
    private lateinit var chartTitle: View
    private lateinit var chart: TripChart
    private lateinit var recentList: LinearLayout
    private lateinit var recentNote: TextView
    private lateinit var hudSwitch: Switch
    private lateinit var hudSub: TextView
    private lateinit var corneringSub: TextView

    /** What the reset buttons do: nothing until there is a trip, or an average, to reset. */
    private var onResetTrip: () -> Unit = NothingToReset
    private var onResetAvg: () -> Unit = NothingToReset
    /** The list the recent rows were built from; the rows are rebuilt only for a new list. */
    private var shownRecords: List<TripRecord>? = null

    /** Each smoothness mode with its label and its hint. */
    private val smoothModes = listOf(
        Triple(SmoothnessDisplay.OFF, R.string.smooth_off, R.string.smooth_hint_off),
        Triple(SmoothnessDisplay.TRIP_END, R.string.smooth_trip_end, R.string.smooth_hint_trip_end),
        Triple(SmoothnessDisplay.LIVE, R.string.smooth_live, R.string.smooth_hint_live),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    override fun onStart() {
        super.onStart()
        // The flows are state flows, so each start renders at once; that also picks up a
        // permission granted while the system settings were in front.
        collectJob = scope.launch {
            launch { app.ride.cornering.collect { renderCornering(it) } }
            combine(
                app.vehicle.telemetry, app.trip.stats, app.ride.stats, app.tripLog.entries,
                HudOverlayService.running, ::snapshotOf,
            ).collect(SnapshotRenderer(this@MainActivity))
        }
    }

    override fun onResume() {
        super.onResume()
        // Location may have been granted meanwhile: retry GPS and republish the cornering status.
        app.ride.refreshCornering()
    }

    override fun onStop() {
        collectJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildUi(): View {
        val s = app.prefs.current
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply {
            // The id lets the page keep its scroll position across the recreate a language
            // change causes.
            id = R.id.page_scroll
            setBackgroundColor(PaceStyle.SCREEN_BG)
            addView(page)
        }
        // Keeps the header and the footer clear of the system bars.
        pad(page, k.px(16f), 0)
        scroll.setOnApplyWindowInsetsListener { _, insets ->
            val b = insets.getInsets(WindowInsets.Type.systemBars())
            pad(page, b.top + k.px(16f), b.bottom)
            insets
        }

        // Header: the app's name, and a shortcut down to the settings.
        page.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(k.text(getString(R.string.app_name), 28f, PaceStyle.TEXT, k.sansMedium), LinearLayout.LayoutParams(0, -2, 1f))
            addView(k.iconButton(R.drawable.ic_settings, getString(R.string.settings)) {
                scroll.smoothScrollTo(0, windowCard.top - k.px(60f))
            })
        })

        // Issues stay hidden until render finds them.
        overlayIssue = issue(page, R.string.issue_overlay_title, R.string.issue_overlay_sub, R.string.allow) {
            Permissions.requestOverlay(this)
        }
        usageIssue = issue(page, R.string.issue_usage_title, R.string.issue_usage_sub, R.string.grant) {
            Permissions.requestUsageAccess(this)
        }
        noCarIssue = issue(page, R.string.issue_nocar_title, R.string.issue_nocar_sub)
        vendorIssue = issue(page, R.string.issue_vendor_title, R.string.issue_vendor_sub)
        hiddenIssue = issue(page, R.string.issue_hidden_title, R.string.issue_hidden_sub, R.string.show) { toggleHud(true) }

        card(page, BatteryCardInit(k, this))
        rangeNote.apply { textSize = 15f; setTextColor(PaceStyle.MUTED) }

        val trip = section(page, R.string.section_trip)
        tripHead = k.text("", 16f, PaceStyle.TEXT_SOFT, k.sansMedium).also { trip.addView(it, k.lp(top = 18f)) }
        tripFigures = TextView(this).also { trip.addView(it, k.lp(top = 10f)) }
        tripAvg = k.text("", 14f, PaceStyle.MUTED).also { trip.addView(it, k.lp(top = 6f)) }
        trip.addView(k.hairline(), k.hairlineParams().apply { topMargin = k.px(18f) })
        // Continuing only means something once the trip has ended in P, so the row shows only then.
        continueBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        ContinueRowInit(k, this)(continueBox)
        continueBox.addView(k.hairline(), k.hairlineParams())
        trip.addView(continueBox)
        k.settingRow(trip, getString(R.string.start_over), getString(R.string.start_over_sub))
        trip.addView(LinearLayout(this).apply {
            setPadding(0, 0, 0, k.px(18f))
            resetTripButton = k.button(getString(R.string.reset_trip)) { onResetTrip() }.also { addView(it) }
            resetAvgButton = k.button(getString(R.string.reset_avg)) { onResetAvg() }
                .also { addView(it, k.lp(-2).apply { marginStart = k.px(10f) }) }
        })

        card(page) { c ->
            SmoothnessRowInit(k, this)(c)
            c.addView(k.hairline(), k.hairlineParams())
            AccControlRowInit(this, k)(c)
        }

        val recent = section(page, R.string.recent_trips)
        chartTitle = k.text(getString(R.string.chart_title), 14f, PaceStyle.MUTED).also { recent.addView(it, k.lp(top = 16f)) }
        chart = TripChart(this, k.numMedium, resources.displayMetrics.density)
            .also { recent.addView(it, k.lp(h = k.px(120f), top = 8f)) }
        recentList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { recent.addView(it, k.lp(top = 8f)) }
        recentNote = k.text("", 15f, PaceStyle.MUTED).apply { setPadding(0, k.px(16f), 0, k.px(16f)) }
            .also { recent.addView(it) }
        recent.addView(k.hairline(), k.hairlineParams())
        recent.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = k.px(56f)
            contentDescription = getString(R.string.see_all_desc)
            background = k.ripple(null, k.px(12f).toFloat())
            setOnClickListener { startActivity(Intent(this@MainActivity, TripHistoryActivity::class.java)) }
            addView(k.text(getString(R.string.see_all), 16f, PaceStyle.ACCENT, k.sansMedium), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_chevron)
                imageTintList = ColorStateList.valueOf(PaceStyle.ACCENT)
            }, LinearLayout.LayoutParams(k.px(20f), k.px(20f)))
        })

        windowCard = section(page, R.string.section_window)
        val (showLine, showSub) = k.settingRow(windowCard, getString(R.string.floating_window), getString(R.string.hud_hidden))
        hudSub = showSub
        hudSwitch = k.switchView(HudOverlayService.running.value, ::toggleHud).also { showLine.addView(it) }
        slider(windowCard, R.string.size, s.hudScale, Prefs.MIN_SCALE, Prefs.MAX_SCALE, 0.1f, app.prefs::setScale)
        // 0.3..1 is the range Prefs clamps the opacity to.
        slider(windowCard, R.string.opacity, s.hudOpacity, 0.3f, 1f, 0.05f, app.prefs::setOpacity)
        k.settingRow(windowCard, getString(R.string.position), getString(R.string.position_sub)).first
            .addView(k.button(getString(R.string.reset)) { app.prefs.resetPosition() })
        toggle(windowCard, R.string.autostart, 0, s.autoStart, app.prefs::setAutoStart)
        // Docking needs usage access, so its issue row follows this switch at once.
        toggle(windowCard, R.string.dock, R.string.dock_sub, s.dockInAa) { app.prefs.setDockInAa(it); last?.let(::render) }

        val shown = section(page, R.string.section_shown)
        toggle(shown, R.string.show_idle, R.string.show_idle_sub, s.showIdleChip, app.prefs::setShowIdleChip)
        val hint = k.settingRow(shown, getString(R.string.smoothness), smoothHint(s.smoothness)).second
        choice(shown, smoothModes.map { it.first to getString(it.second) }, s.smoothness) {
            app.prefs.setSmoothness(it)
            hint.text = smoothHint(it)
        }

        val cal = section(page, R.string.section_calibration)
        val capacityLine = k.settingRow(cal, getString(R.string.capacity), getString(R.string.capacity_sub)).first
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(String.format(Locale.US, "%.1f", s.batteryCapacityKwh))
            textSize = 18f
            typeface = k.numMedium
            setTextColor(PaceStyle.TEXT)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(PaceStyle.FIELD); cornerRadius = k.px(14f).toFloat() }
            setPadding(k.px(12f), k.px(10f), k.px(12f), k.px(10f))
        }
        capacityLine.addView(field, k.lp(k.px(96f)).apply { marginEnd = k.px(10f) })
        capacityLine.addView(k.button(getString(R.string.save)) { saveCapacity(field.text.toString()) })
        val (corneringLine, corneringStatus) = k.settingRow(cal, getString(R.string.cornering), "…")
        corneringSub = corneringStatus
        corneringLine.addView(k.button(getString(R.string.relearn)) {
            confirm(R.string.relearn_confirm, R.string.relearn, R.string.toast_relearn) { app.ride.resetCornering() }
        })

        // Following the car reads as its setting with the language it has now, so it differs from
        // the fixed English or Thai. A pick recreates the screen in the new language.
        val language = section(page, R.string.section_language)
        choice(language, listOf(
            AppLanguage.CAR to getString(R.string.settings) + " (" + Lang.endonym(Lang.carLocale()) + ")",
            AppLanguage.ENGLISH to Lang.endonym(Locale.ENGLISH),
            AppLanguage.THAI to Lang.endonym(Locale.forLanguageTag("th")),
        ), s.language) {
            app.prefs.setLanguage(it)
            recreate()
        }

        // Donate footer: one quiet line, the whole row a single tap target.
        page.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            minimumHeight = k.px(56f)
            setPadding(k.px(20f), k.px(12f), k.px(20f), k.px(12f))
            background = k.ripple(null, k.px(28f).toFloat())
            contentDescription = getString(R.string.donate_footer_desc)
            setOnClickListener { DonateSheet.show(this@MainActivity) }
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_coffee)
                imageTintList = ColorStateList.valueOf(PaceStyle.MUTED)
            }, LinearLayout.LayoutParams(k.px(20f), k.px(20f)).apply { marginEnd = k.px(10f) })
            addView(k.text(getString(R.string.donate_footer_lead), 15f, PaceStyle.MUTED))
            addView(k.text(getString(R.string.donate_title), 15f, PaceStyle.ACCENT, k.sansMedium),
                k.lp(-2).apply { marginStart = k.px(6f) })
            // The row is read as one block through its content description.
            for (i in 0 until childCount) getChildAt(i).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, k.lp(top = 28f))
        return scroll
    }

    private fun pad(page: View, top: Int, bottom: Int) =
        page.setPadding(k.px(28f), top, k.px(28f), bottom + k.px(40f))

    /** A card added to [parent] and filled by [init]. */
    private fun card(parent: LinearLayout, init: (LinearLayout) -> Unit = EmptyCard): LinearLayout =
        k.card().also {
            init(it)
            parent.addView(it, k.lp(top = 12f))
        }

    /** A section title with its card below, filled by [init]. */
    private fun section(parent: LinearLayout, title: Int, init: (LinearLayout) -> Unit = EmptyCard): LinearLayout {
        parent.addView(k.sectionTitle(getString(title)))
        return card(parent, init)
    }

    /** A hidden card naming a problem, with a button that mends it where the app can. */
    private fun issue(parent: LinearLayout, title: Int, sub: Int, action: Int = 0, onAction: (() -> Unit)? = null): View =
        card(parent).apply {
            val line = k.settingRow(this, getString(title), getString(sub)).first
            if (onAction != null) line.addView(k.button(getString(action), onAction))
            visibility = View.GONE
        }

    /** A setting row ending in a switch; a [sub] of 0 leaves the sub-line out. */
    private fun toggle(card: LinearLayout, title: Int, sub: Int, on: Boolean, onChange: (Boolean) -> Unit) {
        k.settingRow(card, getString(title), if (sub == 0) "" else getString(sub)).first.addView(k.switchView(on, onChange))
    }

    /** A row showing a fraction as a percentage, over a seek bar stepping [from]..[to] by [step]. */
    private fun slider(card: LinearLayout, title: Int, at: Float, from: Float, to: Float, step: Float, onChange: (Float) -> Unit) {
        val value = k.valueRow(card, getString(title), "").apply { text = percent(at) }
        card.addView(SeekBar(this).apply {
            max = ((to - from) / step).roundToInt()
            progress = ((at - from) / step).roundToInt()
            progressTintList = ColorStateList.valueOf(PaceStyle.ACCENT)
            thumbTintList = ColorStateList.valueOf(PaceStyle.TEXT)
            progressBackgroundTintList = ColorStateList.valueOf(PaceStyle.CONTROL)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, p: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    val v = from + p * step
                    value.text = percent(v)
                    onChange(v)
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }, k.lp().apply { bottomMargin = k.px(14f) })
    }

    private fun percent(v: Float) = String.format(Locale.US, "%.0f %%", v * 100)

    /** A segmented choice at the end of [card], rebuilt on each pick since it never moves its own highlight. */
    private fun <T> choice(card: LinearLayout, options: List<Pair<T, String>>, at: T, pick: (T) -> Unit) {
        val holder = LinearLayout(this).also { card.addView(it, k.lp().apply { bottomMargin = k.px(18f) }) }
        fun build(selected: T) {
            holder.removeAllViews()
            holder.addView(k.segmented(options, selected) { pick(it); build(it) })
        }
        build(at)
    }

    private fun smoothHint(mode: SmoothnessDisplay) = getString(smoothModes.first { it.first == mode }.third)

    /** Asks before an action that can't be undone; a toast says once it's done. */
    private fun confirm(message: Int, positive: Int, done: Int, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> action(); toast(getString(done)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun askResetTrip() = confirm(R.string.reset_trip_confirm, R.string.reset, R.string.toast_trip_reset) { app.trip.resetTrip() }
    private fun askResetAvg() = confirm(R.string.reset_avg_confirm, R.string.reset, R.string.toast_avg_reset) { app.trip.resetAverage() }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** Shows or hides the HUD; showing it needs the overlay permission first. */
    private fun toggleHud(on: Boolean) {
        // render moving the switch to the HUD's actual state is not a request.
        if (on == last?.hudShown) return
        when {
            !on -> HudOverlayService.stop(this)
            Settings.canDrawOverlays(this) -> HudOverlayService.start(this)
            else -> {
                toast(getString(R.string.toast_overlay_first))
                hudSwitch.isChecked = false
                Permissions.requestOverlay(this)
            }
        }
    }

    /** Stores a pack capacity only when it lies in the range a car's pack can have. */
    private fun saveCapacity(input: String) {
        val kwh = input.toFloatOrNull()
        if (kwh == null || kwh !in MIN_CAPACITY_KWH..MAX_CAPACITY_KWH) {
            // Whole numbers go to the strings as Int, which both %d and %s read.
            toast(getString(R.string.toast_capacity_range, MIN_CAPACITY_KWH.roundToInt(), MAX_CAPACITY_KWH.roundToInt()))
            return
        }
        app.prefs.setBatteryCapacity(kwh)
        toast(getString(R.string.toast_saved))
        last?.let(::render)
    }

    internal fun render(s: Snapshot) {
        last = s
        val canDraw = Settings.canDrawOverlays(this)
        overlayIssue.shown(!canDraw)
        usageIssue.shown(app.prefs.current.dockInAa && !ForegroundWatcher.hasUsageAccess(this))
        noCarIssue.shown(s.telemetry.access == CarAccess.NO_CAR_SERVICE)
        vendorIssue.shown(s.telemetry.access == CarAccess.VENDOR_DENIED)
        hiddenIssue.shown(canDraw && !s.hudShown)
        hudSwitch.isChecked = s.hudShown
        hudSub.text = getString(if (s.hudShown) R.string.hud_on_screen else R.string.hud_hidden)
        renderBattery(s.telemetry.socPercent, s.trip)
        renderTrip(s.trip)
        renderRide(s.ride, s.trip)
        renderRecent(s.records, s.trip.avgKwhPer100)
    }

    /** Range as the HUD reckons it: the charge left at the best known consumption. */
    private fun renderBattery(soc: Float?, trip: TripStats) {
        val cons = trip.bestKwhPer100
        val range = cons?.let { EnergyModel.estimate(soc, app.prefs.current.batteryCapacityKwh, it.toFloat()) }?.rangeKm
        rangeText.text = SpannableStringBuilder().also { b ->
            hud.span(b, range?.let { String.format(Locale.US, "%.0f", it) } ?: "—", k.numBold, k.spPx(64f),
                if (range != null) PaceStyle.TEXT else PaceStyle.MUTED)
            hud.span(b, " " + getString(R.string.km_left), k.numMedium, k.spPx(20f), PaceStyle.MUTED)
        }
        batteryText.text = SpannableStringBuilder().also { hud.figure(it, soc?.toDouble(), "%.0f", " %", k.spPx(34f), k.spPx(18f)) }
        chargeBar.level = soc?.let { it / 100f }
        rangeNote.text = when {
            soc == null -> getString(R.string.range_waiting)
            trip.avgKwhPer100 != null -> getString(R.string.range_note_avg, oneDecimal(trip.avgKwhPer100), trip.avgDistanceKm.roundToInt())
            cons != null -> getString(R.string.range_note_trip, oneDecimal(cons))
            else -> getString(R.string.range_after, TripMeter.MIN_TRIP_KM_FOR_RANGE.roundToInt())
        }
    }

    private fun renderTrip(trip: TripStats) {
        val ended = trip.active && trip.endedMs != 0L
        tripHead.text = if (!trip.active) getString(R.string.trip_empty)
            else getString(if (ended) R.string.trip_last else R.string.trip_this) + "  ·  " +
                getString(R.string.trip_since, clock(trip.startMs))
        tripFigures.shown(trip.active)
        tripFigures.text = SpannableStringBuilder().also {
            hud.tripLine(it, trip.distanceKm, trip.driveKwhPer100, tripGlyph, k.spPx(30f), k.spPx(17f))
        }
        // This trip against the average, in whole percent.
        val cons = trip.driveKwhPer100
        val avg = trip.avgKwhPer100
        val diff = if (trip.active && cons != null && avg != null) ((cons - avg) / avg * 100).roundToInt() else null
        tripAvg.shown(diff != null)
        tripAvg.text = when {
            diff == null -> ""
            diff < 0 -> getString(R.string.avg_less, -diff)
            diff > 0 -> getString(R.string.avg_more, diff)
            else -> getString(R.string.avg_same)
        }
        continueBox.shown(ended)
        bindingContinue = true
        continueSwitch.isChecked = trip.continueNext
        bindingContinue = false
        continueSub.text = getString(if (trip.continueNext) R.string.continue_sub_on else R.string.continue_sub_off)
        onResetTrip = if (trip.active) ::askResetTrip else NothingToReset
        onResetAvg = if (trip.avgDistanceKm > 0) ::askResetAvg else NothingToReset
        resetTripButton.alpha = if (trip.active) 1f else 0.4f
        resetAvgButton.alpha = if (trip.avgDistanceKm > 0) 1f else 0.4f
    }

    private fun renderRide(ride: RideStats, trip: TripStats) {
        val score = ride.score
        smoothValue.text = SpannableStringBuilder().also { b ->
            if (score != null) hud.span(b, "$score", k.numBold, k.spPx(22f), PaceStyle.TEXT)
        }
        smoothSub.text = when {
            score != null -> hud.eventParts(ride).joinToString("  ·  ")
            // A score needs a minute of driving; a trip that stopped short of it stays unscored.
            trip.active && trip.endedMs == 0L -> getString(R.string.smooth_measuring)
            else -> getString(R.string.smooth_too_short)
        }
        // ACC's share of all the time moving, assisted or not, as TripRecord.accShare reckons it.
        val moving = ride.movingMs + ride.assistMs
        accValue.text = if (moving > 0) "${ride.assistMs * 100 / moving} %" else "—"
    }

    private fun renderRecent(records: List<TripRecord>, average: Double?) {
        // Records come newest first; the chart plots oldest to newest.
        val cons = records.take(CHART_TRIPS).mapNotNull { it.kwhPer100 }.reversed()
        chart.set(cons, average)
        chart.shown(cons.size >= 2)
        chartTitle.shown(cons.size >= 2)
        recentNote.shown(records.size < 2)
        recentNote.text = getString(if (records.isEmpty()) R.string.recent_empty else R.string.recent_earlier_empty)
        // The trip log publishes a new list only when a trip is stored.
        if (records === shownRecords) return
        shownRecords = records
        recentList.removeAllViews()
        if (records.isNotEmpty()) recentList.addView(rows.heads())
        for (r in records.take(RECENT_ROWS)) {
            recentList.addView(k.hairline(), k.hairlineParams())
            recentList.addView(rows.row(r))
        }
    }

    private fun renderCornering(c: CorneringStatus) {
        corneringSub.text = when {
            c.ready -> getString(R.string.cornering_ready)
            !c.hasLocation -> getString(R.string.cornering_need_location)
            else -> getString(R.string.cornering_learning, (c.progress * 100).roundToInt())
        }
    }

    private fun clock(ms: Long): String = hud.clock(ms, rows.is24).let { (time, meridiem) -> "$time $meridiem".trim() }

    private fun oneDecimal(v: Double) = String.format(Locale.US, "%.1f", v)

    private fun View.shown(on: Boolean) {
        visibility = if (on) View.VISIBLE else View.GONE
    }

    private companion object {
        /** Pack sizes a capacity is checked against, in kWh. */
        const val MIN_CAPACITY_KWH = 20f
        const val MAX_CAPACITY_KWH = 150f
        const val RECENT_ROWS = 3
        /** As many trips as the chart has slots. */
        const val CHART_TRIPS = 10
    }
}
