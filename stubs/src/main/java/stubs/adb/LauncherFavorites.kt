// Stand-in for the head unit launcher's favorites provider (content://com.chery.launcher3.settings/
// favorites, its SQLite table of desktop tiles) as the `content` shell command reaches it: query
// with --projection, insert with --bind.
package stubs.adb

import stubs.adb.HeadUnitStandIn.Companion.FAVORITES_URI

/** `content query|insert --uri URI [--projection a:b] [--bind column:s|i:value]...`. */
internal fun HeadUnitStandIn.contentCommand(args: List<String>): ShellResult {
    val verb = args.firstOrNull()
    // Only query and insert are handled, while the platform's content command also has update,
    // delete, call, read, write and gettype.
    if (verb !in setOf("query", "insert")) {
        return fail("[ERROR] Unsupported operation: ${verb.orEmpty()}\nusage: adb shell content [subcommand] [options]\n")
    }
    var uri: String? = null
    var projection: List<String>? = null
    val binds = linkedMapOf<String, Any?>()
    var i = 1
    while (i < args.size) {
        val value = args.getOrNull(i + 1) ?: return fail("[ERROR] No value for argument: ${args[i]}\n")
        // Options such as --user, --where and --sort, which the platform's command accepts, fail
        // here as unsupported.
        when (args[i]) {
            "--uri" -> uri = value
            "--projection" -> projection = value.split(':')
            "--bind" -> {
                val parts = value.split(':', limit = 3)
                val text = parts.getOrElse(2) { "" }
                // Only s and i bindings are accepted, while the platform also takes b, l, f, d and
                // n.
                binds[parts[0]] = when (parts.getOrNull(1)) {
                    "s" -> text
                    "i" -> text.toIntOrNull() ?: return fail("[ERROR] Invalid binding value: $value\n")
                    else -> return fail("[ERROR] Unsupported type: ${parts.getOrNull(1).orEmpty()}\n")
                }
            }
            else -> return fail("[ERROR] Unsupported argument: ${args[i]}\n")
        }
        i += 2
    }
    if (uri == null) return fail("[ERROR] Content provider URI not specified. Did you specify --uri argument?\n")
    val authority = uri.removePrefix("content://").substringBefore('/')
    fun providerError(e: String) = fail("Error while accessing provider:$authority\n$e\n")
    if (uri != FAVORITES_URI) {
        return providerError("java.lang.IllegalStateException: Could not find provider: $authority")
    }
    return synchronized(favorites) {
        when (verb) {
            "query" -> {
                if (favorites.isEmpty()) ok("No result found.\n")
                else ok(favorites.withIndex().joinToString("") { (n, row) ->
                    "Row: $n " + (projection ?: row.keys).joinToString(", ") { "$it=${row[it] ?: "NULL"}" } + "\n"
                })
            }
            // _id is the primary key.
            else -> if (favorites.any { it["_id"]?.toString() == binds["_id"]?.toString() }) providerError(
                "android.database.sqlite.SQLiteConstraintException: UNIQUE constraint failed: favorites._id (code 1555 SQLITE_CONSTRAINT_PRIMARYKEY)"
            ) else { favorites += binds.toMutableMap(); ok() }
        }
    }
}
