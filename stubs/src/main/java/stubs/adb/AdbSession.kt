// Stand-in for the car's adbd, one TCP connection of it: the ADB transport protocol (CNXN, AUTH
// with RSA token signing, OPEN/OKAY/WRTE/CLSE streams) and the shell, shell v2 and exec services.
package stubs.adb

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** One client connection: the handshake, then streams, each service in its own daemon thread. */
internal class AdbSession(
    private val unit: HeadUnitStandIn,
    private val shell: HeadUnitShell,
    private val socket: Socket,
) {
    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** Our end of a stream: [input] gets the client's WRTE data. */
    private class Stream(val localId: Int, val remoteId: Int) {
        val input = StreamInput()
        @Volatile var closedByPeer = false
    }

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = BufferedOutputStream(socket.getOutputStream())
    private val streams = ConcurrentHashMap<Int, Stream>()
    private val nextId = AtomicInteger()
    private var peerMaxData = MAX_DATA

    /** Serve the connection until the client goes away (runs in the connection's thread). */
    fun run() {
        try {
            if (handshake()) while (true) dispatch(read())
        } catch (_: IOException) {
            // The client went away.
        } finally {
            streams.values.forEach { it.closedByPeer = true; it.input.finish() }
            close()
        }
    }

    /** Drop the connection, as a head unit going off the network would. */
    fun close() {
        runCatching { socket.close() }
    }

    /** CNXN, then AUTH while `ro.adb.secure` is 1: a key already trusted must sign the token; a new
     *  key must be the one that made the last signature, and is then trusted. */
    private fun handshake(): Boolean {
        var m = read()
        if (m.command != A_CNXN) return false
        peerMaxData = m.arg1.coerceIn(256, MAX_DATA)
        if (unit.properties["ro.adb.secure"] == "1") {
            var token = newToken()
            var signed: Pair<ByteArray, ByteArray>? = null
            send(A_AUTH, AUTH_TOKEN, 0, token)
            while (true) {
                m = read()
                if (m.command != A_AUTH) return false
                if (m.arg0 == AUTH_SIGNATURE) {
                    if (unit.authorizedKeys.any { AdbKey.parse(it)?.verify(token, m.payload) == true }) break
                    signed = token to m.payload
                } else if (m.arg0 == AUTH_RSAPUBLIC) {
                    val encoded = String(m.payload).trimEnd('\u0000').trim().substringBefore(' ')
                    val key = AdbKey.parse(encoded)
                    if (key != null && signed != null && key.verify(signed.first, signed.second)) {
                        unit.authorizedKeys += encoded
                        break
                    }
                } else return false
                // Not (yet) authorized: a fresh token, as adbd does.
                token = newToken()
                send(A_AUTH, AUTH_TOKEN, 0, token)
            }
        }
        send(A_CNXN, VERSION_SKIP_CHECKSUM, MAX_DATA, unit.banner().toByteArray())
        return true
    }

    private fun dispatch(m: Message) {
        when (m.command) {
            A_OPEN -> open(m.arg0, String(m.payload).substringBefore('\u0000'))
            A_WRTE -> streams[m.arg1]?.let {
                it.input.feed(m.payload)
                send(A_OKAY, it.localId, it.remoteId)
            }
            A_CLSE -> streams.remove(m.arg1)?.let { it.closedByPeer = true; it.input.finish() }
            // OKAY acknowledges our WRTE; output is not held back waiting for it.
            else -> Unit
        }
    }

    /** `shell[,v2][,raw][,...]:command` and `exec:command`; any other service is refused. */
    private fun open(remoteId: Int, destination: String) {
        val service = destination.substringBefore(':')
        val command = destination.substringAfter(':', "")
        val args = service.split(',')
        val known = args[0] == "shell" || service == "exec"
        // An empty command would be an interactive shell, which this stand-in does not offer.
        if (!known || command.isBlank()) {
            send(A_CLSE, 0, remoteId)
            return
        }
        val v2 = args[0] == "shell" && "v2" in args
        val stream = Stream(nextId.incrementAndGet(), remoteId)
        streams[stream.localId] = stream
        send(A_OKAY, stream.localId, remoteId)
        thread(isDaemon = true, name = "adbd-stream-${stream.localId}") {
            try {
                // Shell v2 frames stdin too; dadb sends none, so v2 commands read an empty stdin.
                val result = shell.run(command, if (v2) ByteArrayInputStream(ByteArray(0)) else stream.input)
                val bytes = ByteArrayOutputStream()
                if (v2) {
                    packet(bytes, SHELL_STDOUT, result.out.toByteArray())
                    packet(bytes, SHELL_STDERR, result.err.toByteArray())
                    packet(bytes, SHELL_EXIT, byteArrayOf(result.code.toByte()))
                } else {
                    bytes.write(result.out.toByteArray())
                    bytes.write(result.err.toByteArray())
                }
                if (!stream.closedByPeer) {
                    val data = bytes.toByteArray()
                    for (at in data.indices step peerMaxData) {
                        send(A_WRTE, stream.localId, remoteId, data.copyOfRange(at, minOf(data.size, at + peerMaxData)))
                    }
                    send(A_CLSE, stream.localId, remoteId)
                }
            } catch (_: IOException) {
                // Connection lost mid-answer.
            } finally {
                streams.remove(stream.localId)
            }
        }
    }

    /** One shell v2 packet: id, little-endian length, data (an empty stdout/stderr is not sent). */
    private fun packet(to: ByteArrayOutputStream, id: Int, data: ByteArray) {
        if (data.isEmpty() && id != SHELL_EXIT) return
        to.write(id)
        to.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array())
        to.write(data)
    }

    private fun read(): Message {
        val head = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
        val command = head.int
        val arg0 = head.int
        val arg1 = head.int
        val length = head.int
        head.int // The checksum: adbd since Android 9 ignores it, and dadb's is off for short WRTEs.
        val magic = head.int
        if (magic != command.inv()) throw IOException("bad magic")
        if (length !in 0..MAX_DATA) throw IOException("payload too large: $length")
        val payload = ByteArray(length).also { input.readFully(it) }
        return Message(command, arg0, arg1, payload)
    }

    private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(checksum(payload)).putInt(command.inv())
        synchronized(output) {
            output.write(head.array())
            output.write(payload)
            output.flush()
        }
    }

    private fun checksum(payload: ByteArray): Int = payload.sumOf { it.toInt() and 0xff }

    private fun newToken(): ByteArray = ByteArray(TOKEN_SIZE).also { random.nextBytes(it) }

    companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLIC = 3
        const val VERSION_SKIP_CHECKSUM = 0x01000001
        const val MAX_DATA = 1024 * 1024
        const val TOKEN_SIZE = 20
        const val SHELL_STDOUT = 1
        const val SHELL_STDERR = 2
        const val SHELL_EXIT = 3
        private val random = SecureRandom()
    }
}

/** A stream's incoming bytes, as an [InputStream] that blocks until data or the stream's end. */
internal class StreamInput : InputStream() {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private var current = ByteArray(0)
    private var at = 0
    private var ended = false

    fun feed(data: ByteArray) { if (data.isNotEmpty()) chunks.put(data) }

    /** The client closed the stream (an empty chunk marks the end). */
    fun finish() = chunks.put(ByteArray(0))

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (at == current.size) {
            if (ended) return -1
            current = chunks.take()
            at = 0
            if (current.isEmpty()) ended = true
        }
        val n = minOf(len, current.size - at)
        System.arraycopy(current, at, b, off, n)
        at += n
        return n
    }
}

/**
 * An ADB public key: the base64 of adb's RSAPublicKey struct (word count, n0inv, modulus and R^2
 * as little-endian words, exponent), as in adbkey.pub and adb_keys.
 */
internal class AdbKey private constructor(private val modulus: BigInteger, private val exponent: BigInteger) {

    /** Whether [signature] is this key's PKCS#1 v1.5 signature of [token] (taken as a SHA-1
     *  digest, as adb signs it): signature^e mod n must be the padded token. */
    fun verify(token: ByteArray, signature: ByteArray): Boolean {
        val size = (modulus.bitLength() + 7) / 8
        if (signature.size != size || token.size != 20) return false
        val recovered = BigInteger(1, signature).modPow(exponent, modulus).toByteArray().let {
            // toByteArray drops leading zeros or adds a sign byte: bring it to the key's size.
            ByteArray(size).apply { it.copyInto(this, maxOf(0, size - it.size), maxOf(0, it.size - size)) }
        }
        val expected = ByteArray(size) { 0xff.toByte() }.apply {
            this[0] = 0
            this[1] = 1
            val tail = SHA1_DIGEST_INFO + token
            this[size - tail.size - 1] = 0
            tail.copyInto(this, size - tail.size)
        }
        return MessageDigest.isEqual(recovered, expected)
    }

    companion object {
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        /** Decode [base64], or null when it is not a consistent adb key (n0inv and R^2 must be
         *  those of the modulus, as adbd's RSA code relies on them). */
        fun parse(base64: String): AdbKey? = runCatching {
            val b = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.int
            require(words in 16..256)
            val n0inv = b.int.toLong() and 0xffffffffL
            fun number(): BigInteger {
                val bytes = ByteArray(words * 4)
                for (i in 0 until words) ByteBuffer.wrap(bytes, (words - 1 - i) * 4, 4).putInt(b.int)
                return BigInteger(1, bytes)
            }
            val n = number()
            val rr = number()
            val e = BigInteger.valueOf(b.int.toLong() and 0xffffffffL)
            val r32 = BigInteger.ONE.shiftLeft(32)
            require(n.mod(r32).modInverse(r32).negate().mod(r32) == BigInteger.valueOf(n0inv))
            require(BigInteger.ONE.shiftLeft(words * 32).modPow(BigInteger.TWO, n) == rr)
            AdbKey(n, e)
        }.getOrNull()
    }
}
