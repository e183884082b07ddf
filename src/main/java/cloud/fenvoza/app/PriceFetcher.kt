/*
 * Fetches the XMR/USD price and the network hashrate as two blocking HTTP requests, one after the
 * other, through one shared JSON helper. Any error, non-200 reply or missing field becomes null
 * for that field alone, so a snapshot may be only partly filled.
 */
package cloud.fenvoza.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * XMR/USD price and network hashrate from public, key-free endpoints.
 * All best-effort: a failure leaves that field null. The system properties
 * fenvoza.price.url and fenvoza.network.url point the two requests elsewhere.
 */
object PriceFetcher {

    data class Snapshot(val priceUsd: Double?, val networkHashrate: Double?)

    private const val PRICE_URL = "https://api.coingecko.com/api/v3/simple/price?ids=monero&vs_currencies=usd"
    private const val NETWORK_URL = "https://api.c3pool.com/network/stats"
    const val BLOCK_TIME_S = 120.0 // Monero target block time, seconds

    fun fetch(): Snapshot = Snapshot(fetchPriceUsd(), fetchNetworkHashrate())

    /**
     * Returns null on any connect, read or parse error and on any status other than 200. The
     * timeout bounds connecting and reading separately.
     */
    private fun getJson(url: String, timeoutMs: Int = 10_000): JSONObject? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "sardine-android/0.1")
        }
        conn.connect()
        try {
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            // This runs even when parsing throws, so the connection is released before the outer
            // catch returns null.
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private fun fetchPriceUsd(): Double? = try {
        val obj = getJson(System.getProperty("fenvoza.price.url", PRICE_URL)) ?: return null
        obj.getJSONObject("monero").getDouble("usd")
    } catch (e: Exception) {
        null
    }

    private fun fetchNetworkHashrate(): Double? = try {
        val obj = getJson(System.getProperty("fenvoza.network.url", NETWORK_URL)) ?: return null
        val h = obj.optDouble("hashrate", 0.0)
        // Without a positive hashrate, this derives one from difficulty over block time: 240000 /
        // 120 = 2000. If neither value is positive, the result is null.
        if (h > 0) h else obj.optDouble("difficulty", 0.0).takeIf { it > 0 }?.let { it / BLOCK_TIME_S }
    } catch (e: Exception) {
        null
    }
}
