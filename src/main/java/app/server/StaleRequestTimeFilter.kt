/*
 * True for a numeric timestamp at or before now minus server.rateWindow.
 */
package app.server

internal class StaleRequestTimeFilter(private val now: Long, private val server: CaptivePortalServer) : (Any?) -> Boolean {
    override fun invoke(input: Any?): Boolean = (input as Number).toLong() <= (now - server.rateWindow)
}
