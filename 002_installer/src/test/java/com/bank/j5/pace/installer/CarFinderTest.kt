/*
 * Checks CarFinder against networks set by the test base: how the phone's interfaces become
 * searchable subnets with their host lists, how the search orders its answers and stops, and how a
 * dotted address is read.
 */
package com.bank.j5.pace.installer

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone's subnets, the search over them, and what counts as an address. */
class CarFinderTest : InstallerCase() {

    @Test fun `subnets are the phone's IPv4 networks, a wide one searched as its 24`() {
        // The IPv6 network is dropped, and the /16 is narrowed to the /24 that holds the phone's
        // address.
        networks("127.0.20.5/16", "fe80::1/64", "127.0.21.6/31")
        val (wide, pair) = CarFinder.subnets(app).sortedBy { it.label }
        assertEquals(listOf("127.0.20.0/24", "127.0.21.6/31"), listOf(wide.label, pair.label))
        // Neither the network, its broadcast nor the phone itself is probed.
        val hosts = wide.hosts()
        // 256 addresses, less the network .0, the broadcast .255 and the phone's own .5, leave
        // 253.
        assertEquals(listOf(253, "127.0.20.1", "127.0.20.254"), listOf(hosts.size, hosts.first(), hosts.last()))
        assertFalse("127.0.20.5" in hosts)
        // A /31 holds only .6 and .7; the phone is .6, so .7 is the only host.
        assertEquals(listOf("127.0.21.7"), pair.hosts())
        assertTrue("127.0.20.200" in wide)
        assertFalse("127.0.21.200" in wide)
        assertFalse("car.local" in wide)
    }

    @Test fun `the search takes answers in address order and ends at the first car`() = runBlocking {
        networks("127.0.23.1/24")
        val open = setOf("127.0.23.5", "127.0.23.9", "127.0.23.70")
        val probed = AtomicInteger()
        val offered = Collections.synchronizedList(mutableListOf<String>())
        var count = 0 to 0
        // Probes run on several threads, so the count is kept under a lock and holds the largest
        // done value it has seen.
        val found = CarFinder.search(CarFinder.subnets(app), { host, _ -> probed.incrementAndGet(); host in open },
            { done, total -> synchronized(this@CarFinderTest) { if (done > count.first) count = done to total } },
        ) { host, _ -> offered += host; host.endsWith(".9") }
        assertTrue(found)
        assertEquals(listOf("127.0.23.5", "127.0.23.9"), offered)
        // Only the first round of 64 probes ran.
        assertEquals(64, probed.get())
        // The phone holds .1, so hosts run from .2 to .254 and the first round covers .2 to .65;
        // it never reaches the open .70.
        assertEquals(64 to 253, count)
    }

    @Test fun `an address is four numbers of 0 to 255`() {
        assertEquals(0x7F000102, CarFinder.address("127.0.1.2"))
        // With all four bytes at 255 the result is -1, so the address comes back as a signed
        // 32-bit Int.
        assertEquals(-1, CarFinder.address("255.255.255.255"))
        listOf("999.1.2.3", "1.2.3", "1.2.3.4.5", "1..2.3", "a.b.c.d", "-1.2.3.4", "1.2.3.4 ", "1000.2.3.4", "")
            .forEach { assertNull(it, CarFinder.address(it)) }
    }
}
