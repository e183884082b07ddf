// Stand-in for the native Monero hashing engine and its pool connection, which can't be had
// here. It does real work: SHA-256 over the address and a counter for the given time, and
// reports the hashes done over the seconds taken. It submits nothing to any pool.
package cloud.fenvoza.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Miner {
    private Miner() {}

    /** Mines for [address] for [seconds] and returns the measured hashrate in H/s. */
    public static double mine(String address, double seconds) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long start = System.nanoTime();
        long end = start + (long) (seconds * 1e9);
        long hashes = 0;
        while (System.nanoTime() < end) {
            sha.digest((address + ":" + hashes).getBytes(StandardCharsets.UTF_8));
            hashes++;
        }
        return hashes / ((System.nanoTime() - start) / 1e9);
    }
}
