// Stand-in for the head unit's package, activity and app-ops services as the shell reaches them:
// `pm`/`cmd package` (list packages, install, uninstall, grant), `dumpsys package`, `am` (start,
// start-foreground-service, force-stop) and `appops set`.
package stubs.adb

import java.io.InputStream

/** [args] split into options (taking the next word as value when named in [valued]) and words. */
private class Args(args: List<String>, valued: Set<String>) {
    val options = linkedMapOf<String, String>()
    val words = mutableListOf<String>()

    init {
        var i = 0
        while (i < args.size) {
            val a = args[i]
            if (a.startsWith("-") && a.length > 1) options[a] = if (a in valued) args.getOrElse(++i) { "" } else ""
            else words += a
            i++
        }
    }
}

/** `pm ...` and `cmd package ...`; an install reads its APK from [stdin]. */
internal fun HeadUnitStandIn.packageCommand(args: List<String>, stdin: InputStream): ShellResult {
    val rest = args.drop(1)
    return when (args.firstOrNull()) {
        "list" ->
            if (rest.firstOrNull() == "packages") listPackages(rest.drop(1))
            else fail("Error: unknown list type '${rest.firstOrNull().orEmpty()}'\n", 255)
        "install" -> installCommand(rest, stdin)
        "uninstall" -> uninstall(rest)
        "grant" -> grant(rest)
        else -> fail("Unknown command: ${args.firstOrNull().orEmpty()}\n", 255)
    }
}

/** `list packages [--show-versioncode] [FILTER]`, as `package:NAME` lines. */
private fun HeadUnitStandIn.listPackages(args: List<String>): ShellResult {
    val a = Args(args, emptySet())
    val filter = a.words.firstOrNull().orEmpty()
    return ok(
        packages.values.filter { filter in it.name }
            .sortedBy { it.name }
            .joinToString("") { p ->
                buildString {
                    append("package:")
                    append(p.name)
                    if ("--show-versioncode" in a.options) append(" versionCode:${p.versionCode}")
                    append('\n')
                }
            }
    )
}

/** `install [OPTIONS] -S SIZE`: SIZE bytes of APK from [stdin]. */
private fun HeadUnitStandIn.installCommand(args: List<String>, stdin: InputStream): ShellResult {
    val a = Args(args, setOf("-S"))
    val size = a.options["-S"]?.toIntOrNull()
        ?: return fail("Error: must either specify a package size or an APK file\n", 255)
    val apk = stdin.readNBytes(size)
    if (apk.size < size) return ShellResult("Failure [INSTALL_FAILED_INVALID_APK: Stream ended after ${apk.size} of $size bytes]\n", "", 1)
    val verdict = install(apk, *a.options.keys.toTypedArray())
    return ShellResult("$verdict\n", "", if (verdict.startsWith("Success")) 0 else 1)
}

/** `uninstall PACKAGE`: removes it, and the launcher drops its tiles. */
private fun HeadUnitStandIn.uninstall(args: List<String>): ShellResult {
    val name = args.lastOrNull() ?: return fail("Error: package name not specified\n", 255)
    val p = packages[name]
    // A system app cannot be removed; an unknown one fails the same way.
    if (p == null || p.system) return ShellResult("Failure [DELETE_FAILED_INTERNAL_ERROR]\n", "", 1)
    packages.remove(name)
    freeBytes += p.size
    running.removeIf { it.startsWith("$name/") }
    favorites.removeIf { row -> "component=$name/" in row["intent"]?.toString().orEmpty() }
    return ok("Success\n")
}

/** `grant PACKAGE PERMISSION`: only a permission the app requests. */
private fun HeadUnitStandIn.grant(args: List<String>): ShellResult {
    if (args.size < 2) return fail("Error: no package or permission specified\n", 255)
    val (name, permission) = args
    val p = packages[name]
        ?: return fail("Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: $name\n", 255)
    if (permission !in p.requestedPermissions) {
        return fail("Exception occurred while executing 'grant':\njava.lang.SecurityException: Package $name has not requested permission $permission\n", 255)
    }
    p.granted += permission
    return ok()
}

/** `dumpsys package PACKAGE`. */
internal fun HeadUnitStandIn.dumpsys(args: List<String>): ShellResult =
    if (args.firstOrNull() == "package") dumpPackage(args.getOrNull(1).orEmpty())
    else fail("Can't find service: ${args.firstOrNull().orEmpty()}\n")

/** The package manager's record of one package, in dumpsys' layout. */
private fun HeadUnitStandIn.dumpPackage(name: String): ShellResult {
    val p = packages[name] ?: return ok("Unable to find package: $name\n")
    return ok(buildString {
        append("Packages:\n")
        append("  Package [${p.name}] (${Integer.toHexString(p.name.hashCode())}):\n")
        append("    versionCode=${p.versionCode} minSdk=${p.minSdk} targetSdk=${p.targetSdk}\n")
        append("    versionName=${p.versionName}\n")
    })
}

/** `am start|start-foreground-service -n COMPONENT` and `am force-stop PACKAGE`. */
internal fun HeadUnitStandIn.activityCommand(args: List<String>): ShellResult = when (args.firstOrNull()) {
    "start" -> startComponent(args.drop(1), activity = true)
    "start-foreground-service" -> startComponent(args.drop(1), activity = false)
    "force-stop" -> {
        val name = args.getOrNull(1)
        if (name == null) fail("Error: no package specified\n", 255)
        else { running.removeIf { it.startsWith("$name/") }; ok() }
    }
    else -> fail("Unknown command: ${args.firstOrNull().orEmpty()}\n", 255)
}

/** Start the `-n PACKAGE/CLASS` component when the package declares it, exported (the shell is
 *  another app to it); the component then counts as [HeadUnitStandIn.running]. */
private fun HeadUnitStandIn.startComponent(args: List<String>, activity: Boolean): ShellResult {
    val at = args.indexOf("-n")
    val component = if (at < 0) null else args.getOrNull(at + 1)
    val intent = "Intent { ${component?.let { "cmp=$it" }.orEmpty()} }"
    val starting = if (activity) "Starting: $intent\n" else "Starting service: $intent\n"
    val notFound = if (activity) "Error: Activity not started, unable to resolve $intent\n" else "Error: Not found; no service started.\n"
    if (component == null || '/' !in component) return fail(notFound, 255, starting)
    val (name, className) = component.split('/', limit = 2)
    val full = if (className.startsWith(".")) name + className else className
    val p = packages[name]
    val exported = (if (activity) p?.activities else p?.services)?.get(full)
    return when {
        exported == null ->
            fail(if (activity) "Error type 3\nError: Activity class {$name/$full} does not exist.\n" else notFound, 255, starting)
        !exported -> fail(
            if (activity) "Exception occurred while executing 'start':\njava.lang.SecurityException: Permission Denial: " +
                "starting $intent from null (pid=-1, uid=2000) not exported from uid ${p!!.uid}\n"
            else "Error: Requires permission not exported from uid ${p!!.uid}\n",
            255, starting,
        )
        else -> {
            running += "$name/$full"
            ok(starting)
        }
    }
}

/** `appops set PACKAGE OP MODE`. */
internal fun HeadUnitStandIn.appopsCommand(args: List<String>): ShellResult {
    if (args.firstOrNull() != "set") return fail("Unknown command: ${args.firstOrNull().orEmpty()}\n", 255)
    val words = args.drop(1)
    val p = words.firstOrNull()?.let { packages[it] }
        ?: return fail("Error: No UID for ${words.firstOrNull().orEmpty()} in user 0\n", 255)
    if (words.size < 3) return fail("Error: Insufficient arguments\n", 255)
    p.appOps[words[1]] = words[2]
    return ok()
}
