package cloud.fenvoza.app

/**
 * One address an amount can accumulate to, with its rotation weight, primary flag
 * and the mining seconds already credited to it.
 */
data class Recipient(
    val address: String,
    val label: String = "",
    val weight: Double = 1.0,
    val primary: Boolean = false,
    val seconds: Double = 0.0,
)
