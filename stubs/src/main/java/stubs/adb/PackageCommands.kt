// Stand-in for the head unit's package, activity and app-ops services as the shell reaches them:
// `pm`/`cmd package` (list packages, path, install, uninstall, grant, revoke), `dumpsys package`,
// `am` (start, start-foreground-service, force-stop) and `appops` (set, get, reset).
package stubs.adb

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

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
        "path" -> packages[Args(rest, setOf("--user")).words.firstOrNull()]
            ?.let { ok("package:${it.codePath}/base.apk\n") } ?: fail("", 1)
        "install" -> installCommand(rest, stdin)
        "uninstall" -> uninstall(rest)
        "grant", "revoke" -> grant(args[0], rest)
        "dump" -> dumpPackage(rest.firstOrNull())
        null -> fail("Package manager (package) commands:\n  list packages, path, install, uninstall, grant, revoke, dump\n", 255)
        else -> fail("Unknown command: ${args[0]}\n", 255)
    }
}

/** `list packages [-f] [-3|-s] [-U] [--show-versioncode] [FILTER]`, as `package:NAME` lines. */
private fun HeadUnitStandIn.listPackages(args: List<String>): ShellResult {
    val a = Args(args, setOf("--user", "--uid"))
    val filter = a.words.firstOrNull().orEmpty()
    return ok(
        packages.values.filter { filter in it.name }
            .filter { ("-3" !in a.options || !it.system) && ("-s" !in a.options || it.system) }
            .sortedBy { it.name }
            .joinToString("") { p ->
                buildString {
                    append("package:")
                    if ("-f" in a.options) append("${p.codePath}/base.apk=")
                    append(p.name)
                    if ("--show-versioncode" in a.options) append(" versionCode:${p.versionCode}")
                    if ("-U" in a.options) append(" uid:${p.uid}")
                    append('\n')
                }
            }
    )
}

/** `install [OPTIONS] -S SIZE`: SIZE bytes of APK from [stdin] (a file path has nothing to open
 *  here: the unit keeps no files). */
private fun HeadUnitStandIn.installCommand(args: List<String>, stdin: InputStream): ShellResult {
    val a = Args(args, setOf("-S", "--user", "-i", "--install-reason", "--originating-uri", "--referrer", "--abi", "-p", "--pkg"))
    val size = a.options["-S"]?.toIntOrNull()
        ?: return if (a.words.isEmpty() || a.words[0] == "-") fail("Error: must either specify a package size or an APK file\n", 255)
        else fail("Error: Can't open file: ${a.words[0]}\n", 255)
    val apk = stdin.readNBytes(size)
    if (apk.size < size) return ShellResult("Failure [INSTALL_FAILED_INVALID_APK: Stream ended after ${apk.size} of $size bytes]\n", "", 1)
    val verdict = install(apk, *a.options.keys.toTypedArray())
    return ShellResult("$verdict\n", "", if (verdict.startsWith("Success")) 0 else 1)
}

/** `uninstall [-k] [--user N] PACKAGE`: removes it, and the launcher drops its tiles. */
private fun HeadUnitStandIn.uninstall(args: List<String>): ShellResult {
    val name = Args(args, setOf("--user", "--versionCode")).words.lastOrNull()
        ?: return fail("Error: package name not specified\n", 255)
    val p = packages[name]
    // A system app cannot be removed; an unknown one fails the same way.
    if (p == null || p.system) return ShellResult("Failure [DELETE_FAILED_INTERNAL_ERROR]\n", "", 1)
    packages.remove(name)
    freeBytes += p.size
    running.removeIf { it.startsWith("$name/") }
    favorites.removeIf { row -> "component=$name/" in row["intent"]?.toString().orEmpty() }
    return ok("Success\n")
}

/** `grant|revoke [--user N] PACKAGE PERMISSION`: only a permission the app requests. */
private fun HeadUnitStandIn.grant(verb: String, args: List<String>): ShellResult {
    val words = Args(args, setOf("--user")).words
    if (words.size < 2) return fail("Error: no package or permission specified\n", 255)
    val (name, permission) = words
    val p = packages[name]
        ?: return fail("Exception occurred while executing '$verb':\njava.lang.IllegalArgumentException: Unknown package: $name\n", 255)
    if (permission !in p.requestedPermissions) {
        return fail("Exception occurred while executing '$verb':\njava.lang.SecurityException: Package $name has not requested permission $permission\n", 255)
    }
    if (verb == "grant") p.granted += permission else p.granted -= permission
    return ok()
}

/** `dumpsys package [PACKAGE]`. */
internal fun HeadUnitStandIn.dumpsys(args: List<String>): ShellResult = when (args.firstOrNull()) {
    "package" -> dumpPackage(args.getOrNull(1))
    null -> ok("Currently running services:\n  activity\n  appops\n  package\n  settings\n")
    else -> fail("Can't find service: ${args[0]}\n")
}

/** The package manager's record of one package (or all), in dumpsys' layout. */
private fun HeadUnitStandIn.dumpPackage(name: String?): ShellResult {
    val selected = if (name == null) packages.values.sortedBy { it.name } else listOfNotNull(packages[name])
    if (name != null && selected.isEmpty()) return ok("Unable to find package: $name\n")
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return ok(buildString {
        append("Packages:\n")
        for (p in selected) {
            append("  Package [${p.name}] (${Integer.toHexString(p.name.hashCode())}):\n")
            append("    userId=${p.uid}\n")
            append("    codePath=${p.codePath}\n")
            append("    versionCode=${p.versionCode} minSdk=${p.minSdk} targetSdk=${p.targetSdk}\n")
            append("    versionName=${p.versionName}\n")
            append("    flags=[ ${if (p.system) "SYSTEM " else ""}HAS_CODE ]\n")
            append("    firstInstallTime=${time.format(Date(p.firstInstallTime))}\n")
            append("    lastUpdateTime=${time.format(Date(p.lastUpdateTime))}\n")
            append("    signatures=PackageSignatures{signatures:[${p.signer.orEmpty()}]}\n")
            if (p.requestedPermissions.isNotEmpty()) {
                append("    requested permissions:\n")
                p.requestedPermissions.forEach { append("      $it\n") }
            }
            append("    runtime permissions:\n")
            p.granted.sorted().forEach { append("      $it: granted=true\n") }
        }
    })
}

private val ONE_VALUE = setOf("-a", "-c", "-d", "-t", "-f", "-p", "-e", "--user", "--esn", "--activity-type")
private val TWO_VALUES = setOf("--es", "--ei", "--ez", "--el", "--ef", "--eu", "--ecn", "--eia", "--ela", "--esa")

/** `am start|start-activity|start-foreground-service|startservice|force-stop|kill ...`. */
internal fun HeadUnitStandIn.activityCommand(args: List<String>): ShellResult = when (args.firstOrNull()) {
    "start", "start-activity" -> startComponent(args.drop(1), activity = true)
    "start-foreground-service", "startforegroundservice", "startservice", "start-service" ->
        startComponent(args.drop(1), activity = false)
    "force-stop", "kill" -> {
        val name = Args(args.drop(1), setOf("--user")).words.lastOrNull()
        if (name == null) fail("Error: no package specified\n", 255)
        else { running.removeIf { it.startsWith("$name/") }; ok() }
    }
    null -> fail("Activity manager (activity) commands:\n  start, start-foreground-service, startservice, force-stop, kill\n", 255)
    else -> fail("Unknown command: ${args[0]}\n", 255)
}

/** Start the `-n PACKAGE/CLASS` component when the package declares it, exported (the shell is
 *  another app to it); the component then counts as [HeadUnitStandIn.running]. */
private fun HeadUnitStandIn.startComponent(args: List<String>, activity: Boolean): ShellResult {
    var component: String? = null
    var action: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "-n" -> component = args.getOrNull(++i)
            "-a" -> action = args.getOrNull(++i)
            in ONE_VALUE -> i++
            in TWO_VALUES -> i += 2
        }
        i++
    }
    val intent = "Intent { ${listOfNotNull(action?.let { "act=$it" }, component?.let { "cmp=$it" }).joinToString(" ")} }"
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

private val APPOPS_MODES = setOf("allow", "ignore", "deny", "default", "foreground")
private val APPOPS_OP = Regex("""[A-Z][A-Z0-9_]*|android:[a-z0-9_]+|\d+""")

/** `appops set|get|reset [--user N] PACKAGE [OP [MODE]]`. */
internal fun HeadUnitStandIn.appopsCommand(args: List<String>): ShellResult {
    val words = Args(args.drop(1), setOf("--user")).words
    val verb = args.firstOrNull()
    if (verb !in setOf("set", "get", "reset")) return fail("Unknown command: ${verb.orEmpty()}\n", 255)
    val p = words.firstOrNull()?.let { packages[it] }
        ?: return fail("Error: No UID for ${words.firstOrNull().orEmpty()} in user 0\n", 255)
    val op = words.getOrNull(1)
    if (op != null && !APPOPS_OP.matches(op)) return fail("Error: Unknown operation string: $op\n", 255)
    return when (verb) {
        "set" -> {
            val mode = words.getOrNull(2)
            when {
                op == null || mode == null -> fail("Error: Insufficient arguments\n", 255)
                mode !in APPOPS_MODES -> fail("Error: Mode $mode is not valid\n", 255)
                else -> { p.appOps[op] = mode; ok() }
            }
        }
        "get" -> p.appOps.toSortedMap().filterKeys { op == null || it == op }
            .entries.joinToString("") { "${it.key}: ${it.value}\n" }.ifEmpty { "No operations.\n" }.let { ok(it) }
        else -> { p.appOps.clear(); ok() }
    }
}
