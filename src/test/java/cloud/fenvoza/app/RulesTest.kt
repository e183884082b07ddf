/*
 * Checks the rules beneath the screen directly: what RecipientsStore accepts and keeps, how
 * Rotation picks and shares, how StatsStore credits time and estimates, and what the fetchers make
 * of thin or broken input.
 */
package cloud.fenvoza.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun addValidatesTrimsAndPersists() {
        val store = RecipientsStore(app)
        // The first recipient added becomes primary, and address and label are trimmed.
        assertEquals(Recipient(A, "alice", 2.0, primary = true), store.add("  $A\n", " alice ", 2.0))
        store.add(B, "bob")
        val other = A.dropLast(1) + "z"
        // In order: A again once trimmed, 94 characters, 106 starting with 8, and a 0, which
        // base58 lacks.
        for (bad in listOf(" $A ", A.dropLast(1), "8" + A.drop(1) + "1".repeat(11), other.replace('M', '0'))) {
            assertThrows(IllegalArgumentException::class.java) { store.add(bad, "") }
        }
        assertThrows(IllegalArgumentException::class.java) { store.add(other, "", 0.0) }
        assertEquals(A + "1".repeat(11), XmrAddress.validate(A + "1".repeat(11)))
        assertEquals(listOf(A to true, B to false), RecipientsStore(app).load().map { it.address to it.primary })

        // One record without an address makes the whole file unreadable: load gives nothing, and
        // add refuses instead of overwriting it.
        val stored = File(app.filesDir, "recipients.json").apply { writeText("[{\"address\":\"$A\"},{\"label\":\"no address\"}]") }
        assertEquals(emptyList<Recipient>(), store.load())
        assertThrows(IllegalArgumentException::class.java) { store.add(B, "bob") }
        assertEquals("[{\"address\":\"$A\"},{\"label\":\"no address\"}]", stored.readText())
    }

    @Test fun rotationGoesToFurthestBehind() {
        val a = Recipient("a", weight = 2.0, seconds = 100.0)
        val b = Recipient("b", weight = 1.0, seconds = 60.0)
        val idle = Recipient("c", weight = 0.0)
        // Taken as seconds over weight, a stands at 50 and b at 60, so a is further behind; at 120
        // seconds a also stands at 60 and the tie goes to b, while the zero-weight recipient is
        // not picked.
        assertEquals(a, Rotation.next(listOf(b, idle, a)))
        assertEquals(b, Rotation.next(listOf(b, a.copy(seconds = 120.0))))
        assertNull(Rotation.next(listOf(idle)))
        assertEquals(listOf(a to 2.0 / 3, b to 1.0 / 3, idle to 0.0), Rotation.shares(listOf(a, b, idle)))
        assertEquals(emptyList<Pair<Recipient, Double>>(), Rotation.shares(listOf(idle)))
    }

    @Test fun statsCreditTimeAndEstimate() {
        StatsStore(app).apply {
            recordCrunch(600.0, 1000.0)
            recordCrunch(0.0, 5000.0)
            recordCrunch(60.0, 0.0)
            recordPrice(150.0, 3e9)
            recordPrice(null, null)
        }
        val s = StatsStore(app).summary()
        assertEquals(listOf(660.0, 660.0, 660.0, 1000.0), listOf(s.todaySeconds, s.monthSeconds, s.lifetimeSeconds, s.avgHashrate))
        // recordPrice(null, null) left 150 and 3e9 in place: 600000 hashes over 3e9 H/s times 120
        // s, times 0.6 and $150, is 1.5e-4.
        assertEquals(1.5e-4, s.estimatedUsd!!, 1e-12)
        assertEquals(0.0216, s.estUsdPerDay!!, 1e-9)
        assertEquals(0.648, s.estUsdPerMonth!!, 1e-9)
        // Once there are hours, seconds are dropped: 90061.9 s is 25 h 1 min 1.9 s.
        assertEquals("25h 1m", StatsStore.formatDuration(90061.9))
        assertEquals("2m 5s", StatsStore.formatDuration(125.0))
    }

    @Test fun fetchersReadWhatTheServerSends() {
        val data = File.createTempFile("standin", ".properties")
        data.writeText("/p={\"monero\":{}}\n/n={\"hashrate\":5e9,\"difficulty\":240}\n")
        val server = StandInServer.start(data.path, 0)
        System.setProperty("fenvoza.price.url", "http://localhost:${server.address.port}/p")
        System.setProperty("fenvoza.network.url", "http://localhost:${server.address.port}/n")
        try {
            // The empty monero object gives a null price, and the hashrate field is used as sent
            // rather than worked out from the difficulty.
            assertEquals(PriceFetcher.Snapshot(null, 5e9), PriceFetcher.fetch())
        } finally {
            server.stop(0)
            listOf("price", "network").forEach { System.clearProperty("fenvoza.$it.url") }
        }
        assertEquals(WalletFetcher.WalletInfo(0.0, 0.0, 0, 0, 0.0), WalletFetcher.parseStats("{}"))
        assertNull(WalletFetcher.parseStats("not json"))
    }
}
