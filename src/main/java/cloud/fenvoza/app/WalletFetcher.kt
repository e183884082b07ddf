package cloud.fenvoza.app

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches Monero pool stats from the MoneroOcean public API.
 *
 * Uses HttpURLConnection; must be called off the main thread. The system property
 * fenvoza.pool.url (a format with %s for the address) points it elsewhere.
 */
object WalletFetcher {
    private const val STATS_URL = "https://api.moneroocean.stream/miner/%s/stats"

    data class WalletInfo(
        val unpaidXmr: Double,
        val paidXmr: Double,
        val validShares: Long,
        val invalidShares: Long,
        val totalHashes: Double,
    )

    /** Fetch stats for [address]; null on any network/parse failure. */
    fun fetchMoneroocean(address: String): WalletInfo? {
        // The address is substituted into the path exactly as given.
        val body = getBody(String.format(System.getProperty("fenvoza.pool.url", STATS_URL), address)) ?: return null
        return parseStats(body)
    }

    /** Parse a MoneroOcean stats JSON body. null on a malformed payload. */
    fun parseStats(body: String): WalletInfo? = try {
        val j = JSONObject(body)
        // Absent fields default to zero; only unparseable JSON yields null. Example: an amtDue of
        // 2500000000 becomes 0.0025 XMR.
        WalletInfo(
            unpaidXmr = atomicToXmr(j.optDouble("amtDue", 0.0)),
            paidXmr = atomicToXmr(j.optDouble("amtPaid", 0.0)),
            validShares = j.optLong("validShares", 0L),
            invalidShares = j.optLong("invalidShares", 0L),
            totalHashes = j.optDouble("totalHashes", 0.0),
        )
    } catch (_: Exception) {
        null
    }

    private fun getBody(url: String, timeoutMs: Int = 10_000): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The two timeouts apply separately to connecting and to each read, so one call can
            // take longer than ten seconds in total.
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "sardine-android/0.1")
        }
        conn.connect()
        // Any status other than 200 yields null rather than the error body.
        try {
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /** MoneroOcean reports atomic units (1 XMR = 1e12 piconero). */
    fun atomicToXmr(atomic: Double): Double = atomic / 1_000_000_000_000.0
}
