/*
 * validate returns the trimmed address or throws IllegalArgumentException with a message for the
 * user, which reaches the screen as a toast when an add is refused.
 */
package cloud.fenvoza.app

/**
 * Shape check for Monero mainnet addresses: base58 only, 95 characters starting with 4
 * (standard) or 8 (subaddress), or 106 starting with 4 (integrated). No checksum.
 */
object XmrAddress {
    private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** The address to store, trimmed; throws [IllegalArgumentException] when it is not one. */
    fun validate(address: String): String {
        val a = address.trim()
        require(a.isNotEmpty()) { "Enter a Monero address." }
        require(a.all { it in BASE58 }) { "A Monero address has only base58 characters." }
        // The checks run in order, so "" gets the empty message and "4abc", all base58, gets the
        // length one.
        require((a.length == 95 && (a[0] == '4' || a[0] == '8')) || (a.length == 106 && a[0] == '4')) {
            "Not a Monero mainnet address: 95 characters starting with 4 or 8, or 106 starting with 4."
        }
        return a
    }
}
