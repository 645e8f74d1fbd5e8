// Stands in for Android Automotive's CarService (the "car_service" host behind android.car.Car)
// with its vehicle HAL: the head unit's property values, their configs and the app's permissions.
package stubs.car

import android.app.Application
import android.car.ICar
import android.car.ICarResultReceiver
import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyEvent
import android.car.hardware.property.ICarPropertyEventListener
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.SystemClock
import com.android.car.internal.ICarServiceHelper
import org.robolectric.Shadows.shadowOf

/**
 * A car's property service for an app run under Robolectric. The app reaches it through the real
 * `android.car` classes: `Car.createCar` binds to `com.android.car` (action `android.car.ICar`),
 * gets this stand-in's [ICar] binder, and `getCarManager(PROPERTY_SERVICE)` wraps its property
 * binder ([CarPropertyStandIn]) in the real `CarPropertyManager`.
 *
 * A run or test [configure]s the properties the car has, [deny]s those the app may not read, and
 * [set]s values; each value is stored and sent as a change event to every listener subscribed to
 * its property. Every answer comes from that state.
 */
class CarServiceStandIn private constructor() {

    /** A property the car has: its config and whether the app holds the permission to read it. */
    internal class Prop(val config: CarPropertyConfig<*>, var denied: Boolean = false) {
        /** The last value the car produced; null while it has produced none. */
        var value: CarPropertyValue<*>? = null
    }

    internal val lock = Any()
    internal val props = HashMap<Int, Prop>()

    /** Subscribed property ids of each listening CarPropertyManager, keyed by its binder. */
    internal val listeners = HashMap<IBinder, Pair<ICarPropertyEventListener, MutableSet<Int>>>()

    private val property = CarPropertyStandIn(this)

    /** CarService's top binder: it hands out the one manager service it hosts, "property". */
    internal val car: ICar.Stub = object : ICar.Stub() {
        override fun getCarService(serviceName: String?): IBinder? =
            if (serviceName == PROPERTY_SERVICE) property else null

        override fun setSystemServerConnections(helper: ICarServiceHelper?, receiver: ICarResultReceiver?) = unsupported()
        override fun getCarConnectionType(): Int = unsupported()
        override fun isFeatureEnabled(featureName: String?): Boolean = unsupported()
        override fun enableFeature(featureName: String?): Int = unsupported()
        override fun disableFeature(featureName: String?): Int = unsupported()
        override fun getAllEnabledFeatures(): List<String> = unsupported()
        override fun getAllPendingDisabledFeatures(): List<String> = unsupported()
        override fun getAllPendingEnabledFeatures(): List<String> = unsupported()
        override fun getCarManagerClassForFeature(featureName: String?): String = unsupported()
    }

    /**
     * Gives the car the properties [propIds] (global area, read only). Their value type follows
     * the VHAL type bits of each id (INT32 → Int, FLOAT → Float, ...). Ids in [continuous] are
     * sampled properties (1 to 10 Hz), the others change-driven.
     */
    fun configure(propIds: Iterable<Int>, continuous: Set<Int> = emptySet()): CarServiceStandIn {
        synchronized(lock) {
            for (id in propIds) {
                if (id in props) continue
                props[id] = Prop(configOf(id, id in continuous))
            }
        }
        return this
    }

    /** [configure] for single ids. */
    fun configure(vararg propIds: Int): CarServiceStandIn = configure(propIds.asList())

    /**
     * Withholds [propIds] from the app as if it lacked their read permission: the car has them,
     * but their config, values and events are refused to it.
     */
    fun deny(vararg propIds: Int): CarServiceStandIn {
        synchronized(lock) {
            for (id in propIds) {
                val prop = props[id] ?: Prop(configOf(id, false)).also { props[id] = it }
                prop.denied = true
                // A listener that subscribed before the permission went no longer hears it.
                listeners.values.forEach { it.second.remove(id) }
            }
        }
        return this
    }

    /**
     * The car produces [value] for [propId] with [status], stamped now on the elapsed-realtime
     * clock. It is stored for `getProperty` and sent as a change event to every listener
     * subscribed to [propId]. Numbers are converted to the property's type (1600 → 1600 for
     * INT32, 25 → 25f for FLOAT).
     */
    fun set(propId: Int, value: Any?, status: Int = CarPropertyValue.STATUS_AVAILABLE) {
        val targets: List<ICarPropertyEventListener>
        val v: CarPropertyValue<Any?>
        synchronized(lock) {
            val prop = props[propId]
                ?: throw IllegalArgumentException("${hex(propId)} is not configured on this car")
            v = CarPropertyValue(
                propId, AREA_GLOBAL, status, SystemClock.elapsedRealtimeNanos(),
                convert(propId, prop.config.propertyType, value),
            )
            prop.value = v
            targets = listeners.values.filter { propId in it.second }.map { it.first }
        }
        // Outside the lock: CarPropertyManager hands the event to its own handler thread.
        val event = CarPropertyEvent(CarPropertyEvent.PROPERTY_EVENT_PROPERTY_CHANGE, v)
        targets.forEach { it.onEvent(listOf(event)) }
    }

    /** The last value the car produced for [propId], or null. */
    fun value(propId: Int): CarPropertyValue<*>? = synchronized(lock) { props[propId]?.value }

    /** Whether some CarPropertyManager is subscribed to [propId] right now. */
    fun isSubscribed(propId: Int): Boolean =
        synchronized(lock) { listeners.values.any { propId in it.second } }

    companion object {
        /** The car manager service name this stand-in hosts (`Car.PROPERTY_SERVICE`). */
        const val PROPERTY_SERVICE = "property"

        /** Where `Car.createCar` binds CarService. */
        const val CAR_SERVICE_PACKAGE = "com.android.car"
        const val CAR_SERVICE_ACTION = "android.car.ICar"

        private const val AREA_GLOBAL = 0

        /**
         * Puts a new, empty stand-in in place of CarService for [app]: `bindService` to
         * `com.android.car` gets its binder, and with [automotive] the package manager reports
         * `android.hardware.type.automotive` (without it `Car.createCar` gives up at once).
         * Install before the app starts its `Car`; an app that started earlier connects on its
         * next start.
         */
        @JvmStatic
        @JvmOverloads
        fun install(app: Application, automotive: Boolean = true): CarServiceStandIn {
            val standIn = CarServiceStandIn()
            if (automotive) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
            val intent = Intent(CAR_SERVICE_ACTION).setPackage(CAR_SERVICE_PACKAGE)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(CAR_SERVICE_PACKAGE, "com.android.car.CarService"), standIn.car,
            )
            return standIn
        }

        /** The Java type VHAL gives a property id through its type bits. */
        private fun typeOf(propId: Int): Class<*> = when (propId and 0x00ff0000) {
            0x00100000 -> String::class.java
            0x00200000 -> Boolean::class.javaObjectType
            0x00400000 -> Int::class.javaObjectType
            0x00500000 -> Long::class.javaObjectType
            0x00600000 -> Float::class.javaObjectType
            else -> throw IllegalArgumentException("${hex(propId)}: only scalar property types are held")
        }

        private fun configOf(propId: Int, continuous: Boolean): CarPropertyConfig<*> {
            val b = CarPropertyConfig.newBuilder(typeOf(propId), propId, AREA_GLOBAL)
                .addArea(AREA_GLOBAL)
                .setAccess(CarPropertyConfig.VEHICLE_PROPERTY_ACCESS_READ)
            if (continuous) {
                b.setChangeMode(CarPropertyConfig.VEHICLE_PROPERTY_CHANGE_MODE_CONTINUOUS)
                    .setMinSampleRate(1f).setMaxSampleRate(10f)
            } else {
                b.setChangeMode(CarPropertyConfig.VEHICLE_PROPERTY_CHANGE_MODE_ONCHANGE)
            }
            return b.build()
        }

        private fun convert(propId: Int, type: Class<*>, value: Any?): Any? {
            if (value == null) return null
            return when (type) {
                Int::class.javaObjectType -> (value as? Number)?.toInt()
                Long::class.javaObjectType -> (value as? Number)?.toLong()
                Float::class.javaObjectType -> (value as? Number)?.toFloat()
                else -> value.takeIf { type.isInstance(it) }
            } ?: throw IllegalArgumentException("${hex(propId)} holds ${type.simpleName}, not $value")
        }

        internal fun hex(propId: Int) = "0x" + Integer.toHexString(propId)

        internal fun unsupported(): Nothing =
            throw UnsupportedOperationException("not part of the car-service stand-in")
    }
}
