// Stands in for CarService's property service (CarPropertyService, the binder behind
// CarPropertyManager) over the vehicle HAL's properties that CarServiceStandIn holds.
package stubs.car

import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyEvent
import android.car.hardware.property.ICarProperty
import android.car.hardware.property.ICarPropertyEventListener
import android.os.ServiceSpecificException
import com.android.car.internal.property.AsyncPropertyServiceRequestList
import com.android.car.internal.property.CarPropertyConfigList
import com.android.car.internal.property.CarSubscription
import com.android.car.internal.property.GetPropertyConfigListResult
import com.android.car.internal.property.IAsyncPropertyResultCallback
import stubs.car.CarServiceStandIn.Companion.hex
import stubs.car.CarServiceStandIn.Companion.unsupported

/**
 * The `ICarProperty` calls that CarPropertyManager makes to read and follow properties
 * (API 35): configs, the permission checks before a subscription, subscribe and unsubscribe, and
 * the synchronous read. Writes and the async calls are not part of the stand-in.
 */
internal class CarPropertyStandIn(private val car: CarServiceStandIn) : ICarProperty.Stub() {

    /** Configs of the readable ids among [propIds]; denied and unknown ids are listed apart. */
    override fun getPropertyConfigList(propIds: IntArray): GetPropertyConfigListResult =
        synchronized(car.lock) {
            val configs = ArrayList<CarPropertyConfig<*>>()
            val missing = ArrayList<Int>()
            val unsupported = ArrayList<Int>()
            for (id in propIds) {
                val prop = car.props[id]
                when {
                    prop == null -> unsupported += id
                    prop.denied -> missing += id
                    else -> configs += prop.config
                }
            }
            @Suppress("UNCHECKED_CAST")
            GetPropertyConfigListResult().apply {
                carPropertyConfigList = CarPropertyConfigList(configs as List<CarPropertyConfig<Any>>)
                missingPermissionPropIds = missing.toIntArray()
                unsupportedPropIds = unsupported.toIntArray()
            }
        }

    /** Ids the car has but the app may not read (CarPropertyManager refuses to subscribe them). */
    override fun getSupportedNoReadPermPropIds(propIds: IntArray): IntArray =
        synchronized(car.lock) { propIds.filter { car.props[it]?.denied == true }.toIntArray() }

    /** No property here is write-only: the stand-in's properties are read only. */
    override fun isSupportedAndHasWritePermissionOnly(propId: Int): Boolean = false

    /**
     * Subscribes [listener] to each property of [subscriptions] and, as CarService does, sends it
     * the current value of each one that has a value.
     */
    override fun registerListener(subscriptions: List<CarSubscription>, listener: ICarPropertyEventListener) {
        val initial = ArrayList<CarPropertyEvent>()
        synchronized(car.lock) {
            for (s in subscriptions) check(s.propertyId)
            val ids = car.listeners.getOrPut(listener.asBinder()) { listener to HashSet() }.second
            for (s in subscriptions) {
                ids += s.propertyId
                car.props[s.propertyId]?.value?.let {
                    initial += CarPropertyEvent(CarPropertyEvent.PROPERTY_EVENT_PROPERTY_CHANGE, it)
                }
            }
        }
        if (initial.isNotEmpty()) listener.onEvent(initial)
    }

    override fun unregisterListener(propId: Int, listener: ICarPropertyEventListener) {
        synchronized(car.lock) {
            val entry = car.listeners[listener.asBinder()] ?: return
            entry.second -= propId
            if (entry.second.isEmpty()) car.listeners -= listener.asBinder()
        }
    }

    /**
     * The last value of [propId]. A property the car has produced nothing for answers as VHAL
     * does, NOT_AVAILABLE (CarPropertyManager turns it into PropertyNotAvailableException).
     */
    override fun getProperty(propId: Int, areaId: Int): CarPropertyValue<*> = synchronized(car.lock) {
        check(propId)
        require(areaId == 0) { "${hex(propId)} is a global property, not area $areaId" }
        car.props.getValue(propId).value
            ?: throw ServiceSpecificException(VHAL_NOT_AVAILABLE, "${hex(propId)} has no value yet")
    }

    /** Refuses an unknown or denied property as CarService does. */
    private fun check(propId: Int) {
        val prop = car.props[propId]
            ?: throw IllegalArgumentException("${hex(propId)} is not supported by this car")
        if (prop.denied) throw SecurityException("no read permission for ${hex(propId)}")
    }

    override fun getPropertyList(): CarPropertyConfigList = unsupported()
    override fun setProperty(value: CarPropertyValue<*>?, listener: ICarPropertyEventListener?) = unsupported()
    override fun getReadPermission(propId: Int): String = unsupported()
    override fun getWritePermission(propId: Int): String = unsupported()
    override fun getPropertiesAsync(
        requests: AsyncPropertyServiceRequestList?, callback: IAsyncPropertyResultCallback?, timeoutMs: Long,
    ) = unsupported()
    override fun cancelRequests(requestIds: IntArray?) = unsupported()
    override fun setPropertiesAsync(
        requests: AsyncPropertyServiceRequestList?, callback: IAsyncPropertyResultCallback?, timeoutMs: Long,
    ) = unsupported()

    private companion object {
        /** VHAL StatusCode.NOT_AVAILABLE. */
        const val VHAL_NOT_AVAILABLE = 3
    }
}
