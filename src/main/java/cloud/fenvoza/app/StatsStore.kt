package cloud.fenvoza.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/**
 * Persistent contribution stats. Tracks how long this device crunched (today / this
 * month / lifetime) plus an average hashrate over the recorded work units, and an
 * estimated $ derived from the fetched price and network hashrate.
 *
 * Persisted to a JSON file in the app's private filesDir. All access is
 * synchronized.
 */
class StatsStore(private val context: Context) {
    private val file: File get() = File(context.filesDir, "stats.json")

    // Persisted fields. days/months are "YYYY-MM-DD"/"YYYY-MM" -> seconds. The
    // hash-seconds accumulator feeds the mined-XMR estimate; the hashrate sum and
    // sample count give the average rate.
    private var totalSeconds = 0.0
    private var hashSeconds = 0.0
    private var hashrateSum = 0.0
    private var hashrateSamples = 0L
    private val days = LinkedHashMap<String, Double>()
    private val months = LinkedHashMap<String, Double>()

    // Network data used for the $ estimate; the last values are persisted too.
    private var networkHashrate: Double? = null   // H/s
    private var priceUsd: Double? = null          // $/XMR
    private var priceFetchedTs = 0L

    data class Summary(
        val todaySeconds: Double,
        val monthSeconds: Double,
        val lifetimeSeconds: Double,
        val avgHashrate: Double,
        val estimatedUsd: Double?,
        val estimatedUsdToday: Double?,
        val estUsdPerDay: Double?,
        val estUsdPerMonth: Double?,
        val priceFetchedTs: Long,
        val priceUsd: Double?,
    )

    init {
        loadFromDisk()
    }

    @Synchronized private fun loadFromDisk() {
        if (!file.exists()) return
        try {
            // Any parse failure is swallowed, but fields assigned before it keep their loaded
            // values, so a bad file can leave a partial load.
            val o = JSONObject(file.readText())
            totalSeconds = o.optDouble("total_seconds", 0.0)
            hashSeconds = o.optDouble("hash_seconds", 0.0)
            hashrateSum = o.optDouble("hashrate_sum", 0.0)
            hashrateSamples = o.optLong("hashrate_samples", 0L)
            // A non-numeric entry counts as 0 seconds, so the reads after it still run.
            o.optJSONObject("days")?.let { d -> d.keys().forEach { days[it] = d.optDouble(it, 0.0) } }
            o.optJSONObject("months")?.let { m -> m.keys().forEach { months[it] = m.optDouble(it, 0.0) } }
            if (o.has("price_usd")) priceUsd = o.getDouble("price_usd")
            if (o.has("network_hashrate")) networkHashrate = o.getDouble("network_hashrate")
            priceFetchedTs = o.optLong("price_fetched_ts", 0L)
        } catch (_: Exception) {
        }
    }

    @Synchronized private fun persist() {
        val d = JSONObject(); days.forEach { (k, v) -> d.put(k, v) }
        val m = JSONObject(); months.forEach { (k, v) -> m.put(k, v) }
        val o = JSONObject()
            .put("total_seconds", totalSeconds)
            .put("hash_seconds", hashSeconds)
            .put("hashrate_sum", hashrateSum)
            .put("hashrate_samples", hashrateSamples)
            .put("days", d)
            .put("months", m)
            .put("price_fetched_ts", priceFetchedTs)
        priceUsd?.let { o.put("price_usd", it) }
        networkHashrate?.let { o.put("network_hashrate", it) }
        file.writeText(o.toString(2))
    }

    /** Credit a completed work unit: [seconds] compute time at [hashrate] H/s. */
    @Synchronized fun recordCrunch(seconds: Double, hashrate: Double) {
        // Non-positive durations are dropped without touching the file.
        if (seconds <= 0) return
        totalSeconds += seconds
        // ISO date in the default time zone; its first seven characters give the "YYYY-MM" month
        // key.
        val today = LocalDate.now().toString()
        days[today] = (days[today] ?: 0.0) + seconds
        val month = today.substring(0, 7)
        months[month] = (months[month] ?: 0.0) + seconds
        // A unit with no hashrate still counts toward time but not toward the average or the XMR
        // estimate.
        if (hashrate > 0) {
            hashSeconds += seconds * hashrate
            hashrateSum += hashrate
            hashrateSamples += 1
        }
        persist()
    }

    /** Store fresh network data; null arguments keep the previous values. */
    @Synchronized fun recordPrice(priceUsd: Double?, networkHashrate: Double?) {
        priceUsd?.let { this.priceUsd = it }
        networkHashrate?.let { this.networkHashrate = it }
        // The fetch time advances even when both arguments are null.
        priceFetchedTs = System.currentTimeMillis()
        persist()
    }

    @Synchronized fun summary(): Summary {
        val today = LocalDate.now().toString()
        val month = today.substring(0, 7)

        // Our share of the network's block rewards (0.6 XMR per block, 120 s blocks).
        val estimatedXmr = hashSeconds.takeIf { it > 0 }?.let { hs ->
            networkHashrate?.takeIf { it > 0 }?.let { net -> hs * 0.6 / (net * PriceFetcher.BLOCK_TIME_S) }
        }
        // Example: 600 s at 1000 H/s is 600000 hashes, and against 3e9 H/s that gives 600000 * 0.6
        // / 3.6e11 = 1e-6 XMR. Null unless a price and a positive network hashrate are known.
        val estimatedUsd = estimatedXmr?.let { xmr -> priceUsd?.let { xmr * it } }

        // USD earned per hash at the current price and network hashrate.
        val usdPerHash = networkHashrate?.takeIf { it > 0 }?.let { net ->
            priceUsd?.let { it * 0.6 / (net * PriceFetcher.BLOCK_TIME_S) }
        }
        // Plain mean of per-unit rates, not weighted by each unit's seconds.
        val avg = if (hashrateSamples > 0) hashrateSum / hashrateSamples else 0.0

        // Uses the lifetime average rate times today's seconds, not the hashes actually recorded
        // today.
        val estimatedUsdToday = usdPerHash?.let { rate ->
            (days[today] ?: 0.0).takeIf { it > 0 }?.let { rate * avg * it }
        }
        // Assumes crunching all day. At $150 and 3e9 H/s the rate is 2.5e-10 $/hash, so 1000 H/s
        // gives about $0.0216 per day.
        val estUsdPerDay = usdPerHash?.let { rate ->
            avg.takeIf { it > 0 }?.let { rate * it * 86400.0 }
        }
        // A month is a flat 30 days.
        val estUsdPerMonth = estUsdPerDay?.let { it * 30.0 }

        return Summary(
            todaySeconds = days[today] ?: 0.0,
            monthSeconds = months[month] ?: 0.0,
            lifetimeSeconds = totalSeconds,
            avgHashrate = avg,
            estimatedUsd = estimatedUsd,
            estimatedUsdToday = estimatedUsdToday,
            estUsdPerDay = estUsdPerDay,
            estUsdPerMonth = estUsdPerMonth,
            priceFetchedTs = priceFetchedTs,
            priceUsd = priceUsd,
        )
    }

    companion object {
        fun formatDuration(seconds: Double): String {
            // Fractions are truncated and hours never roll into days: 90061 s gives "25h 1m", and
            // 125 s gives "2m 5s".
            val s = seconds.toLong()
            val h = s / 3600; val m = (s % 3600) / 60
            if (h > 0) return "${h}h ${m}m" else return "${m}m ${s % 60}s"
        }
    }
}
