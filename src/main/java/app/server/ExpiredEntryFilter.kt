/*
 * Matches map entries whose Long value is at or below cutoff.
 */
package app.server

class ExpiredEntryFilter(private val cutoff: Long) : (MutableMap.MutableEntry<String, Long>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, Long>): Boolean = entry.value <= cutoff
}
