package com.bank.j5.pace.installer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Looks for the car's ADB port on the phone's networks: one [Subnet] for each network with an
 * IPv4 address, probed address by address with a plain TCP connect bound to that network.
 */
object CarFinder {
    /** Probes run at once; an address that stays silent costs a whole timeout. */
    private const val PARALLEL = 64

    /**
     * One IPv4 network of the phone, named for the user by [label] ("192.168.43.0/24"); probes
     * and the link go out through [network].
     */
    class Subnet(val label: String, val network: Network, private val own: Int, private val prefix: Int) {
        private val mask = -1 shl (32 - prefix)

        /** Every host address in it but the phone's own, lowest first. */
        fun hosts(): List<String> {
            val size = 1 shl (32 - prefix)
            // The first and last address name the network and its broadcast, except on /31 and /32.
            val range = if (size > 2) 1 until size - 1 else 0 until size
            return range.map { (own and mask) + it }.filter { it != own }.map(::dotted)
        }

        operator fun contains(host: String): Boolean =
            address(host)?.let { it and mask == own and mask } ?: false
    }

    /** The phone's networks that hold an IPv4 address. */
    fun subnets(context: Context): List<Subnet> {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        @Suppress("DEPRECATION")
        return cm.allNetworks.mapNotNull { network ->
            val linkAddress = cm.getLinkProperties(network)?.linkAddresses
                ?.firstOrNull { it.address is Inet4Address } ?: return@mapNotNull null
            val own = ByteBuffer.wrap(linkAddress.address.address).int
            // A wider subnet is searched in the phone's own /24: 65 thousand probes would take minutes.
            val prefix = linkAddress.prefixLength.coerceAtLeast(24)
            Subnet("${dotted(own and (-1 shl (32 - prefix)))}/$prefix", network, own, prefix)
        }
    }

    /** Whether [host] takes a TCP connection on the ADB port within [timeoutMs], through [network]. */
    fun portOpen(host: String, network: Network, timeoutMs: Int): Boolean = runCatching {
        Socket().use {
            network.bindSocket(it)
            it.connect(InetSocketAddress(host, CarLink.PORT), timeoutMs)
        }
    }.isSuccess

    /**
     * Probes every host of [subnets], [PARALLEL] at a time, through [probe], telling [progress]
     * (done, total) after each; the hosts that answer go to [found] in address order, and the
     * search ends at the first one it takes.
     */
    suspend fun search(
        subnets: List<Subnet>,
        probe: (String, Subnet) -> Boolean,
        progress: (Int, Int) -> Unit,
        found: suspend (String, Subnet) -> Boolean,
    ): Boolean = coroutineScope {
        val all = subnets.flatMap { s -> s.hosts().map { it to s } }
        val done = AtomicInteger()
        all.chunked(PARALLEL).any { chunk ->
            chunk.map { (host, s) ->
                async(Dispatchers.IO) { probe(host, s).also { progress(done.incrementAndGet(), all.size) } }
            }.awaitAll().zip(chunk).any { (open, hit) -> open && found(hit.first, hit.second) }
        }
    }

    /** [host] as an IPv4 address in one Int, or null when it is not a dotted quad. */
    fun address(host: String): Int? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        return parts.fold(0) { acc, part ->
            val n = part.takeIf { it.length in 1..3 && it.all(Char::isDigit) }?.toInt()
            if (n == null || n > 255) return null
            acc shl 8 or n
        }
    }

    private fun dotted(a: Int) = "${a ushr 24}.${a shr 16 and 255}.${a shr 8 and 255}.${a and 255}"
}
