/*
 * Shows every logged trip grouped by calendar month as a read-only scrolling list. The trips come
 * from a flow on the app's trip log. The activity collects that flow only between onStart and
 * onStop, and each emission rebuilds the whole row list. Each month becomes a title row, a totals
 * row, a column-heads row and one row per trip. Adjoining rows share rounded or square corners so
 * that each month reads as a single card. The header and the list are padded with the system-bar
 * insets so no content sits under the bars.
 */
package com.bank.j5.pace

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bank.j5.pace.data.MonthTotals
import com.bank.j5.pace.data.TripLogStore
import com.bank.j5.pace.data.TripRecord
import com.bank.j5.pace.prefs.Lang
import com.bank.j5.pace.ui.HudText
import com.bank.j5.pace.ui.PaceStyle
import com.bank.j5.pace.ui.ScreenKit
import com.bank.j5.pace.ui.TripRows
import java.time.YearMonth
import java.time.chrono.ThaiBuddhistChronology
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Every logged trip, grouped by calendar month. Read only.
 */
class TripHistoryActivity : PaceActivity() {

    override val standsInForWindow: Boolean = true

    private val app: App get() = application as App
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * collection on the main thread, which the adapter needs. The scope itself is cancelled only
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the collection started in onStart so that onStop can cancel just that job and leave
     * the scope usable for the next onStart.
     */
    private var collectJob: Job? = null

    /**
     * The kit is built on first use, which is in buildUi during onCreate, so it never runs while
     * the Activity is being constructed.
     */
    private val k: ScreenKit by lazy { ScreenKit(this) }
    private val hud: HudText by lazy { HudText(this, k.numBold, k.numMedium) }
    /**
     * The kit, hud and rows objects are created in dependency order: rows needs both k and hud,
     * and hud needs k's typefaces.
     */
    private val rows: TripRows by lazy { TripRows(this, k, hud) }

    /**
     * Created eagerly but holds no rows until the first emission arrives from the trip log.
     */
    private val adapter = Adapter()

    /**
     * Month headings in the app's resolved language; a Thai locale shows the Buddhist-calendar year.
     */
    private val monthFmt: DateTimeFormatter by lazy {
        val locale = Lang.resolved(this)
        val f = DateTimeFormatter.ofPattern("MMMM yyyy", locale)
        // Under the Thai Buddhist chronology the formatted year runs 543 years ahead of the ISO
        // year, while the month name still comes from the locale.
        if (Lang.isThai(locale)) f.withChronology(ThaiBuddhistChronology.INSTANCE)
        else f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    override fun onStart() {
        super.onStart()
        // Each start launches a new collection, and every emitted list replaces the whole adapter
        // contents with no diffing.
        collectJob = scope.launch {
            app.tripLog.entries.collect { list -> adapter.set(items(list)) }
        }
    }

    override fun onStop() {
        collectJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** The trips re-grouped, with each month's totals set above its rows. */
    private fun items(trips: List<TripRecord>): List<Item> {
        // The month list comes from months(), not from the trips. A month can therefore have
        // totals and no trips, and trips in a month that months() does not return are not shown.
        // Empty is used only when months() is empty.
        val months = app.tripLog.months()
        if (months.isEmpty()) return listOf(Item.Empty)
        val grouped = trips.groupBy { app.tripLog.monthOf(it) }
        val out = mutableListOf<Item>()
        for (summary in months) {
            val monthTrips = grouped[summary.month].orEmpty()
            out += Item.Title(summary.month)
            // alone is true when the month has no listed trips. The totals card then closes itself
            // and shows the extra note. For example, two trips give Title, Totals(false), Heads,
            // Trip(false), Trip(true), while a month with no trips gives only Title, Totals(true).
            out += Item.Totals(summary.totals, monthTrips.isEmpty())
            if (monthTrips.isNotEmpty()) {
                out += Item.Heads
                for ((i, r) in monthTrips.withIndex()) out += Item.Trip(r, i == monthTrips.lastIndex)
            }
        }
        return out
    }

    private fun buildUi(): View {
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(PaceStyle.SCREEN_BG)
        }

        val header = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(k.iconButton(R.drawable.ic_back, getString(R.string.back)) { finish() })
            addView(k.text(getString(R.string.all_trips), 22f, PaceStyle.TEXT), LinearLayout.LayoutParams(-2, -2).apply {
                marginStart = k.px(10f)
            })
        }
        root.addView(header)

        val list = ListView(this).apply {
            // With no dividers, consecutive card segments touch and read as one surface.
            divider = null
            dividerHeight = 0
            // No press-state highlight.
            selector = GradientDrawable()
            // Rows can scroll through the bottom padding instead of being clipped above it.
            clipToPadding = false
            isVerticalScrollBarEnabled = true
            adapter = this@TripHistoryActivity.adapter
        }
        // A height of 0 with weight 1 makes the list fill whatever space the header leaves.
        root.addView(list, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))

        // Keeps the header and the list's last row clear of the system bars.
        applyPadding(header, k, list, k.px(16f), 0)
        root.setOnApplyWindowInsetsListener { _, insets ->
            val b = insets.getInsets(WindowInsets.Type.systemBars())
            applyPadding(header, k, list, b.top + k.px(16f), b.bottom)
            // The insets are returned unconsumed so other views can still see them.
            insets
        }
        return root
    }

    private fun applyPadding(header: android.widget.LinearLayout, kit: ScreenKit, list: ListView, topInset: Int, bottomInset: Int) {
        header.setPadding(kit.px(28f), topInset + kit.px(8f), kit.px(28f), kit.px(4f))
        list.setPadding(kit.px(28f), 0, kit.px(28f), bottomInset + kit.px(40f))
    }

    /** One card made of consecutive list rows: rounded only at the ends, so a run of them reads as a single surface. */
    private fun segment(top: Boolean, bottom: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(PaceStyle.CARD)
        val r = k.px(22f).toFloat()
        // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left. With
        // top=true and bottom=false, only the two top corners get the 22dp radius.
        cornerRadii = floatArrayOf(if (top) r else 0f, if (top) r else 0f, if (top) r else 0f, if (top) r else 0f,
            if (bottom) r else 0f, if (bottom) r else 0f, if (bottom) r else 0f, if (bottom) r else 0f)
    }

    /**
     * Wraps [content] in the card segment for its row. [hairline] draws a rule above the content.
     */
    private fun inCard(content: View, top: Boolean, bottom: Boolean, hairline: Boolean): View {
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = segment(top, bottom)
            // Vertical padding is added only at a card's open or close, so the inner seams stay
            // flush.
            setPadding(k.px(22f), if (top) k.px(4f) else 0, k.px(22f), if (bottom) k.px(4f) else 0)
            if (hairline) addView(k.hairline(), k.hairlineParams())
            addView(content)
        }
        // ListView needs AbsListView.LayoutParams on each row.
        wrap.layoutParams = AbsListView.LayoutParams(-1, -2)
        return wrap
    }

    /**
     * A full date is formatted so the chronology can convert it; day 1 is arbitrary because the
     * pattern shows only the month and year.
     */
    private fun titleView(m: YearMonth): View = k.sectionTitle(monthFmt.format(m.atDay(1))).apply {
        layoutParams = AbsListView.LayoutParams(-1, -2)
    }

    private fun totalsView(t: MonthTotals, alone: Boolean): View {
        val numUi = k.spPx(20f); val unitUi = k.spPx(15f)
        val block = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, k.px(18f), 0, k.px(18f))
        }

        val line1 = TextView(this).apply {
            includeFontPadding = false
            val sb = SpannableStringBuilder()
            // Locale.US fixes the grouping separator, so 1234.6 km shows as "1,235".
            hud.span(sb, "%,.0f".format(java.util.Locale.US, t.distanceKm), k.numBold, k.spPx(34f), PaceStyle.TEXT)
            hud.span(sb, " km", k.numMedium, k.spPx(18f), PaceStyle.MUTED)
            hud.span(sb, "   ·   ", k.numMedium, unitUi, PaceStyle.FAINT)
            hud.span(sb, t.trips.toString(), k.numBold, k.spPx(24f), PaceStyle.TEXT_SOFT)
            // The plural form is chosen from the trip count, matching the number shown just before
            // it.
            rows.word(sb, " " + resources.getQuantityString(R.plurals.trips_word, t.trips), k.spPx(18f))
            text = sb
        }
        block.addView(line1)

        val line2 = TextView(this).apply {
            val sb = SpannableStringBuilder()
            hud.figure(sb, t.kwhPer100, "%.1f", " kWh/100km", numUi, unitUi)
            hud.span(sb, "  ·  ", k.numMedium, unitUi, PaceStyle.FAINT)
            rows.scoreSpan(sb, t.score, numUi)
            hud.span(sb, "  ·  ", k.numMedium, unitUi, PaceStyle.FAINT)
            rows.word(sb, "ACC ", unitUi)
            // The share is scaled to a percent, so 0.42 prints as "42". A null share stays null.
            hud.figure(sb, t.accShare?.let { it * 100 }, "%.0f", " %", numUi, unitUi)
            text = sb
        }
        block.addView(line2, android.widget.LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.px(10f) })

        if (alone) {
            // The month has totals but no listed trips; say so, so the card does not look broken.
            val note = k.text(getString(R.string.history_rolled, "%,d".format(Locale.US, TripLogStore.MAX)), 15f, PaceStyle.MUTED)
            block.addView(note, android.widget.LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.px(10f) })
        }
        return block
    }

    /** What one row of the list is. A month reads `Title, Totals, Heads, Trip…` with one card per group of trips. */
    private sealed class Item {
        data class Title(val month: YearMonth) : Item()
        data class Totals(val totals: MonthTotals, val alone: Boolean) : Item()
        object Heads : Item()
        data class Trip(val r: TripRecord, val last: Boolean) : Item()
        object Empty : Item()
    }

    /**
     * Builds a fresh view per row; no row is enabled, so none can be pressed.
     */
    private inner class Adapter : BaseAdapter() {
        /**
         * Replaced wholesale by set, never edited in place.
         */
        private var items: List<Item> = emptyList()

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Item = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun areAllItemsEnabled(): Boolean = false
        /**
         * Both overrides return false so that no row takes clicks or shows a pressed state.
         */
        override fun isEnabled(position: Int): Boolean = false

        fun set(list: List<Item>) {
            items = list
            notifyDataSetChanged()
        }

        /**
         * Each Item picks its card flags: Totals opens the card and closes it too when alone,
         * Heads is a middle segment, and the Trip marked last closes the card. Title and Empty sit
         * outside any card.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (val item = items[position]) {
            is Item.Title -> titleView(item.month)
            is Item.Totals -> inCard(totalsView(item.totals, item.alone), top = true, bottom = item.alone, hairline = false)
            is Item.Heads -> inCard(rows.heads(), top = false, bottom = false, hairline = true)
            is Item.Trip -> inCard(rows.row(item.r), top = false, bottom = item.last, hairline = true)
            is Item.Empty -> k.text(getString(R.string.recent_empty), 16f, PaceStyle.MUTED).apply {
                // The top padding separates the empty-state message from the header.
                setPadding(k.px(4f), k.px(28f), 0, 0)
                layoutParams = AbsListView.LayoutParams(-1, -2)
            }
        }
    }
}
