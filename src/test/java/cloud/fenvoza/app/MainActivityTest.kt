/*
 * Drives MainActivity through its buttons and checks both the views and the stores, reading the
 * stores through new instances so that persistence is covered too. Work that background threads
 * post to the UI thread is run by idling the main looper, as waitFor does. The refresh test points
 * the fetch URLs, through system properties, at a StandInServer on a free local port.
 */
package cloud.fenvoza.app

import android.os.Looper
import android.widget.TextView
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Both pass XmrAddress.validate: A starts with 4 and B with 8, and RulesTest derives its bad
 * addresses from them.
 */
const val A = "4MASi45ub7Qe4ZE36UT5G6cU4ud8Fhhe4deS4F3cw9KTAb8dLcukC7edhDQ7cn5d4gEYkbUrMWeWQLGsCmrG6dLaYyNoVKf"
const val B = "858ZTBqNAYT3j5qcdsyuMNmPfYetW5v6JXmj54omLidkuVKnRyjP2WPBg8Y4ErK9pGSSxY6BVScJy9uUxcJnTPkyRFA6CAF"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun MainActivity.press(id: Int, vararg fields: Pair<Int, String>) {
        fields.forEach { (field, value) -> requireViewById<TextView>(field).text = value }
        requireViewById<TextView>(id).performClick()
    }
    private fun MainActivity.add(address: String, label: String, weight: String) =
        press(R.id.add, R.id.address to address, R.id.label to label, R.id.weight to weight)

    /** Lets the UI thread run what background threads posted, until [done] or 30 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    @Test fun editsRecipientsAndShowsStats() {
        val act = launch()
        assertEquals("No recipients yet.", act.text(R.id.recipients))
        act.add(" $A ", "alice", "2")
        act.add(B, "bob", "1")
        val both = act.text(R.id.recipients)
        // Weights 2 and 1 show as 67% and 33%, the first recipient added is primary, and with
        // nothing credited yet the tie for Next goes to alice.
        assertTrue(both, both.startsWith("★ alice $A\n  weight 2.0, share 67%, credited 0m 0s\nbob $B\n  weight 1.0, share 33%"))
        assertTrue(both, both.endsWith("Next: alice $A"))

        act.press(R.id.make_primary, R.id.address to B)
        assertTrue(act.text(R.id.recipients).startsWith("alice $A\n  weight 2.0, share 67%, credited 0m 0s\n★ bob"))
        act.press(R.id.remove, R.id.address to " $B")
        val left = act.text(R.id.recipients)
        assertTrue(left, left.startsWith("★ alice $A") && !left.contains(B))

        for ((bad, message) in listOf("4abc" to "Not a Monero mainnet address", "" to "Enter a Monero address.")) {
            act.add(bad, "x", "1")
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(message))
            assertEquals(left, act.text(R.id.recipients))
        }
        val stats = act.text(R.id.stats)
        assertEquals("Today 0m 0s, this month 0m 0s, lifetime 0m 0s\nAverage hashrate 0.0 H/s\n" +
            "Estimated: - in all, - today, - a day, - a month\nXMR price -, fetched -", stats)
        // A second Activity shows the same texts, so both stores kept what was written.
        val again = launch()
        assertEquals(left to stats, again.text(R.id.recipients) to again.text(R.id.stats))
    }

    @Test fun minesInRotationAndCreditsTheStats() {
        val act = launch()
        act.press(R.id.mine)
        // With no recipients the loop stops itself, so the button reads Start mining again and
        // nothing is credited.
        waitFor { ShadowToast.getTextOfLatestToast() == "No recipients to mine for." }
        assertEquals("Start mining" to 0.0, act.text(R.id.mine) to StatsStore(app).summary().lifetimeSeconds)

        act.add(A, "alice", "2")
        act.add(B, "bob", "1")
        act.press(R.id.mine)
        // With weights 2 and 1 the first three units go to alice, bob and alice, so bob has some
        // time before the stop.
        waitFor { RecipientsStore(app).load().sumOf { it.seconds } >= 3 * MainActivity.UNIT_SECONDS }
        act.press(R.id.mine)
        // The stop only takes effect after the current unit, so the test waits one unit and a half
        // second, then runs the posted redraws.
        Thread.sleep((MainActivity.UNIT_SECONDS * 1000).toLong() + 500)
        shadowOf(Looper.getMainLooper()).idle()

        val (alice, bob) = RecipientsStore(app).load()
        // Alice should be near twice bob; two units of slack cover where in the rotation the stop
        // lands.
        assertTrue(bob.seconds > 0 && abs(alice.seconds - 2 * bob.seconds) <= 2 * MainActivity.UNIT_SECONDS)
        val s = StatsStore(app).summary()
        assertEquals(listOf(1.0, 1.0, 1.0), listOf(s.todaySeconds, s.monthSeconds, s.lifetimeSeconds).map { it / (alice.seconds + bob.seconds) })
        val stats = act.text(R.id.stats)
        assertTrue(stats, stats.contains("lifetime ${StatsStore.formatDuration(s.lifetimeSeconds)}\nAverage hashrate ${"%.1f".format(s.avgHashrate)}"))
        assertTrue(s.avgHashrate > 0 && act.text(R.id.recipients).contains("credited ${StatsStore.formatDuration(alice.seconds)}"))
        assertEquals(stats, launch().text(R.id.stats))
    }

    @Test fun refreshShowsPriceEstimatesAndPoolStats() {
        // Port 0 takes a free port; %s in the pool URL takes the miner address.
        val server = StandInServer.start("stubs/standin.properties", 0)
        val base = "http://localhost:${server.address.port}"
        System.setProperty("fenvoza.price.url", "$base/api/v3/simple/price?ids=monero&vs_currencies=usd")
        System.setProperty("fenvoza.network.url", "$base/network/stats")
        System.setProperty("fenvoza.pool.url", "$base/miner/%s/stats")
        // 600 s at 1000 H/s is the 600000 hashes in the estimate below.
        StatsStore(app).recordCrunch(600.0, 1000.0)
        val act = launch()
        act.add(A, "alice", "")
        act.press(R.id.refresh)
        waitFor { act.text(R.id.wallet).isNotEmpty() }
        assertEquals("Pool: unpaid 0.0025 XMR, paid 1 XMR\nShares: 120 valid, 2 invalid; total hashes 3600000", act.text(R.id.wallet))
        // Difficulty 2.4e11 gives 2e9 H/s: 600000 hashes * 0.6 / (2e9 * 120) * $150.
        val stats = act.text(R.id.stats)
        // A day is 1000 H/s over 86400 s on the same terms, $0.0324, and a month is 30 of those,
        // $0.972.
        assertTrue(stats, stats.contains("Estimated: $0.000225 in all, $0.000225 today, $0.032400 a day, $0.972000 a month\nXMR price $150.000000, fetched "))
        assertTrue(stats, !stats.endsWith("fetched -"))

        act.add(B, "bob", "")
        act.press(R.id.make_primary, R.id.address to B)
        act.press(R.id.refresh)
        // B is not in the data file, so its pool request gets 404.
        waitFor { act.text(R.id.wallet) == "Pool stats unavailable." }
        server.stop(0)
        // Clearing the wallet text first means the wait below can only pass on this refresh's
        // result.
        act.press(R.id.make_primary, R.id.address to A, R.id.wallet to "")
        act.press(R.id.refresh)
        waitFor { act.text(R.id.wallet) == "Pool stats unavailable." }
        // With the server stopped the price fetch fails, yet the stored $150 is still shown.
        assertTrue(act.text(R.id.stats).contains("XMR price $150.000000"))
        listOf("price", "network", "pool").forEach { System.clearProperty("fenvoza.$it.url") }
    }
}
