/*
 * Keeps the recipient list in a JSON file in app storage, reading the whole file and rewriting the
 * whole file on each change. Every mutator is synchronized on this instance and runs load, edit,
 * then save, so changes made through one store don't interleave. Primary status goes to the first
 * entry added. When the primary is removed, it passes to the first entry that remains.
 */
package cloud.fenvoza.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists [Recipient]s to recipients.json, so the accumulation list survives app restarts. */
class RecipientsStore(private val context: Context) {

    private val file: File get() = File(context.filesDir, "recipients.json")

    @Synchronized
    fun load(forChange: Boolean = false): MutableList<Recipient> {
        if (!file.exists()) return mutableListOf()
        // A corrupt file, or an entry without an address, loads as an empty list; a change is
        // refused instead, so that its save can't overwrite the file.
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Recipient(
                    address = o.getString("address"),
                    label = o.optString("label", ""),
                    weight = o.optDouble("weight", 1.0),
                    primary = o.optBoolean("primary", false),
                    seconds = o.optDouble("seconds", 0.0),
                )
            }.toMutableList()
        } catch (e: Exception) {
            if (forChange) throw IllegalArgumentException("The stored recipients can't be read; nothing was changed.", e)
            mutableListOf()
        }
    }

    @Synchronized
    private fun save(recipients: List<Recipient>) {
        val arr = JSONArray()
        recipients.forEach { r ->
            arr.put(
                JSONObject()
                    .put("address", r.address).put("label", r.label)
                    .put("weight", r.weight).put("primary", r.primary)
                    .put("seconds", r.seconds)
            )
        }
        // Overwrites the whole file with the array, indented by 2.
        file.writeText(arr.toString(2))
    }

    @Synchronized
    fun add(address: String, label: String, weight: Double = 1.0): Recipient {
        // The value returned by validate, not the raw input, is what gets stored and compared for
        // duplicates.
        val addr = XmrAddress.validate(address)
        require(weight > 0) { "weight must be positive" }
        val current = load(forChange = true)
        if (current.any { it.address == addr }) {
            throw IllegalArgumentException("That address is already a recipient.")
        }
        // Only a recipient added to an empty list becomes primary. Later additions never take the
        // flag here.
        val recipient = Recipient(addr, label.trim(), weight, primary = current.isEmpty())
        current.add(recipient)
        save(current)
        return recipient
    }

    @Synchronized
    fun remove(address: String) {
        val current = load(forChange = true)
        // This is checked before removal, because afterwards the entry is gone. The address is
        // compared exactly as given, without validation.
        val removedWasPrimary = current.any { it.address == address && it.primary }
        current.removeAll { it.address == address }
        // If the primary went, adopt the first remaining recipient.
        if (removedWasPrimary && current.isNotEmpty()) {
            current[0] = current[0].copy(primary = true)
        }
        save(current)
    }

    @Synchronized
    fun setPrimary(address: String) {
        val current = load(forChange = true)
        // An unknown address is ignored and the file is left untouched.
        if (current.none { it.address == address }) return
        // The new primary's weight is reset to 1.0, and every other entry loses the flag.
        save(current.map { r ->
            if (r.address == address) r.copy(primary = true, weight = 1.0)
            else r.copy(primary = false)
        })
    }

    @Synchronized
    fun recordSeconds(address: String, seconds: Double) {
        // Adds the given seconds to the matching entry, so crediting 30 to an entry holding 90
        // stores 120. An unknown address still rewrites the file, unchanged.
        val current = load(forChange = true)
        save(current.map { r ->
            if (r.address == address) r.copy(seconds = r.seconds + seconds) else r
        })
    }
}
