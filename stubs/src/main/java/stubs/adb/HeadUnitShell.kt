// Stand-in for the head unit's /system/bin/sh as adbd runs it: quoting, `;` `&&` `||` `|`,
// redirections to /dev/null and between 1 and 2, and the commands a head unit answers from its
// state (getprop, pm/cmd package, dumpsys package, content, am, appops, settings, echo, sed, grep).
package stubs.adb

import java.io.ByteArrayInputStream
import java.io.InputStream

/** What a command line printed on stdout and stderr, and its exit code. */
data class ShellResult(val out: String, val err: String = "", val code: Int = 0)

internal fun ok(out: String = "") = ShellResult(out)
internal fun fail(err: String, code: Int = 1, out: String = "") = ShellResult(out, err, code)

/** Parses and runs command lines against [unit]'s state, one simple command at a time. */
internal class HeadUnitShell(private val unit: HeadUnitStandIn) {

    private sealed interface Token
    private data class Word(val text: String) : Token
    private data class Op(val op: String) : Token
    private data class Redirect(val fd: Int, val op: String, val target: String) : Token

    private class Command(val words: List<String>, val redirects: List<Redirect>)

    /** Run [line]; [stdin] feeds the first command of each pipeline. */
    fun run(line: String, stdin: InputStream): ShellResult {
        val tokens = tokenize(line) ?: return fail("$SH: no closing quote\n")
        // Split into pipelines, each with the operator that joins it to the one before.
        val pipelines = mutableListOf(";" to mutableListOf(mutableListOf<Token>()))
        for (token in tokens) when {
            token is Op && token.op == "|" -> pipelines.last().second += mutableListOf<Token>()
            token is Op -> pipelines += token.op to mutableListOf(mutableListOf())
            else -> pipelines.last().second.last() += token
        }
        // The whole line is checked before any of it runs: an empty line or a trailing ';' is
        // fine, any other empty command is a syntax error.
        for ((index, entry) in pipelines.withIndex()) {
            val parts = entry.second
            if (parts.size == 1 && parts[0].isEmpty()) {
                if (index == pipelines.lastIndex && entry.first == ";") continue
                val unexpected = pipelines.getOrNull(index + 1)?.let { "'${it.first}'" } ?: "newline"
                return fail("$SH: syntax error: $unexpected unexpected\n")
            }
            if (parts.any { it.isEmpty() }) return fail("$SH: syntax error: '|' unexpected\n")
        }
        val out = StringBuilder()
        val err = StringBuilder()
        var code = 0
        for ((joiner, parts) in pipelines) {
            if (parts.size == 1 && parts[0].isEmpty()) continue
            if (joiner == "&&" && code != 0 || joiner == "||" && code == 0) continue
            var input = stdin
            for ((i, part) in parts.withIndex()) {
                val result = runCommand(Command(part.filterIsInstance<Word>().map { it.text }, part.filterIsInstance<Redirect>()), input)
                err.append(result.err)
                if (i == parts.lastIndex) {
                    out.append(result.out)
                    code = result.code
                } else {
                    input = ByteArrayInputStream(result.out.toByteArray())
                }
            }
        }
        return ShellResult(out.toString(), err.toString(), code)
    }

    /** Words, operators and redirections, with quotes and backslashes taken out; null when a
     *  quote is left open. `#` at the start of a word comments out the rest of the line. */
    private fun tokenize(s: String): List<Token>? {
        val tokens = mutableListOf<Token>()
        val word = StringBuilder()
        var inWord = false
        var quoted = false
        var pending: Pair<Int, String>? = null
        fun endWord() {
            if (!inWord) return
            val redirect = pending
            tokens += if (redirect != null) Redirect(redirect.first, redirect.second, word.toString()) else Word(word.toString())
            pending = null
            word.clear()
            inWord = false
            quoted = false
        }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\'' -> {
                    val end = s.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return null
                    word.append(s, i + 1, end)
                    inWord = true; quoted = true; i = end
                }
                c == '"' -> {
                    i++
                    while (i < s.length && s[i] != '"') {
                        if (s[i] == '\\' && i + 1 < s.length && s[i + 1] in "\"\\$`") i++
                        word.append(s[i]); i++
                    }
                    if (i >= s.length) return null
                    inWord = true; quoted = true
                }
                c == '\\' -> {
                    if (i + 1 < s.length && s[i + 1] != '\n') word.append(s[i + 1])
                    inWord = true; quoted = true; i++
                }
                c == ' ' || c == '\t' -> endWord()
                c == '#' && !inWord -> {
                    i = s.indexOf('\n', i).takeIf { it >= 0 } ?: s.length
                    continue
                }
                c == '\n' || c == ';' -> { endWord(); tokens += Op(";") }
                c == '&' || c == '|' -> {
                    endWord()
                    if (i + 1 < s.length && s[i + 1] == c) { tokens += Op("$c$c"); i++ }
                    // A lone '&' would run in the background; here it just ends the command.
                    else tokens += Op(if (c == '&') ";" else "|")
                }
                c == '>' || c == '<' -> {
                    val fd = if (inWord && !quoted && word.all { it.isDigit() }) {
                        word.toString().toInt().also { word.clear(); inWord = false }
                    } else {
                        endWord(); if (c == '>') 1 else 0
                    }
                    var op = c.toString()
                    if (c == '>' && i + 1 < s.length && s[i + 1] in ">&") { op += s[i + 1]; i++ }
                    pending = fd to op
                }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        endWord()
        return if (pending != null) null else tokens
    }

    /** One simple command with its redirections: stdout (1) and stderr (2) each go to the out or
     *  err of the line, or to /dev/null, in the order the redirections are written. */
    private fun runCommand(command: Command, stdin: InputStream): ShellResult {
        val to = mutableMapOf(1 to "out", 2 to "err")
        var input = stdin
        for (r in command.redirects) when {
            r.op == ">&" && r.target.toIntOrNull()?.let { it in to } == true -> to[r.fd] = to.getValue(r.target.toInt())
            r.op != "<" && r.target == "/dev/null" -> to[r.fd] = "null"
            r.op == "<" && r.target == "/dev/null" -> input = ByteArrayInputStream(ByteArray(0))
            r.op == "<" -> return fail("$SH: can't open ${r.target}: No such file or directory\n")
            else -> return fail("$SH: can't create ${r.target}: Read-only file system\n")
        }
        val result = if (command.words.isEmpty()) ok() else synchronized(unit) {
            unit.commands += command.words.joinToString(" ")
            execute(command.words[0], command.words.drop(1), input)
        }
        val out = StringBuilder()
        val err = StringBuilder()
        fun route(text: String, fd: Int) = when (to[fd]) {
            "out" -> out.append(text)
            "err" -> err.append(text)
            else -> Unit
        }
        route(result.out, 1)
        route(result.err, 2)
        return ShellResult(out.toString(), err.toString(), result.code)
    }

    private fun execute(name: String, args: List<String>, stdin: InputStream): ShellResult = when (name) {
        "echo" -> if (args.firstOrNull() == "-n") ok(args.drop(1).joinToString(" ")) else ok(args.joinToString(" ") + "\n")
        "true" -> ok()
        "false" -> fail("")
        "sh" -> if (args.firstOrNull() == "-c" && args.size > 1) run(args[1], stdin) else fail("$SH: interactive shell not available\n")
        "cat" -> if (args.isEmpty()) ok(String(stdin.readBytes())) else fail(args.joinToString("") { "cat: $it: No such file or directory\n" })
        "getprop" -> getprop(args)
        "settings" -> settings(args)
        "sed" -> sed(args, stdin)
        "grep" -> grep(args, stdin)
        "pm" -> unit.packageCommand(args, stdin)
        "cmd" -> when (args.firstOrNull()) {
            "package" -> unit.packageCommand(args.drop(1), stdin)
            "activity" -> unit.activityCommand(args.drop(1))
            "appops" -> unit.appopsCommand(args.drop(1))
            "settings" -> settings(args.drop(1))
            null -> fail("cmd: No service specified; use -l to list all running services.\n", 20)
            else -> fail("cmd: Can't find service: ${args[0]}\n", 20)
        }
        "dumpsys" -> unit.dumpsys(args)
        "content" -> unit.contentCommand(args)
        "am" -> unit.activityCommand(args)
        "appops" -> unit.appopsCommand(args)
        else -> fail("$SH: $name: inaccessible or not found\n", 127)
    }

    /** `getprop` lists every property; `getprop NAME [DEFAULT]` prints one (a blank line when unset). */
    private fun getprop(args: List<String>): ShellResult =
        if (args.isEmpty()) ok(unit.properties.toSortedMap().entries.joinToString("") { "[${it.key}]: [${it.value}]\n" })
        else ok((unit.properties[args[0]] ?: args.getOrElse(1) { "" }) + "\n")

    /** `settings get|put|delete|list NAMESPACE [KEY [VALUE]]`. */
    private fun settings(args: List<String>): ShellResult {
        val args = args.filterIndexed { i, a -> a != "--user" && args.getOrNull(i - 1) != "--user" }
        val table = unit.settings[args.getOrNull(1)] ?: return fail("Invalid namespace '${args.getOrNull(1)}'\n", 255)
        val key = args.getOrNull(2)
        return when (args[0]) {
            "get" -> ok("${key?.let { table[it] }}\n")
            "put" -> if (key != null && args.size > 3) { table[key] = args[3]; ok() } else fail("Bad arguments\n", 255)
            "delete" -> ok("Deleted ${if (key != null && table.remove(key) != null) 1 else 0} rows\n")
            "list" -> ok(table.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}\n" })
            else -> fail("Unknown command: ${args[0]}\n", 255)
        }
    }

    /** `sed [-n] [-E] [-e] 's/RE/REPLACEMENT/[g][p][I]'` over stdin. */
    private fun sed(args: List<String>, stdin: InputStream): ShellResult {
        var quiet = false
        var extended = false
        var script: String? = null
        var i = 0
        while (i < args.size) {
            when (val a = args[i]) {
                "-n" -> quiet = true
                "-E", "-r" -> extended = true
                "-e" -> script = args.getOrNull(++i)
                else -> if (script == null) script = a else return fail("sed: $a: No such file or directory\n")
            }
            i++
        }
        val s = script ?: return fail("sed: no script\n")
        if (s.length < 2 || s[0] != 's') return fail("sed: unknown command: '${s.firstOrNull() ?: ' '}'\n")
        val delimiter = s[1]
        val parts = mutableListOf(StringBuilder())
        var j = 2
        while (j < s.length) {
            when {
                s[j] == '\\' && j + 1 < s.length && s[j + 1] == delimiter -> { parts.last().append(delimiter); j++ }
                s[j] == '\\' && j + 1 < s.length -> { parts.last().append(s, j, j + 2); j++ }
                s[j] == delimiter && parts.size < 3 -> parts += StringBuilder()
                else -> parts.last().append(s[j])
            }
            j++
        }
        if (parts.size < 3) return fail("sed: unterminated `s' command\n")
        val flags = parts[2].toString()
        val regex = runCatching {
            Regex(posixRegex(parts[0].toString(), extended), if ('I' in flags) setOf(RegexOption.IGNORE_CASE) else emptySet())
        }.getOrElse { return fail("sed: bad regex '${parts[0]}'\n") }
        val replacement = parts[1].toString()
        val out = StringBuilder()
        for (line in lines(stdin)) {
            val match = regex.find(line)
            var result = line
            if (match != null) {
                result = if ('g' in flags) regex.replace(line) { expand(replacement, it) }
                else line.substring(0, match.range.first) + expand(replacement, match) + line.substring(match.range.last + 1)
                if ('p' in flags) out.append(result).append('\n')
            }
            if (!quiet) out.append(result).append('\n')
        }
        return ok(out.toString())
    }

    /** A sed replacement for one match: `&` is the match, `\1`..`\9` its groups. */
    private fun expand(replacement: String, match: MatchResult): String {
        val out = StringBuilder()
        var i = 0
        while (i < replacement.length) {
            val c = replacement[i]
            when {
                c == '&' -> out.append(match.value)
                c == '\\' && i + 1 < replacement.length -> {
                    val next = replacement[++i]
                    when {
                        next.isDigit() -> out.append(match.groupValues.getOrElse(next.digitToInt()) { "" })
                        next == 'n' -> out.append('\n')
                        else -> out.append(next)
                    }
                }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /** `grep [-v] [-i] [-E|-F] [-q] [-c] PATTERN` over stdin; exit 1 when no line is selected. */
    private fun grep(args: List<String>, stdin: InputStream): ShellResult {
        val flags = args.filter { it.startsWith("-") && it.length > 1 }.joinToString("") { it.drop(1) }
        val rest = args.filterNot { it.startsWith("-") && it.length > 1 }
        val pattern = rest.firstOrNull() ?: return fail("usage: grep [-civqEF] PATTERN\n", 2)
        if (rest.size > 1) return fail(rest.drop(1).joinToString("") { "grep: $it: No such file or directory\n" }, 2)
        val options = if ('i' in flags) setOf(RegexOption.IGNORE_CASE) else emptySet()
        val regex = runCatching { Regex(if ('F' in flags) Regex.escape(pattern) else posixRegex(pattern, 'E' in flags), options) }
            .getOrElse { return fail("grep: bad regex '$pattern'\n", 2) }
        val selected = lines(stdin).filter { regex.containsMatchIn(it) != ('v' in flags) }
        val out = when {
            'q' in flags -> ""
            'c' in flags -> "${selected.size}\n"
            else -> selected.joinToString("") { "$it\n" }
        }
        return ShellResult(out, "", if (selected.isEmpty()) 1 else 0)
    }

    private fun lines(stdin: InputStream): List<String> =
        String(stdin.readBytes()).let { if (it.isEmpty()) emptyList() else it.removeSuffix("\n").split('\n') }

    /** A POSIX basic (or, when [extended], extended) regular expression as a Java one. */
    private fun posixRegex(pattern: String, extended: Boolean): String {
        if (extended) return pattern
        val out = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            when {
                c == '\\' && i + 1 < pattern.length && pattern[i + 1] in "(){}|+?" -> { out.append(pattern[i + 1]); i++ }
                c == '\\' && i + 1 < pattern.length -> { out.append(c).append(pattern[i + 1]); i++ }
                c in "(){}|+?" -> out.append('\\').append(c)
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    companion object {
        const val SH = "/system/bin/sh"
    }
}
