package cloud.fenvoza.app

/**
 * Deterministic, stateless weighted rotation: each recipient's share of an amount's
 * mining time is its weight. The next interval always goes to the recipient furthest
 * behind its target share; ties resolve to current list order (`minByOrNull` keeps
 * the first of equal values). Persisting the list is persisting the rotation state.
 */
object Rotation {

    /** The recipient due next — the positive-weight one furthest behind its share. */
    fun next(recipients: List<Recipient>): Recipient? {
        val live = recipients.filter { it.weight > 0 }
        if (live.isEmpty()) return null
        // Smallest seconds per unit weight wins. A at 100 s with weight 2 scores 50 and B at 60 s
        // with weight 1 scores 60, so A goes next.
        return live.minByOrNull { it.seconds / it.weight }
    }

    /** Target fraction per recipient (weight / total weight), for display. */
    fun shares(recipients: List<Recipient>): List<Pair<Recipient, Double>> {
        val total = recipients.sumOf { it.weight }
        // Non-positive weights still count toward this total.
        if (total <= 0) return emptyList()
        return recipients.map { it to it.weight / total }
    }
}
