// Stand-in for the car's head unit as an ADB device on the network: the adbd that listens on the
// car's port 5555, and the build properties, package manager, launcher favorites, activity manager
// and app-ops behind the shell commands it runs. A machine without the car links to this instead.
package stubs.adb

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A head unit that dadb (and so the installer's `CarLink`) links to over TCP, as it would to the
 * car: ADB connect with key authentication, the shell, streamed installs and uninstalls.
 *
 * Everything it answers is computed from the state below and from what it receives, so a test
 * sets the state (a wrong device, an older Pace, a tile on the desktop, a full disk) and reads it
 * back afterwards (the installed version, the restored tile, the commands given).
 *
 * [start] binds [host]:[port] (any loopback address, e.g. 127.0.0.2); every connection runs in its
 * own daemon thread. [close] stops it.
 */
class HeadUnitStandIn(
    val host: String = "127.0.0.1",
    val port: Int = 5555,
    device: String = CAR_DEVICE,
) : Closeable {

    /** Build properties as `getprop` prints them; the CNXN banner names device, model and name
     *  from here too. Change `ro.product.device` to show a wrong device. */
    val properties: MutableMap<String, String> = ConcurrentHashMap(buildProperties(device))

    /** The package manager's packages by name. */
    val packages: MutableMap<String, InstalledPackage> = ConcurrentHashMap()

    /** The launcher's favorites table behind [FAVORITES_URI], one map of column to value a row
     *  (absent columns read as NULL). */
    val favorites: MutableList<MutableMap<String, Any?>> = Collections.synchronizedList(mutableListOf())

    /** Every simple command the shell ran, its words joined by spaces, in order (`am ...`,
     *  `appops set ...`, `pm grant ...`, `cmd package install -S ...`, ...). */
    val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Components started by `am` and not stopped since, as `package/fully.qualified.Class`. */
    val running: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Public keys this unit trusts, as the base64 of adb's key format (an adb_keys line's first
     *  word). A new key dadb presents is added, as when the user taps "Allow". */
    val authorizedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Free space on /data; an install larger than this fails with INSUFFICIENT_STORAGE. */
    @Volatile var freeBytes: Long = 4L shl 30

    private val shell = HeadUnitShell(this)
    private val sessions: MutableSet<AdbSession> = ConcurrentHashMap.newKeySet()
    @Volatile private var server: ServerSocket? = null

    /** Bind and accept connections in a daemon thread. */
    fun start(): HeadUnitStandIn {
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(host, port))
        }
        server = socket
        thread(isDaemon = true, name = "adbd-$host:$port") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                val session = AdbSession(this, shell, client)
                sessions += session
                thread(isDaemon = true, name = "adbd-session-${client.port}") {
                    try { session.run() } finally { sessions -= session }
                }
            }
        }
        return this
    }

    /**
     * Install [apk] as `pm install` does with [options] (`-g` grants the requested permissions);
     * returns pm's verdict, `Success` or `Failure [REASON...]`.
     */
    fun install(apk: ByteArray, vararg options: String): String = synchronized(this) {
        val parsed = runCatching { readApk(apk) }
        val old = parsed.getOrNull()?.let { packages[it.name] }
        // Storage is checked before the parse verdict, as the installer copies the file first.
        if (apk.size - (old?.size ?: 0) > freeBytes) return "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]"
        val new = parsed.getOrElse {
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse /data/app/vmdl.tmp/base.apk: ${it.message}]"
        }
        val sdk = properties["ro.build.version.sdk"]?.toIntOrNull() ?: 0
        when {
            new.minSdk > sdk ->
                return "Failure [INSTALL_FAILED_OLDER_SDK: Requires newer sdk version #${new.minSdk} (current version is #$sdk)]"
            old != null && old.signer != new.signer ->
                return "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: Existing package ${new.name} signatures do not match newer version; ignoring!]"
            old != null && new.versionCode < old.versionCode ->
                return "Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected: Update version code ${new.versionCode} is older than current ${old.versionCode}]"
        }
        // An update keeps the uid, grants and app-ops; -g grants every requested permission.
        val granted = old?.granted ?: ConcurrentHashMap.newKeySet()
        if ("-g" in options) granted += new.requestedPermissions
        packages[new.name] = new.copy(
            uid = old?.uid ?: ((packages.values.maxOfOrNull { it.uid } ?: 0) + 1).coerceAtLeast(10_100),
            granted = granted,
            appOps = old?.appOps ?: ConcurrentHashMap(),
        )
        freeBytes -= apk.size - (old?.size ?: 0)
        // Replacing an app stops it.
        running.removeIf { it.startsWith("${new.name}/") }
        "Success"
    }

    /** The CNXN banner: identity from [properties] and the features this stand-in implements. */
    internal fun banner(): String =
        "device::ro.product.name=${properties["ro.product.name"].orEmpty()};" +
            "ro.product.model=${properties["ro.product.model"].orEmpty()};" +
            "ro.product.device=${properties["ro.product.device"].orEmpty()};" +
            "features=${FEATURES.joinToString(",")}"

    /** Stop listening and drop every connection. */
    override fun close() {
        runCatching { server?.close() }
        sessions.forEach { it.close() }
    }

    companion object {
        /** The device the installer expects. */
        const val CAR_DEVICE = "x9h_ms"

        /** What the CNXN banner advertises: the v2 shell protocol (`shell,v2,raw:`) and `cmd`,
         *  which makes dadb install by streaming to `exec:cmd package install -S <size>`. */
        val FEATURES = listOf("shell_v2", "cmd")

        /** The launcher's favorites provider, the one `content` reaches. */
        const val FAVORITES_URI = "content://com.chery.launcher3.settings/favorites"

        /** A head unit's build: the fingerprint and display id are put together from its parts,
         *  as the build system does, so the default device gives the tested build. */
        private fun buildProperties(device: String): Map<String, String> {
            val brand = "X9"
            val release = "12"
            val id = "SD1A.210817.037.A1"
            val incremental = "builder.20260924.165028"
            val type = "user"
            val tags = "dev-keys"
            return mapOf(
                "ro.product.brand" to brand,
                "ro.product.name" to device,
                "ro.product.device" to device,
                "ro.product.model" to "X9H",
                "ro.build.version.release" to release,
                "ro.build.version.sdk" to "31",
                "ro.build.id" to id,
                "ro.build.version.incremental" to incremental,
                "ro.build.type" to type,
                "ro.build.tags" to tags,
                "ro.build.fingerprint" to "$brand/$device/$device:$release/$id/$incremental:$type/$tags",
                "ro.build.display.id" to "$id $tags",
                "ro.adb.secure" to "1",
            )
        }
    }
}
