// Stands in for nothing of the car: it undoes a Robolectric side effect on android.car's own
// lookup of system property ids, so the real CarPropertyManager accepts them as on a head unit.
package stubs.car;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * CarPropertyManager treats a system property id (PERF_VEHICLE_SPEED, ENV_OUTSIDE_TEMPERATURE,
 * ...) as supported only when {@code VehiclePropertyIds} declares it, which ConstantDebugUtils
 * finds by reflection on its {@code public static final int} fields. Robolectric's bytecode
 * instrumentation drops {@code final} from those fields, so every system property would read as
 * unsupported and never reach the car service. This shadow keeps the same test without
 * {@code final}. Register it in robolectric.properties: {@code shadows=stubs.car.ShadowConstantDebugUtils}.
 */
@Implements(className = "com.android.car.internal.util.ConstantDebugUtils", isInAndroidSdk = false)
public class ShadowConstantDebugUtils {

    @Implementation
    protected static boolean isIntConstant(Field field) {
        int m = field.getModifiers();
        return field.getType() == int.class && Modifier.isPublic(m) && Modifier.isStatic(m);
    }
}
