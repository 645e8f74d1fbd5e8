/*
 * Loads the HUD settings from a private SharedPreferences file into a StateFlow, which `settings`
 * and `current` expose. Setters only write through `edit`. The change listener rebuilds the whole
 * Settings object with `read()` whenever any key changes. This means a setter's value reaches the
 * flow through the listener, not directly. Startup order matters: `sp` is created first, then the
 * initial read, then obsolete keys are purged, and only then is the listener registered.
 */
package com.bank.j5.pace.prefs

import android.content.Context
import android.content.SharedPreferences
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.SmoothnessDisplay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * HUD settings backed by SharedPreferences.
 */
class Prefs(context: Context) {

    /**
     * The application context is used, so this object never keeps a shorter-lived Context
     * reachable.
     */
    private val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Property initializers run top to bottom, so `sp` must be declared above this line; otherwise
     * `read()` would touch an uninitialized field.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /** Synchronous snapshot of the current settings. */
    val current: Settings
        get() = _settings.value

    /**
     * Out-of-range stored values are clamped rather than rejected. For example, a stored scale of
     * 5.0 reads as 3.0, and an opacity of 0.1 reads as 0.3. Absent position keys read as -1.
     */
    private fun read(): Settings {
        val capacityKwh = sp.getFloat(K_CAPACITY, DEFAULT_CAPACITY_KWH)
        return Settings(
            hudScale = sp.getFloat(K_SCALE, DEFAULT_SCALE).coerceIn(MIN_SCALE, MAX_SCALE),
            hudOpacity = sp.getFloat(K_OPACITY, 1.0f).coerceIn(0.3f, 1.0f),
            autoStart = sp.getBoolean(K_AUTOSTART, true),
            hudCx = sp.getInt(K_CX, -1),
            hudCy = sp.getInt(K_CY, -1),
            legacyX = sp.getInt(K_X, -1),
            legacyY = sp.getInt(K_Y, -1),
            showIdleChip = sp.getBoolean(K_IDLE_CHIP, true),
            batteryCapacityKwh = capacityKwh,
            smoothness = runCatching {
                // A missing key gives null, so `!!` throws, and an unknown name makes `valueOf`
                // throw. `runCatching` turns both cases into TRIP_END.
                SmoothnessDisplay.valueOf(sp.getString(K_SMOOTHNESS, null)!!)
            }.getOrDefault(SmoothnessDisplay.TRIP_END),
            dockInAa = sp.getBoolean(K_DOCK_AA, false),
            docked = sp.getBoolean(K_DOCKED, false),
            dockSlot = DockSlot.parse(sp.getString(K_DOCK_SLOT, null)) ?: DockSlot.DEFAULT,
            language = AppLanguage.parse(sp.getString(K_LANGUAGE, null)),
        )
    }

    /**
     * `apply()` writes to disk asynchronously. The flow is updated only when the registered
     * listener reacts to the change.
     */
    fun edit(block: SharedPreferences.Editor.() -> Unit) {
        sp.edit().apply(block).apply()
    }

    fun setScale(v: Float) = edit { putFloat(K_SCALE, v) }
    fun setOpacity(v: Float) = edit { putFloat(K_OPACITY, v) }
    fun setAutoStart(v: Boolean) = edit { putBoolean(K_AUTOSTART, v) }

    /** Persist the HUD's centre. */
    fun setCenter(cx: Int, cy: Int) = edit { putInt(K_CX, cx); putInt(K_CY, cy) }

    /** Drop any saved position. */
    fun resetPosition() = edit { remove(K_CX); remove(K_CY); remove(K_X); remove(K_Y) }

    fun setShowIdleChip(v: Boolean) = edit { putBoolean(K_IDLE_CHIP, v) }
    fun setBatteryCapacity(capacityKwh: Float) = edit { putFloat(K_CAPACITY, capacityKwh) }
    fun setSmoothness(v: SmoothnessDisplay) = edit { putString(K_SMOOTHNESS, v.name) }

    fun setDockInAa(v: Boolean) = edit { putBoolean(K_DOCK_AA, v) }

    /** Whether the window is docked. */
    fun setDocked(v: Boolean) = edit { putBoolean(K_DOCKED, v) }

    /** The chosen dock slot; null clears it. */
    fun setDockSlot(slot: DockSlot?) = edit {
        // Removing the key makes `read()` see null, so it falls back to DockSlot.DEFAULT.
        if (slot == null) remove(K_DOCK_SLOT) else putString(K_DOCK_SLOT, slot.format())
    }

    /** Manual UI language. Selecting AppLanguage.CAR clears the override. */
    fun setLanguage(v: AppLanguage) = edit {
        // Removing the key makes `read()` pass null to AppLanguage.parse.
        if (v == AppLanguage.CAR) remove(K_LANGUAGE) else putString(K_LANGUAGE, v.name)
    }

    // Held as a field: SharedPreferences keeps only a weak reference to registered listeners.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _settings.value = read()
    }

    init {
        // Remove keys that are no longer used.
        if (OBSOLETE_KEYS.any { sp.contains(it) }) {
            // This purge runs before the listener is registered, so removing these keys does not
            // trigger a re-read.
            sp.edit().apply { OBSOLETE_KEYS.forEach { remove(it) } }.apply()
        }
        sp.registerOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        const val FILE = "jaecoohud"

        private const val K_SCALE = "scale_v2"
        private const val K_OPACITY = "opacity"
        private const val K_AUTOSTART = "autostart"
        private const val K_CX = "cx"
        private const val K_CY = "cy"
        private const val K_X = "x"
        private const val K_Y = "y"
        private const val K_IDLE_CHIP = "idle_chip"
        private const val K_CAPACITY = "capacity_kwh"
        private const val K_SMOOTHNESS = "smoothness"
        private const val K_DOCK_AA = "dock_aa"
        private const val K_DOCKED = "docked"
        private const val K_DOCK_SLOT = "dock_slot"
        const val K_LANGUAGE = "app_language"

        /** Keys no longer used by the app. */
        private val OBSOLETE_KEYS = listOf(
            "api_key", "chat_model", "tts_model", "voice", "lang", "trigger",
            "hud_compact", "acc_standby", "debug", "root_helper",
            "acc_active_min", "ica_active_min", "debug_line", "thai_font"
        )

        // The stored scale is clamped to MIN_SCALE..MAX_SCALE when read.
        const val MIN_SCALE = 1.0f
        const val MAX_SCALE = 3.0f
        /**
         * The default of 1.8 lies inside MIN_SCALE..MAX_SCALE, so it passes the clamp in `read()`
         * unchanged.
         */
        const val DEFAULT_SCALE = 1.8f
        const val DEFAULT_CAPACITY_KWH = 58.9f
    }
}
