/*
 * Returns true when a millisecond timestamp is fifteen or more minutes before the given now.
 */
package app.server

internal class FifteenMinuteExpiryPredicate(
    private val nowMillis: Long
) : Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean {
        return (value as Number).toLong() <= nowMillis - (15L * 60 * 1000)
    }
}
