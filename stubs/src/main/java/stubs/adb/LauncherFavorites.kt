// Stand-in for the head unit launcher's favorites provider (content://com.chery.launcher3.settings/
// favorites, its SQLite table of desktop tiles) as the `content` shell command reaches it: query
// with --projection/--where/--sort, insert/update with --bind, delete with --where.
package stubs.adb

import stubs.adb.HeadUnitStandIn.Companion.FAVORITES_AUTHORITY
import stubs.adb.HeadUnitStandIn.Companion.FAVORITES_COLUMNS
import stubs.adb.HeadUnitStandIn.Companion.LAUNCHER_PACKAGE

/** `content query|insert|update|delete --uri URI [--projection a:b] [--where W] [--sort S] [--bind c:t:v]...`. */
internal fun HeadUnitStandIn.contentCommand(args: List<String>): ShellResult {
    val verb = args.firstOrNull()
    if (verb !in setOf("query", "insert", "update", "delete")) {
        return fail("[ERROR] Unsupported operation: ${verb.orEmpty()}\nusage: adb shell content [subcommand] [options]\n")
    }
    var uri: String? = null
    var projection: List<String>? = null
    var where: String? = null
    var sort: String? = null
    val binds = linkedMapOf<String, Any?>()
    var i = 1
    while (i < args.size) {
        val value = args.getOrNull(i + 1) ?: return fail("[ERROR] No value for argument: ${args[i]}\n")
        when (args[i]) {
            "--uri" -> uri = value
            "--projection" -> projection = value.split(':')
            "--where" -> where = value
            "--sort" -> sort = value
            "--user" -> Unit
            "--bind" -> {
                val parts = value.split(':', limit = 3)
                val text = parts.getOrElse(2) { "" }
                binds[parts[0]] = when (parts.getOrNull(1)) {
                    "s" -> text
                    "i" -> text.toIntOrNull()
                    "l" -> text.toLongOrNull()
                    "f" -> text.toFloatOrNull()
                    "d" -> text.toDoubleOrNull()
                    // SQLite keeps a boolean as 1 or 0.
                    "b" -> if (text.toBoolean()) 1 else 0
                    "n" -> null
                    else -> return fail("[ERROR] Unsupported type: ${parts.getOrNull(1).orEmpty()}\n")
                } ?: if (parts.getOrNull(1) == "n") null else return fail("[ERROR] Invalid binding value: $value\n")
            }
            else -> return fail("[ERROR] Unsupported argument: ${args[i]}\n")
        }
        i += 2
    }
    if (uri == null) return fail("[ERROR] Content provider URI not specified. Did you specify --uri argument?\n")
    val authority = uri.removePrefix("content://").substringBefore('/')
    fun providerError(e: String) = fail("Error while accessing provider:$authority\n$e\n")
    // The provider lives in the launcher: without it there is nothing to reach.
    if (!uri.startsWith("content://") || authority != FAVORITES_AUTHORITY || LAUNCHER_PACKAGE !in packages) {
        return providerError("java.lang.IllegalStateException: Could not find provider: $authority")
    }
    if (uri.substringAfter(authority).trimEnd('/') != "/favorites") {
        return providerError("java.lang.IllegalArgumentException: Invalid URI: $uri")
    }
    (projection.orEmpty() + binds.keys + sortKeys(sort).map { it.first }).firstOrNull { it !in FAVORITES_COLUMNS }?.let {
        val e = if (it in binds) "table favorites has no column named $it" else "no such column: $it"
        return providerError("android.database.sqlite.SQLiteException: $e (code 1 SQLITE_ERROR)")
    }
    val matches = where?.let { parseWhere(it) }?.getOrElse { return providerError(it.message.orEmpty()) } ?: { _: Map<String, Any?> -> true }
    return synchronized(favorites) {
        when (verb) {
            "query" -> {
                val rows = favorites.filter(matches).sortedWith(rowOrder(sortKeys(sort)))
                val shown = projection ?: FAVORITES_COLUMNS
                if (rows.isEmpty()) ok("No result found.\n")
                else ok(rows.withIndex().joinToString("") { (n, row) ->
                    "Row: $n " + shown.joinToString(", ") { "$it=${row[it] ?: "NULL"}" } + "\n"
                })
            }
            "insert" -> when {
                // Launcher3's provider refuses a row without an id; _id is the primary key.
                "_id" !in binds -> providerError("java.lang.RuntimeException: Error: attempting to add item without specifying an id")
                favorites.any { it["_id"]?.toString() == binds["_id"]?.toString() } -> providerError(
                    "android.database.sqlite.SQLiteConstraintException: UNIQUE constraint failed: favorites._id (code 1555 SQLITE_CONSTRAINT_PRIMARYKEY)"
                )
                else -> { favorites += binds.toMutableMap(); ok() }
            }
            "update" -> { favorites.filter(matches).forEach { it.putAll(binds) }; ok() }
            else -> { favorites.removeIf { matches(it) }; ok() }
        }
    }
}

/** `col [ASC|DESC], ...` as column and whether descending. */
private fun sortKeys(sort: String?): List<Pair<String, Boolean>> =
    sort?.split(',')?.map { it.trim().split(Regex("\\s+")) }?.filter { it[0].isNotEmpty() }
        ?.map { it[0] to it.getOrNull(1).equals("DESC", ignoreCase = true) }.orEmpty()

/** SQLite's order: NULL first, then numbers by value, then text. */
private fun rowOrder(keys: List<Pair<String, Boolean>>): Comparator<Map<String, Any?>> = Comparator { a, b ->
    for ((column, descending) in keys) {
        val c = compareValues(a[column], b[column])
        if (c != 0) return@Comparator if (descending) -c else c
    }
    0
}

private fun compareValues(a: Any?, b: Any?): Int {
    if (a == null || b == null) return (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
    val x = a.toString().toDoubleOrNull()
    val y = b.toString().toDoubleOrNull()
    return when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.toString().compareTo(b.toString())
    }
}

private val CONDITION = Regex(
    """\s*(\w+)\s*(==|=|!=|<>|<=|>=|<|>|(?i:NOT\s+LIKE|LIKE|IS\s+NOT|IS))\s*('(?:[^']|'')*'|-?\d+(?:\.\d+)?|(?i:NULL))\s*"""
)
private val JOINER = Regex("""(?i)(AND|OR)(?=[\s(']|$)""")

/** A `--where` clause of `column OP value` terms joined by AND/OR (AND binding tighter), with
 *  SQLite's comparisons; a failure carries the SQLiteException text. */
private fun parseWhere(where: String): Result<(Map<String, Any?>) -> Boolean> = runCatching {
    val groups = mutableListOf(mutableListOf<(Map<String, Any?>) -> Boolean>())
    var at = 0
    while (true) {
        val m = CONDITION.matchAt(where, at)
            ?: throw IllegalArgumentException("android.database.sqlite.SQLiteException: near \"${where.drop(at).trim()}\": syntax error (code 1 SQLITE_ERROR)")
        val (column, rawOp, literal) = m.destructured
        if (column !in FAVORITES_COLUMNS) {
            throw IllegalArgumentException("android.database.sqlite.SQLiteException: no such column: $column (code 1 SQLITE_ERROR)")
        }
        val op = rawOp.uppercase().replace(Regex("\\s+"), " ")
        val value: Any? = when {
            literal.equals("NULL", ignoreCase = true) -> null
            literal.startsWith("'") -> literal.substring(1, literal.length - 1).replace("''", "'")
            else -> literal
        }
        groups.last() += { row -> test(row[column], op, value) }
        at = m.range.last + 1
        if (at >= where.length) break
        val joiner = JOINER.matchAt(where, at)
            ?: throw IllegalArgumentException("android.database.sqlite.SQLiteException: near \"${where.drop(at).trim()}\": syntax error (code 1 SQLITE_ERROR)")
        if (joiner.value.equals("OR", ignoreCase = true)) groups += mutableListOf<(Map<String, Any?>) -> Boolean>()
        at = joiner.range.last + 1
    }
    val matches: (Map<String, Any?>) -> Boolean = { row -> groups.any { group -> group.all { it(row) } } }
    matches
}

/** One SQL comparison; NULL compares as nothing but IS/IS NOT. */
private fun test(actual: Any?, op: String, value: Any?): Boolean = when (op) {
    "IS" -> if (value == null) actual == null else actual != null && compareValues(actual, value) == 0
    "IS NOT" -> if (value == null) actual != null else actual == null || compareValues(actual, value) != 0
    else -> actual != null && value != null && when (op) {
        "=", "==" -> compareValues(actual, value) == 0
        "!=", "<>" -> compareValues(actual, value) != 0
        "<" -> compareValues(actual, value) < 0
        "<=" -> compareValues(actual, value) <= 0
        ">" -> compareValues(actual, value) > 0
        ">=" -> compareValues(actual, value) >= 0
        // LIKE: % any run, _ one character, ASCII case ignored.
        else -> Regex(
            value.toString().split('%').joinToString(".*") { part -> part.split('_').joinToString(".") { Regex.escape(it) } },
            RegexOption.IGNORE_CASE,
        ).matches(actual.toString()).let { if (op == "NOT LIKE") !it else it }
    }
}
