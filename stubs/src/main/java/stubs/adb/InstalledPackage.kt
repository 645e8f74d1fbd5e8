// Stand-in for the head unit's package manager records: one installed app as PackageManager holds
// it, read from the APK an install receives (its binary AndroidManifest.xml and signing certificate).
package stubs.adb

import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import net.dongliu.apk.parser.ByteArrayApkFile
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * One package on the head unit.
 *
 * [activities] and [services] map each declared component's fully qualified class to whether it is
 * exported; [signer] is the MD5 of the signing certificate (null for an unsigned APK); [granted]
 * and [appOps] are what `pm grant`/`-g` and `appops set` gave it.
 */
data class InstalledPackage(
    val name: String,
    val versionCode: Long,
    val versionName: String? = null,
    val uid: Int = 10_000,
    val signer: String? = null,
    val activities: Map<String, Boolean> = emptyMap(),
    val services: Map<String, Boolean> = emptyMap(),
    val requestedPermissions: List<String> = emptyList(),
    val granted: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    val appOps: MutableMap<String, String> = ConcurrentHashMap(),
    val minSdk: Int = 1,
    val targetSdk: Int = minSdk,
    val size: Long = 0,
    val system: Boolean = false,
)

/** Read an APK's package, version, SDK levels, permissions, components and signer; throws when
 *  the bytes are not an APK with a manifest. */
internal fun readApk(apk: ByteArray): InstalledPackage = ByteArrayApkFile(apk).use { file ->
    val meta = file.apkMeta
    val name = meta.packageName ?: error("no package name in AndroidManifest.xml")
    val manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(InputSource(StringReader(file.manifestXml))).documentElement

    // PackageParser's rules: ".X" and "X" are relative to the package; exported defaults to whether
    // the component has an intent filter.
    fun components(vararg tags: String): Map<String, Boolean> = tags.flatMap { tag ->
        val nodes = manifest.getElementsByTagName(tag)
        (0 until nodes.length).map { nodes.item(it) as Element }
    }.associate { element ->
        val className = element.getAttribute("android:name")
        val full = if (className.startsWith(".") || '.' !in className) "$name.${className.removePrefix(".")}" else className
        val exported = element.getAttribute("android:exported")
        full to (exported == "true" || exported.isEmpty() && element.getElementsByTagName("intent-filter").length > 0)
    }

    val certificates = runCatching { file.apkSingers.flatMap { it.certificateMetas } }.getOrDefault(emptyList()) +
        runCatching { file.apkV2Singers.flatMap { it.certificateMetas } }.getOrDefault(emptyList())
    val minSdk = meta.minSdkVersion?.toIntOrNull() ?: 1
    InstalledPackage(
        name = name,
        versionCode = meta.versionCode ?: 0,
        versionName = meta.versionName,
        signer = certificates.firstOrNull()?.certMd5,
        activities = components("activity", "activity-alias"),
        services = components("service"),
        requestedPermissions = meta.usesPermissions.orEmpty(),
        minSdk = minSdk,
        targetSdk = meta.targetSdkVersion?.toIntOrNull() ?: minSdk,
        size = apk.size.toLong(),
    )
}
