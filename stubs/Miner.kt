// Stand-in for the native Monero hashing engine and its pool connection, which can't be had
// here. It does real work: SHA-256 over the address and a counter for the given time, and
// reports the hashes done over the seconds taken. It submits nothing to any pool.
package cloud.fenvoza.app

import java.security.MessageDigest

object Miner {
    /** Mines for [address] for [seconds] and returns the measured hashrate in H/s. */
    fun mine(address: String, seconds: Double): Double {
        val sha = MessageDigest.getInstance("SHA-256")
        val start = System.nanoTime()
        val end = start + (seconds * 1e9).toLong()
        var hashes = 0L
        while (System.nanoTime() < end) {
            sha.digest("$address:$hashes".toByteArray())
            hashes++
        }
        return hashes / ((System.nanoTime() - start) / 1e9)
    }
}
