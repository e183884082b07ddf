/*
 * Every action writes to RecipientsStore or StatsStore, and draw then rebuilds the recipient and
 * stats text from what they load, so the stores are what the UI thread, the mining thread and each
 * refresh thread share. Button clicks edit recipients through change, start or stop mining, or
 * start a refresh. Mining runs on its own thread one unit of UNIT_SECONDS at a time, credits each
 * unit to both stores and posts a redraw, while a refresh stores the fetched price and posts the
 * pool text. onCreate must build the stores before the first draw or click.
 */
package cloud.fenvoza.app

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date

/**
 * The one screen: edits the recipients, mines for them in rotation, and shows the
 * contribution stats and the primary recipient's pool stats.
 */
class MainActivity : Activity() {
    private lateinit var recipients: RecipientsStore
    private lateinit var stats: StatsStore
    private lateinit var address: EditText
    private lateinit var recipientsText: TextView
    private lateinit var statsText: TextView
    private lateinit var walletText: TextView
    private lateinit var mine: Button

    // The mining thread; setting it to null stops the loop after its current unit.
    @Volatile private var worker: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        recipients = RecipientsStore(this)
        stats = StatsStore(this)
        address = requireViewById(R.id.address)
        recipientsText = requireViewById(R.id.recipients)
        statsText = requireViewById(R.id.stats)
        walletText = requireViewById(R.id.wallet)
        mine = requireViewById(R.id.mine)
        val label = requireViewById<EditText>(R.id.label)
        val weight = requireViewById<EditText>(R.id.weight)
        requireViewById<Button>(R.id.add).setOnClickListener {
            change {
                val w = weight.text.toString().trim()
                recipients.add(address.text.toString(), label.text.toString(), if (w.isEmpty()) 1.0 else w.toDouble())
            }
        }
        requireViewById<Button>(R.id.remove).setOnClickListener { change { recipients.remove(typedAddress()) } }
        requireViewById<Button>(R.id.make_primary).setOnClickListener { change { recipients.setPrimary(typedAddress()) } }
        mine.setOnClickListener { toggleMining() }
        requireViewById<Button>(R.id.refresh).setOnClickListener { refresh() }
        draw()
    }

    override fun onDestroy() {
        // The loop checks worker only between units, so stopping here lets the thread finish its
        // current unit and record it.
        worker = null
        super.onDestroy()
    }

    private fun typedAddress() = address.text.toString().trim()

    /** Runs a store change and redraws; what the store refuses is shown and changes nothing. */
    private fun change(action: () -> Unit) {
        try {
            action()
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "Not accepted.")
        }
        draw()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun toggleMining() {
        // Runs only on the UI thread; stopping just clears worker, and starting makes a new Thread
        // each time, since a finished one can't be started again.
        worker = if (worker != null) null else Thread(::mineUnits)
        worker?.start()
        mine.setText(if (worker == null) R.string.start_mining else R.string.stop_mining)
    }

    /** Mines work units, each for the recipient furthest behind, until [worker] is no longer this thread. */
    private fun mineUnits() {
        // Comparing with its own Thread, not with null, makes an old loop end even when a new one
        // was started before it noticed the stop.
        val self = Thread.currentThread()
        while (worker === self) {
            val r = Rotation.next(recipients.load())
            if (r == null) {
                runOnUiThread {
                    // The user may have stopped or restarted mining by now; toggling only while
                    // worker is still this thread resets the button without starting a new loop.
                    if (worker === self) toggleMining()
                    toast("No recipients to mine for.")
                }
                return
            }
            val hashrate = Miner.mine(r.address, UNIT_SECONDS)
            // Each unit is credited in full to both stores, so the stats' lifetime seconds equal
            // the sum of the recipients' credited seconds.
            stats.recordCrunch(UNIT_SECONDS, hashrate)
            recipients.recordSeconds(r.address, UNIT_SECONDS)
            runOnUiThread { draw() }
        }
    }

    /** Fetches the price, the network hashrate and the primary's pool stats off the UI thread. */
    private fun refresh() = Thread {
        val snapshot = PriceFetcher.fetch()
        stats.recordPrice(snapshot.priceUsd, snapshot.networkHashrate)
        // wallet is null when no recipient is primary or the pool fetch gives nothing, and the
        // text then says pool stats are unavailable.
        val wallet = recipients.load().firstOrNull { it.primary }?.let { WalletFetcher.fetchMoneroocean(it.address) }
        runOnUiThread {
            draw()
            walletText.text = wallet?.let {
                "Pool: unpaid ${xmr(it.unpaidXmr)} XMR, paid ${xmr(it.paidXmr)} XMR\n" +
                    "Shares: ${it.validShares} valid, ${it.invalidShares} invalid; total hashes ${"%.0f".format(it.totalHashes)}"
            } ?: "Pool stats unavailable."
        }
    }.start()

    private fun draw() {
        val list = recipients.load()
        recipientsText.text = if (list.isEmpty()) "No recipients yet." else {
            Rotation.shares(list).joinToString("\n") { (r, share) ->
                "${if (r.primary) "★ " else ""}${r.label} ${r.address}\n  weight ${r.weight}, share " +
                    "${"%.0f".format(share * 100)}%, credited ${StatsStore.formatDuration(r.seconds)}"
            } + "\nNext: " + (Rotation.next(list)?.let { "${it.label} ${it.address}" } ?: "-")
        }
        val s = stats.summary()
        val fetched = if (s.priceFetchedTs > 0) DateFormat.getDateTimeInstance().format(Date(s.priceFetchedTs)) else "-"
        statsText.text = "Today ${StatsStore.formatDuration(s.todaySeconds)}, this month " +
            "${StatsStore.formatDuration(s.monthSeconds)}, lifetime ${StatsStore.formatDuration(s.lifetimeSeconds)}\n" +
            "Average hashrate ${"%.1f".format(s.avgHashrate)} H/s\n" +
            "Estimated: ${usd(s.estimatedUsd)} in all, ${usd(s.estimatedUsdToday)} today, " +
            "${usd(s.estUsdPerDay)} a day, ${usd(s.estUsdPerMonth)} a month\n" +
            "XMR price ${usd(s.priceUsd)}, fetched $fetched"
    }

    private fun usd(value: Double?) = value?.let { "$%.6f".format(it) } ?: "-"

    /**
     * stripTrailingZeros turns 1.0 into 1 but 10.0 into 1E+1, which toPlainString writes back as
     * 10.
     */
    private fun xmr(value: Double) = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    companion object {
        /** Length of one mining work unit, in seconds. */
        const val UNIT_SECONDS = 3.0
    }
}
