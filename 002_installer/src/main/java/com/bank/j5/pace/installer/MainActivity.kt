package com.bank.j5.pace.installer

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The installer's one screen: finds the car on the phone's networks, links to it over ADB and
 * installs, updates, opens or removes the bundled Pace on it.
 *
 * It holds the link and the [Ui] state and draws both.
 */
class MainActivity : Activity() {

    /** Pace as this app carries it: the APK [CarLink.install] sends, and its version. */
    class Bundled(val file: File, val versionName: String, val versionCode: Long)

    /** What the screen shows; each state fills the card its own way. */
    sealed class Ui {
        object Idle : Ui()
        class Searching(val subnets: List<CarFinder.Subnet>) : Ui()
        object NoNetwork : Ui()
        class NotFound(val subnets: List<CarFinder.Subnet>) : Ui()
        class Connecting(val host: String) : Ui()
        class Connected(val identity: CarLink.Identity, val installed: CarLink.Installed?) : Ui()
        class WrongDevice(val identity: CarLink.Identity) : Ui()

        /** An install at [step] (0 send, 1 grants, 2 HUD, 3 tile) or, [removing], the uninstall;
         *  [progress] fills the send. */
        data class Working(val step: Int, val progress: Float? = null, val removing: Boolean = false) : Ui()
        object Done : Ui()
        object Removed : Ui()

        /** A step that failed: [retry] runs it again, [alternate] is the other way out. */
        class Failed(val title: Int, val body: String, val retry: () -> Unit, val alternate: (() -> Unit)? = null) : Ui()
    }

    internal lateinit var kit: Kit
    var ui: Ui = Ui.Idle

    /** Set on an IO thread by connectFinish, read on the UI thread. */
    @Volatile var link: CarLink? = null
    val prefs: SharedPreferences by lazy { getSharedPreferences("installer", MODE_PRIVATE) }
    lateinit var bundled: Bundled
    lateinit var linkView: LinkView
    lateinit var stateWord: TextView

    /** The search's running count, only while searching. */
    var countView: TextView? = null
    private lateinit var card: LinearLayout
    private lateinit var addressRow: View
    private val scope = MainScope()
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lang.apply(this)
        kit = Kit(this)
        bundled = onCreateBundled(this)
        build()
    }

    override fun onDestroy() {
        scope.cancel()
        closeLink()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The donate sheet's save waits on this below Android 10.
        if (requestCode == Donate.REQ_STORAGE) Donate.onPermission(this, grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /** Copies the bundled Pace out of the assets, where [CarLink.install] can read it as a file. */
    fun loadBundled(): Bundled {
        val file = File(cacheDir, "pace.apk")
        assets.open("pace.apk").use { input -> file.outputStream().use { input.copyTo(it) } }
        @Suppress("DEPRECATION")
        val info = packageManager.getPackageArchiveInfo(file.path, 0)!!
        return Bundled(file, info.versionName ?: "—", info.longVersionCode)
    }

    // ---- Steps ----

    /** The last host first, then every address of every subnet, until a car answers. */
    fun findCar() {
        job?.cancel()
        job = scope.launch {
            val subnets = CarFinder.subnets(this@MainActivity)
            if (subnets.isEmpty()) return@launch show(Ui.NoNetwork)
            show(Ui.Searching(subnets))
            val result = Ref.ObjectRef<Ui>().apply { element = Ui.NotFound(subnets) }
            val wrong = Ref.ObjectRef<Ui.WrongDevice>()
            val last = prefs.getString("last_host", null)
            withContext(Dispatchers.IO) {
                val again = last != null && subnets.any {
                    portOpenOn(last, it) && findCarConnect(last, it, result, wrong, this@MainActivity)
                }
                if (!again) CarFinder.search(subnets, ::portOpenOn, FindCarCount(this@MainActivity)) { host, s ->
                    findCarConnect(host, s, result, wrong, this@MainActivity)
                }
            }
            // A head unit that is not the car only shows when no car answered.
            show(if (result.element is Ui.Connected) result.element else wrong.element ?: result.element)
        }
    }

    /** Links to a typed or remembered host. */
    fun connectTo(host: String) {
        job?.cancel()
        show(Ui.Connecting(host))
        job = scope.launch {
            val subnet = CarFinder.subnets(this@MainActivity).firstOrNull { host in it }
            show(runCatching { connect(host, subnet) }.getOrElse {
                ensureActive()
                Ui.Failed(R.string.err_connect_title, getString(R.string.err_refused, host), ConnectToHost(this@MainActivity, host))
            })
        }
    }

    /** Links to [host] through [subnet]'s network (the default route without one) and reads it. */
    suspend fun connect(host: String, subnet: CarFinder.Subnet?): Ui = withContext(Dispatchers.IO) {
        val l = CarLink.open(this@MainActivity, host, subnet?.network)
        connectFinish(l, host)
        linked(l)
    }

    /** What the linked head unit is, and which Pace it holds. */
    private fun linked(l: CarLink): Ui {
        val (identity, installed) = refreshPair(l)
        return if (identity.isJaecoo) Ui.Connected(identity, installed) else Ui.WrongDevice(identity)
    }

    /** Reads the linked car again. */
    fun refresh() {
        val l = link ?: return show(Ui.Idle)
        job?.cancel()
        job = scope.launch {
            show(runCatching { withContext(Dispatchers.IO) { linked(l) } }.getOrElse {
                ensureActive()
                Ui.Failed(R.string.err_connect_title, getString(R.string.err_lost), ConnectToHost(this@MainActivity, l.host))
            })
        }
    }

    /** Sends the bundled Pace, grants it, starts its HUD and puts its tile back. */
    fun install() {
        val l = link ?: return
        show(Ui.Working(0, 0f))
        job = scope.launch {
            show(runCatching {
                // Read before the install: an update can drop the tile from where it was.
                val (was, before) = withContext(Dispatchers.IO) { (wasInstalled(l) != null) to tileSpotOf(l) }
                val outcome = withContext(Dispatchers.IO) { installOutcome(l, bundled, Ref.IntRef(), this@MainActivity) }
                if (outcome != CarLink.Outcome.Ok) return@runCatching failed(outcome, R.string.err_install_title, InstallRetry(this@MainActivity))
                show(Ui.Working(1)); withContext(Dispatchers.IO) { grantLink(l) }
                show(Ui.Working(2)); withContext(Dispatchers.IO) { startLinkPace(l) }
                show(Ui.Working(3)); withContext(Dispatchers.IO) { restoreAfterInstall(was, l, before) }
                Ui.Done
            }.getOrElse { ensureActive(); Ui.Failed(R.string.err_install_title, getString(R.string.err_lost), InstallRetry(this@MainActivity)) })
        }
    }

    /** Once confirmed, removes Pace from the car. */
    fun uninstall() {
        val l = link ?: return
        show(Ui.Working(0, removing = true))
        job = scope.launch {
            show(runCatching { withContext(Dispatchers.IO) { uninstallOutcome(l) } }.fold(
                { if (it == CarLink.Outcome.Ok) Ui.Removed else failed(it, R.string.err_uninstall_title, UninstallAction(this@MainActivity)) },
                { ensureActive(); Ui.Failed(R.string.err_uninstall_title, getString(R.string.err_lost), UninstallAction(this@MainActivity)) },
            ))
        }
    }

    /** How [outcome] failed, in words; a signature clash offers removal as the way out. */
    private fun failed(outcome: CarLink.Outcome, title: Int, retry: () -> Unit): Ui = when (outcome) {
        CarLink.Outcome.SignatureMismatch -> Ui.Failed(title, getString(R.string.err_signature), retry, UninstallAction(this))
        CarLink.Outcome.NoSpace -> Ui.Failed(title, getString(R.string.err_storage), retry)
        else -> Ui.Failed(title, getString(R.string.err_other, (outcome as? CarLink.Outcome.Failed)?.reason), retry)
    }

    private fun open() {
        val l = link ?: return
        scope.launch { openOnCar(l) }
    }

    /** Drops the link to the car, if any. */
    fun closeLink() {
        link?.close()
        link = null
    }

    // ---- Screen ----

    /** The state word, with the whole percentage of [fraction] after it in the number face. */
    fun stateText(label: String, fraction: Float?): CharSequence =
        if (fraction == null) label else kit.figures("$label ${(fraction * 100).toInt()}%")

    /** Builds the screen in the current language, then shows [ui] on it. */
    private fun build() {
        linkView = LinkView(this)
        stateWord = kit.text("", 15f, DIM).apply { gravity = Gravity.CENTER }
        card = kit.card().apply { pad(this) }
        val field = EditText(this).apply {
            hint = getString(R.string.address_hint)
            setText(prefs.getString("last_host", ""))
            setTextColor(TEXT)
            setHintTextColor(DIM)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
        }
        val error = kit.text("", 14f, RED).apply { visibility = View.GONE }
        val go = AddressFieldAction(field, this, error)
        field.setOnEditorActionListener { _, _, _ -> go(); true }
        addressRow = fold(R.string.row_address, R.string.row_address_sub, field, error,
            kit.button(getString(R.string.btn_connect), primary = true, onClick = go))
        val rows = kit.card().apply {
            addView(addressRow)
            addView(fold(R.string.row_before, R.string.row_before_sub, *checks(CarFinder.subnets(this@MainActivity))))
            addView(row(R.string.row_language, null, kit.segmented(
                listOf("en" to Lang.endonym("en"), "th" to Lang.endonym("th")), Lang.current(this@MainActivity), compact = true,
            ) { Lang.pick(this@MainActivity, it); Lang.apply(this@MainActivity); build() }))
        }
        val wordmark = kit.span(kit.span(SpannableStringBuilder(), "PACE", kit.barlow, TEXT),
            " " + getString(R.string.wordmark_suffix), kit.sans, DIM)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.px(16f), kit.px(24f), kit.px(16f), kit.px(16f))
            addView(kit.text(wordmark, 22f, TEXT))
            addView(linkView, kit.lp(top = 12f))
            addView(stateWord, kit.lp(top = 4f))
            addView(card, kit.lp(top = 16f))
            addView(rows, kit.lp(top = 16f))
            addView(Donate.footer(this@MainActivity, kit), kit.lp(top = 12f))
        }
        setContentView(ScrollView(this).apply { addView(column) })
        show(ui)
    }

    /** Moves the screen to [next]: the link line, its state word and the card. */
    fun show(next: Ui) {
        ui = next
        countView = null
        card.removeAllViews()
        val (line, word) = when (next) {
            Ui.Idle -> {
                say(R.string.find_title, getString(R.string.find_body))
                val nets = CarFinder.subnets(this)
                line(if (nets.isEmpty()) getString(R.string.net_none) else nets.joinToString(transform = SubnetLabel), DIM)
                button(R.string.btn_find, true) { findCar() }
                LinkView.State.IDLE to getString(R.string.state_idle)
            }
            is Ui.Searching -> {
                line(getString(R.string.searching_body, next.subnets.joinToString(transform = SubnetLabel)))
                countView = line("", DIM)
                FindCarCount(this)(0, next.subnets.sumOf { it.hosts().size })
                line(getString(R.string.searching_note), DIM)
                button(R.string.btn_stop, false) { job?.cancel(); show(Ui.Idle) }
                LinkView.State.SEARCHING to getString(R.string.state_searching)
            }
            Ui.NoNetwork -> {
                say(R.string.no_network_title, getString(R.string.no_network_body))
                button(R.string.btn_search_again, true) { findCar() }
                LinkView.State.BROKEN_ATTENTION to getString(R.string.state_no_network)
            }
            is Ui.NotFound -> {
                say(R.string.not_found_title, getString(R.string.not_found_body))
                checks(next.subnets).forEach { card.addView(it, kit.lp(top = 10f)) }
                button(R.string.btn_search_again, true) { findCar() }
                LinkView.State.BROKEN_ATTENTION to getString(R.string.state_not_found)
            }
            is Ui.Connecting -> {
                line(getString(R.string.connecting_body, next.host))
                LinkView.State.SEARCHING to getString(R.string.state_connecting)
            }
            is Ui.Connected -> {
                connected(next)
                LinkView.State.CONNECTED to getString(R.string.state_connected)
            }
            is Ui.WrongDevice -> {
                line(getString(R.string.wrong_device_body, next.identity.model, next.identity.device))
                button(R.string.btn_search_again, true) { findCar() }
                LinkView.State.BROKEN_ERROR to getString(R.string.state_wrong_device)
            }
            is Ui.Working -> {
                val steps = if (next.removing) listOf(R.string.step_remove)
                    else listOf(R.string.step_send, R.string.step_setup, R.string.step_start, R.string.step_tile)
                steps.forEachIndexed { i, step ->
                    val status = if (i < next.step) Mark.Status.DONE else if (i == next.step) Mark.Status.NOW else Mark.Status.TODO
                    card.addView(marked(getString(step), status), kit.lp(top = if (i == 0) 0f else 10f))
                }
                line(getString(R.string.working_note), DIM)
                LinkView.State.WORKING to stateText(getString(
                    if (next.removing) R.string.state_uninstalling else R.string.state_installing), next.progress)
            }
            Ui.Done -> {
                line(getString(R.string.done_body, bundled.versionName))
                line(getString(R.string.done_tip), DIM)
                button(R.string.btn_open, true) { open() }
                button(R.string.btn_done, false, RefreshAction(this))
                LinkView.State.DONE to getString(R.string.state_done)
            }
            Ui.Removed -> {
                line(getString(R.string.removed_body))
                button(R.string.btn_done, true, RefreshAction(this))
                LinkView.State.CONNECTED to getString(R.string.state_removed)
            }
            is Ui.Failed -> {
                say(next.title, next.body)
                next.alternate?.let { button(R.string.btn_uninstall, true, it) }
                button(R.string.btn_try_again, next.alternate == null, RenderCardRetry(next))
                LinkView.State.BROKEN_ERROR to getString(R.string.state_error)
            }
        }
        linkView.set(line, (next as? Ui.Working)?.progress)
        stateWord.text = word
        linkView.contentDescription = getString(R.string.link_description, word)
        // Linking elsewhere mid-install would pull the link from under it.
        addressRow.visibility = if (next is Ui.Working) View.GONE else View.VISIBLE
    }

    /** The linked car's card: its name, Pace's version on it and in this app, and what to do. */
    private fun connected(c: Ui.Connected) {
        card.addView(kit.title(getString(R.string.car_name, c.identity.model)))
        version(R.string.label_on_car, c.installed?.versionName ?: getString(R.string.not_installed))
        version(R.string.label_in_app, bundled.versionName)
        val code = c.installed?.versionCode
        line(getString(when {
            code == null -> R.string.note_install
            code < bundled.versionCode -> R.string.note_update
            code == bundled.versionCode -> R.string.note_up_to_date
            else -> R.string.note_newer_on_car
        }))
        if (!c.identity.tested) line(getString(R.string.note_untested, c.identity.buildId), AMBER)
        when {
            code == null -> button(R.string.btn_install, true) { install() }
            code < bundled.versionCode -> button(R.string.btn_update, true) { install() }
            else -> button(R.string.btn_open, true) { open() }
        }
        if (code == null) return
        card.addView(kit.hairline(), kit.lp(h = 1, top = 16f))
        card.addView(row(R.string.row_reinstall, R.string.row_reinstall_sub, null, InstallRetry(this)))
        card.addView(row(R.string.row_uninstall, R.string.row_uninstall_sub, null) { confirmUninstall() })
    }

    /** Removal asks first; only "remove" goes on to [uninstall]. */
    private fun confirmUninstall() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(kit.card().apply {
            pad(this)
            addView(kit.title(getString(R.string.confirm_title)))
            addView(kit.body(getString(R.string.confirm_body)), kit.lp(top = 8f))
            addView(kit.button(getString(R.string.btn_uninstall), false, RED, ConfirmUninstallRemove(dialog, this@MainActivity)), kit.lp(top = 20f))
            addView(kit.button(getString(R.string.btn_cancel), false, onClick = ConfirmUninstallCancel(dialog)), kit.lp(top = 10f))
        })
        // Only the card's rounded corners show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /** What the car needs to be found, each with its mark: the phone's own networks are known. */
    private fun checks(subnets: List<CarFinder.Subnet>): Array<View> = arrayOf(
        marked(getString(R.string.check_network, subnets.joinToString(transform = SubnetLabel).ifEmpty { getString(R.string.net_none) }),
            if (subnets.isEmpty()) Mark.Status.CHECK else Mark.Status.DONE),
        marked(getString(R.string.check_awake), Mark.Status.CHECK),
        marked(getString(R.string.check_debugging), Mark.Status.CHECK),
        marked(getString(R.string.check_wireless), Mark.Status.CHECK),
    )

    // ---- Card parts ----

    private fun pad(v: View) = v.setPadding(kit.px(20f), kit.px(20f), kit.px(20f), kit.px(20f))

    private fun say(title: Int, body: String) {
        card.addView(kit.title(getString(title)))
        line(body)
    }

    private fun line(s: CharSequence, color: Int = TEXT): TextView =
        kit.body(kit.figures(s), color = color).also { card.addView(it, kit.lp(top = 8f)) }

    private fun button(label: Int, primary: Boolean, onClick: () -> Unit) =
        card.addView(kit.button(getString(label), primary, onClick = onClick), kit.lp(top = 16f))

    private fun version(label: Int, value: String) = card.addView(LinearLayout(this).apply {
        addView(kit.text(getString(label), 15f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
        addView(kit.text(kit.figures(value), 15f, TEXT))
    }, kit.lp(top = 8f))

    /** A label with its status mark pinned to its first line. */
    private fun marked(text: String, status: Mark.Status): View {
        val label = kit.body(text, color = TEXT)
        val mark = Mark(this, status)
        return MarkRow(this, label, mark).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(mark, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = kit.px(12f) })
            addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** A row of a title, an optional line under it and [end] at its end; tappable with [onClick]. */
    private fun row(title: Int, sub: Int?, end: View?, onClick: (() -> Unit)? = null) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(kit.px(16f), kit.px(14f), kit.px(16f), kit.px(14f))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(kit.text(getString(title), 16f, TEXT))
            if (sub != null) addView(kit.body(getString(sub), 13f))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (end != null) addView(end)
        if (onClick != null) {
            background = kit.ripple(null, kit.px(16f).toFloat())
            setOnClickListener { onClick() }
        }
    }

    /** A row that opens and closes [body] under it, its chevron turning with it; a hairline
     *  parts it from the next row and hides with it. */
    private fun fold(title: Int, sub: Int, vararg body: View): View {
        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.px(16f), 0, kit.px(16f), kit.px(16f))
            visibility = View.GONE
            body.forEach { addView(it, kit.lp(top = 8f)) }
        }
        val chevron = kit.chevron()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(row(title, sub, chevron) {
                val open = inner.visibility != View.VISIBLE
                inner.visibility = if (open) View.VISIBLE else View.GONE
                chevron.rotation = if (open) 90f else 0f
            })
            addView(inner)
            addView(kit.hairline(), kit.lp(h = 1))
        }
    }

    internal companion object {
        const val TEXT = 0xFFF3F5F8.toInt()
        const val DIM = 0xFF8E96A6.toInt()
        const val RED = 0xFFFF7A70.toInt()
        const val AMBER = 0xFFFFB547.toInt()
    }
}
