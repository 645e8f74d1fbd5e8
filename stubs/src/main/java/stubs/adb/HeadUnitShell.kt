// Stand-in for the head unit's /system/bin/sh as adbd runs it: single quotes, `;`, `|`,
// redirections to /dev/null, and the commands a head unit answers from its state (getprop,
// pm/cmd package, dumpsys package, content, am, appops, echo, sed).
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
    private data class Redirect(val fd: Int, val target: String) : Token

    private class Command(val words: List<String>, val redirects: List<Redirect>)

    /** Run [line]; [stdin] feeds the first command of each pipeline. */
    fun run(line: String, stdin: InputStream): ShellResult {
        val tokens = tokenize(line) ?: return fail("$SH: no closing quote\n")
        // Split at ';' into pipelines, and each pipeline at '|' into its commands.
        val pipelines = mutableListOf(mutableListOf(mutableListOf<Token>()))
        for (token in tokens) when {
            token is Op && token.op == "|" -> pipelines.last() += mutableListOf<Token>()
            token is Op -> pipelines += mutableListOf(mutableListOf<Token>())
            else -> pipelines.last().last() += token
        }
        val out = StringBuilder()
        val err = StringBuilder()
        var code = 0
        for (parts in pipelines) {
            if (parts.size == 1 && parts[0].isEmpty()) continue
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

    /** Words, operators and redirections, with single quotes taken out; null when a quote is left
     *  open. */
    private fun tokenize(s: String): List<Token>? {
        val tokens = mutableListOf<Token>()
        val word = StringBuilder()
        var inWord = false
        var pending: Int? = null
        fun endWord() {
            if (!inWord) return
            val fd = pending
            tokens += if (fd != null) Redirect(fd, word.toString()) else Word(word.toString())
            pending = null
            word.clear()
            inWord = false
        }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\'' -> {
                    val end = s.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return null
                    word.append(s, i + 1, end)
                    inWord = true; i = end
                }
                c == ' ' -> endWord()
                c == ';' || c == '|' -> { endWord(); tokens += Op(c.toString()) }
                // Digits right before '>' name the descriptor (2> is stderr); else it is stdout.
                c == '>' -> pending = if (inWord && word.isNotEmpty() && word.all { it.isDigit() }) {
                    word.toString().toInt().also { word.clear(); inWord = false }
                } else {
                    endWord(); 1
                }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        endWord()
        return tokens
    }

    /** One simple command with its redirections: stdout (1) and stderr (2) go to the out and err of
     *  the line, unless sent to /dev/null. */
    private fun runCommand(command: Command, stdin: InputStream): ShellResult {
        val discarded = mutableSetOf<Int>()
        for (r in command.redirects) {
            if (r.target != "/dev/null") return fail("$SH: can't create ${r.target}: Read-only file system\n")
            discarded += r.fd
        }
        val result = if (command.words.isEmpty()) ok() else synchronized(unit) {
            unit.commands += command.words.joinToString(" ")
            execute(command.words[0], command.words.drop(1), stdin)
        }
        return ShellResult(if (1 in discarded) "" else result.out, if (2 in discarded) "" else result.err, result.code)
    }

    private fun execute(name: String, args: List<String>, stdin: InputStream): ShellResult = when (name) {
        "echo" -> ok(args.joinToString(" ") + "\n")
        "getprop" -> ok((args.firstOrNull()?.let { unit.properties[it] } ?: "") + "\n")
        "sed" -> sed(args, stdin)
        "pm" -> unit.packageCommand(args, stdin)
        "cmd" -> if (args.firstOrNull() == "package") unit.packageCommand(args.drop(1), stdin)
        else fail("cmd: Can't find service: ${args.firstOrNull().orEmpty()}\n", 20)
        "dumpsys" -> unit.dumpsys(args)
        "content" -> unit.contentCommand(args)
        "am" -> unit.activityCommand(args)
        "appops" -> unit.appopsCommand(args)
        else -> fail("$SH: $name: inaccessible or not found\n", 127)
    }

    /** `sed [-n] 's/RE/REPLACEMENT/[p]'` over stdin: RE (a Java regex here) has its first match on
     *  each line replaced by REPLACEMENT as written; `p` prints the lines where it matched. */
    private fun sed(args: List<String>, stdin: InputStream): ShellResult {
        val quiet = args.firstOrNull() == "-n"
        val s = args.getOrNull(if (quiet) 1 else 0) ?: return fail("sed: no script\n")
        if (s.length < 2 || s[0] != 's') return fail("sed: unknown command: '${s.firstOrNull() ?: ' '}'\n")
        val parts = s.substring(2).split(s[1], limit = 3)
        if (parts.size < 3) return fail("sed: unterminated `s' command\n")
        val regex = runCatching { Regex(parts[0]) }.getOrElse { return fail("sed: bad regex '${parts[0]}'\n") }
        val out = StringBuilder()
        for (line in lines(stdin)) {
            val match = regex.find(line)
            var result = line
            if (match != null) {
                result = line.substring(0, match.range.first) + parts[1] + line.substring(match.range.last + 1)
                if ('p' in parts[2]) out.append(result).append('\n')
            }
            if (!quiet) out.append(result).append('\n')
        }
        return ok(out.toString())
    }

    private fun lines(stdin: InputStream): List<String> =
        String(stdin.readBytes()).let { if (it.isEmpty()) emptyList() else it.removeSuffix("\n").split('\n') }

    companion object {
        const val SH = "/system/bin/sh"
    }
}
