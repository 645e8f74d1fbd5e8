package com.bank.j5.pace.data

import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the android.car.Car connection and turns VHAL property events into a stream of
 * decoded telemetry.
 */
class VehicleRepository(context: Context) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private var binding: CarBinding? = null

    private val _telemetry = MutableStateFlow(VehicleTelemetry())
    val telemetry: StateFlow<VehicleTelemetry> = _telemetry.asStateFlow()

    private val _rawValues = MutableStateFlow<Map<Int, RawValue>>(emptyMap())
    /** Raw property values by property id. */
    val rawValues: StateFlow<Map<Int, RawValue>> = _rawValues.asStateFlow()

    /** Emits when the wake button is pressed. */
    private val _wake = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val wake: SharedFlow<Unit> = _wake.asSharedFlow()

    private val lastButtonValue = HashMap<Int, Int>()

    /**
     * Latest values of the fast-polled properties. They are kept out of the state flows so
     * their high rate does not wake the collectors.
     */
    private val fast = ConcurrentHashMap<Int, Int>()

    /** When each fast property was last published to `rawValues`. */
    private val fastShownMs = HashMap<Int, Long>()

    /** Latest value of a fast-polled property (null if not set or not readable). */
    fun fastValue(propId: Int): Int? = fast[propId]

    /**
     * Converts a VHAL event timestamp to milliseconds on the elapsed-realtime clock. Timestamps
     * that lie in the future are not on our clock, so the arrival time is used instead.
     */
    private fun eventTimeMs(eventNs: Long): Double {
        val nowMs = SystemClock.elapsedRealtime().toDouble()
        // Zero or negative timestamps carry no time, so the arrival time is used.
        if (eventNs <= 0) return nowMs
        // Nanoseconds to milliseconds: 1_500_000_000 ns → 1500.0 ms.
        val carMs = eventNs / 1e6
        // Timestamps up to 50 ms ahead are tolerated as jitter. The warning is logged once per
        // repository.
        if (carMs > nowMs + 50) {
            if (!loggedClock) {
                loggedClock = true
                Log.w("JaecooHUD", "VHAL timestamp ${carMs - nowMs} ms in the future: not our clock, using arrival time")
            }
            return nowMs
        }
        return carMs
    }
    private var loggedClock = false

    /**
     * Direct speed tap for the sensor layer. Delivers (event time in ms, km/h) for whichever
     * speed source is currently preferred.
     */
    var speedListener: ((Double, Double) -> Unit)? = null

    fun start() {
        // Repeated calls do nothing while a binding exists. After a failure `binding` stays null,
        // so `start` can be retried.
        if (binding != null) return

        // Check up front that this is an automotive image at all before touching CarService.
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            Log.w(TAG, "Not an automotive device: CarService unavailable, telemetry disabled")
            setAccess(CarAccess.NO_CAR_SERVICE)
            return
        }

        try {
            val b = CarBinding()
            b.connect()
            binding = b
        } catch (t: Throwable) {
            Log.e(TAG, "Car.createCar failed", t)
            binding = null
            setAccess(CarAccess.NO_CAR_SERVICE)
        }
    }

    /**
     * Drop the current connection and start a fresh one.
     */
    fun restart() {
        stop()
        // Clearing this prevents the first button value after reconnecting from being compared
        // with a value from the old session.
        lastButtonValue.clear()
        _telemetry.value = VehicleTelemetry()
        start()
    }

    fun stop() {
        try {
            binding?.disconnect()
        } catch (t: Throwable) {
            Log.w(TAG, "disconnect failed", t)
        }
        binding = null
    }

    private fun setAccess(a: CarAccess, failed: Map<Int, String>? = null) {
        _telemetry.update {
            // A null `failed` keeps the previously recorded failures.
            it.copy(access = a, failedProps = failed ?: it.failedProps)
        }
    }

    // ------------------------------------------------------------------------
    // Event handling
    // ------------------------------------------------------------------------

    private fun onValue(propId: Int, value: Any?, status: Int, eventNs: Long) {
        // This is the wall clock, used for throttling and `lastUpdateMs`. Event times use elapsed
        // realtime instead (see `eventTimeMs`).
        val t0 = System.currentTimeMillis()

        // High-rate properties: keep them out of the state flows (see `fast`).
        if (propId in VhalConstants.FAST) {
            // Fast properties never reach `telemetry` or `speedListener`; only `fastValue` and the
            // throttled raw monitor see them.
            if (status == CarPropertyValue.STATUS_AVAILABLE) {
                (value as? Number)?.let { fast[propId] = it.toInt() }
            } else {
                // A missing value must read as missing, never as a stale one.
                fast.remove(propId)
            }
            // Still publish to the raw monitor, but throttled to once per 250 ms.
            val shown = fastShownMs[propId] ?: 0L
            // The first event of each fast property is always published, because a missing entry
            // counts as time 0.
            if (t0 - shown >= 250) {
                fastShownMs[propId] = t0
                _rawValues.update { it + (propId to RawValue(value, status, t0)) }
            }
            return
        }

        // Log the first value of every property, and every change of the logged properties.
        val prev = _rawValues.value[propId]
        // Every property logs its first value. After that, only `LOGGED_PROPS` log their changes.
        val changed = prev == null || (
            propId in LOGGED_PROPS &&
            (prev.value != value || prev.status != status)
            )
        if (changed) {
            Log.i(TAG, "VHAL ${VhalConstants.nameOf(propId)} = $value (status $status)")
            if (prev != null) {
                // Attribute the change to the current speed in the drive log.
                val v = _telemetry.value.vsoKmh
                DriveLog.add(
                    "${VhalConstants.nameOf(propId)} = $value" +
                        "  (speed ${v?.let { "%.0f".format(it) } ?: "-"} km/h)",
                )
            }
        }
        // This runs before the status check, so an unavailable reading is recorded too. It also
        // makes the property count as "reporting" for the speed-source checks below and in
        // `emitSpeed`.
        _rawValues.update { it + (propId to RawValue(value, status, t0)) }

        // Unavailable readings leave telemetry and `lastUpdateMs` unchanged.
        if (status != CarPropertyValue.STATUS_AVAILABLE) return

        val rawNum = value as? Number
        emitSpeed(propId, rawNum, eventNs)

        // Buttons: only react to the press edge
        if (propId in VhalConstants.BUTTONS) {
            rawNum?.let { handleButton(propId, it.toInt()) }
            return
        }

        // Every available, non-button property refreshes `lastUpdateMs`, including ids that fall to
        // `else`.
        _telemetry.update { cur ->
            when (propId) {
                // PERF_VEHICLE_SPEED (m/s), only used while no other speed source has reported
                VhalConstants.PERF_VEHICLE_SPEED ->
                    if (VhalConstants.VEHICLE_SPEED_VSO !in rawValues.value &&
                        VhalConstants.DISPLAY_VEHICLE_SPEED !in rawValues.value)
                        // The sign is dropped so km/h is never negative. For example, 25 m/s × 3.6
                        // = 90 km/h.
                        cur.copy(vsoKmh = rawNum?.let { Math.abs(it.toFloat()) * 3.6f })
                    else cur
                VhalConstants.ENV_OUTSIDE_TEMPERATURE -> cur.copy(outsideTempC = rawNum?.toFloat())
                VhalConstants.VCU_GEAR -> cur.copy(gear = rawNum?.toInt())
                VhalConstants.VCU_RANGE_1 -> cur.copy(carRange1Km = rawNum?.toInt())
                VhalConstants.VCU_RANGE_2 -> cur.copy(carRange2Km = rawNum?.toInt())
                // The raw value is in units of 1/16 km/h: 1600 → 100 km/h.
                VhalConstants.VEHICLE_SPEED_VSO -> cur.copy(vsoKmh = rawNum?.toFloat()?.times(VhalConstants.SPEED_SCALE))
                VhalConstants.TOTAL_ODOMETER_KM -> cur.copy(odometerKm = rawNum?.toInt())
                VhalConstants.ACC_TIME_GAP -> cur.copy(gap = rawNum?.toInt())
                VhalConstants.ACC_MODE -> cur.copy(accMode = rawNum?.toInt())
                VhalConstants.ACC_SET_SPEED -> cur.copy(setSpeed = VhalConstants.setSpeedKmh(rawNum))
                VhalConstants.ICA_MODE -> cur.copy(icaMode = rawNum?.toInt())
                VhalConstants.BMS_CHARGE_TIME_LEFT -> cur.copy(chargeMinutesLeft = rawNum?.toInt())
                VhalConstants.BMS_SOH -> cur.copy(sohPercent = rawNum?.toInt())
                // The raw value is scaled by 0.01: 5000 → 50.
                VhalConstants.BMS_SOC_DISP -> cur.copy(socPercent = rawNum?.toFloat()?.times(VhalConstants.SOC_SCALE))
                VhalConstants.DISPLAY_VEHICLE_SPEED -> {
                    // Displayed speed; it also drives vsoKmh unless VEHICLE_SPEED_VSO is reporting.
                    val kmh = rawNum?.toFloat()?.times(VhalConstants.SPEED_SCALE)
                    // VEHICLE_SPEED_VSO takes priority for `vsoKmh` once it has any entry in
                    // `rawValues`, even an unavailable one.
                    if (VhalConstants.VEHICLE_SPEED_VSO in rawValues.value)
                        cur.copy(speedKmh = kmh)
                    else
                        cur.copy(speedKmh = kmh, vsoKmh = kmh)
                }
                else -> cur
            }.copy(lastUpdateMs = t0)
        }
    }

    /**
     * Feed the sensor layer from the preferred live speed source: VEHICLE_SPEED_VSO first,
     * then DISPLAY_VEHICLE_SPEED, then PERF_VEHICLE_SPEED.
     */
    private fun emitSpeed(propId: Int, value: Number?, eventNs: Long) {
        val listener = speedListener ?: return
        value ?: return
        val raw = _rawValues.value
        // Each `return` inside this `when` suppresses the callback when a preferred source has
        // already reported. This keeps the listener from seeing two speed sources interleaved.
        val kmh = when (propId) {
            VhalConstants.PERF_VEHICLE_SPEED ->
                if (VhalConstants.VEHICLE_SPEED_VSO in raw || VhalConstants.DISPLAY_VEHICLE_SPEED in raw) return
                else Math.abs(value.toFloat()) * 3.6f
            VhalConstants.DISPLAY_VEHICLE_SPEED ->
                if (VhalConstants.VEHICLE_SPEED_VSO in raw) return
                else value.toFloat() * VhalConstants.SPEED_SCALE
            VhalConstants.VEHICLE_SPEED_VSO -> value.toFloat() * VhalConstants.SPEED_SCALE
            else -> return
        }
        listener(eventTimeMs(eventNs), kmh.toDouble())
    }

    private fun handleButton(propId: Int, v: Int) {
        val prev = lastButtonValue.put(propId, v)
        // The first value after start or restart only sets the baseline. A press is a change to 1
        // from some other value, so a button already held at 1 never fires.
        if (prev != null && prev != v && v == 1) {
            Log.d(TAG, "Button ${VhalConstants.nameOf(propId)} pressed")
            // With one slot of extra buffer, `tryEmit` never blocks the event thread. A press is
            // dropped if the slot is still full.
            if (propId == VhalConstants.MFS_TJA_ICA_ON_OFF) _wake.tryEmit(Unit)
        }
    }

    // ------------------------------------------------------------------------
    // Car.createCar() lifecycle + property subscriptions
    // ------------------------------------------------------------------------

    private inner class CarBinding {
        private var car: android.car.Car? = null
        private var cpm: CarPropertyManager? = null

        private val callback = object : CarPropertyManager.CarPropertyEventCallback {
            override fun onChangeEvent(value: CarPropertyValue<*>) =
                this@VehicleRepository.onValue(value.propertyId, value.value, value.status, value.timestamp)

            override fun onErrorEvent(propId: Int, zone: Int) {
                Log.w(TAG, "onErrorEvent ${VhalConstants.hex(propId)} zone=$zone")
            }
        }

        fun connect() {
            // The call returns without waiting. Readiness arrives later through this listener on
            // the main thread, so all callbacks share that thread with `start`/`stop`.
            car = android.car.Car.createCar(appContext, mainHandler, android.car.Car.CAR_WAIT_TIMEOUT_DO_NOT_WAIT) { c, ready ->
                if (ready) {
                    Log.i(TAG, "CarService connected")
                    subscribeAll(c)
                } else {
                    Log.w(TAG, "CarService disconnected; waiting for reconnect")
                    // The manager belongs to the lost connection. Dropping it stops `disconnect`
                    // from unregistering on it.
                    cpm = null
                    setAccess(CarAccess.CONNECTING)
                }
            }
        }

        fun disconnect() {
            cpm?.let { runCatching { it.unregisterCallback(callback) } }
            cpm = null
            car?.disconnect()
            car = null
        }

        private fun subscribeAll(c: android.car.Car) {
            val mgr = try {
                c.getCarManager(android.car.Car.PROPERTY_SERVICE) as CarPropertyManager
            } catch (t: Throwable) {
                Log.e(TAG, "PROPERTY_SERVICE unavailable", t)
                setAccess(CarAccess.NO_CAR_SERVICE)
                return
            }
            cpm = mgr

            val failures = mutableMapOf<Int, String>()
            var vendorDenied = 0
            for (p in VhalConstants.ALL) {
                val failure = subscribe(mgr, p.id, p.continuous)
                if (failure != null) {
                    failures[p.id] = failure
                    if (p.vendor) vendorDenied++
                }
            }
            // Only failures of vendor properties change the access state. Other failures are
            // recorded in `failedProps` while access stays OK.
            val access = if (vendorDenied > 0) CarAccess.VENDOR_DENIED else CarAccess.OK
            if (access == CarAccess.VENDOR_DENIED)
                Log.w(TAG, "$vendorDenied vendor properties unreadable")
            setAccess(access, failures)
            Log.i(TAG, "Subscribed: access=$access failed=${failures.mapKeys { VhalConstants.hex(it.key) }}")
        }

        private fun subscribe(mgr: CarPropertyManager, propId: Int, continuous: Boolean): String? {
            val hex = VhalConstants.hex(propId)
            return try {
                // A missing config is reported as denied because it cannot be told apart from
                // unsupported.
                if (mgr.getCarPropertyConfig(propId) == null) {
                    Log.w(TAG, "No config for $hex (${VhalConstants.nameOf(propId)}): permission denied or not supported")
                    return "PERM DENIED"
                }
                val rate = if (continuous) CarPropertyManager.SENSOR_RATE_NORMAL else CarPropertyManager.SENSOR_RATE_ONCHANGE
                if (!mgr.registerCallback(callback, propId, rate)) {
                    Log.w(TAG, "registerCallback($hex) returned false")
                    return "REGISTER FAILED"
                }
                // The read happens after registering, so a change that arrives in between is not
                // missed.
                readOnce(mgr, propId) // initial value so the UI does not sit empty
                null
            } catch (e: SecurityException) {
                Log.w(TAG, "SecurityException for $hex: ${e.message}")
                "PERM DENIED"
            } catch (t: Throwable) {
                Log.w(TAG, "subscribe($hex) failed: ${t.message}")
                // For other errors, the exception class name becomes the failure reason shown in
                // `failedProps`.
                t.javaClass.simpleName
            }
        }

        private fun readOnce(mgr: CarPropertyManager, propId: Int) {
            try {
                mgr.getCarPropertyConfig(propId) ?: return
                // Area 0 is the global area.
                val v = mgr.getProperty<Any>(propId, VhalConstants.AREA_GLOBAL) ?: return
                this@VehicleRepository.onValue(propId, v.value, v.status, v.timestamp)
            } catch (t: Throwable) {
                Log.d(TAG, "getProperty(${VhalConstants.hex(propId)}) failed: ${t.message}")
            }
        }
    }

    companion object {
        private const val TAG = "JaecooHUD"

        /** Properties whose every change is logged, not just their first value. */
        private val LOGGED_PROPS = setOf(
            VhalConstants.ACC_SET_SPEED,
            VhalConstants.ACC_MODE,
            VhalConstants.ICA_MODE,
            VhalConstants.ACC_TIME_GAP,
            VhalConstants.VCU_GEAR,
        ) + VhalConstants.BUTTONS
    }
}
