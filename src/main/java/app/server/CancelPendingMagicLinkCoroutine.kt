/*
 * Passes fixed MAC and IP to cancelPendingForMacOrIp; any exception propagates to the caller.
 */
package app.server

private class CancelPendingMagicLinkCoroutine(
    private val server: CaptivePortalServer,
    private val mac: String,
    private val ip: String
) {
    suspend fun run() {
        server.database.magicLinkDao().cancelPendingForMacOrIp(mac, ip)
    }
}
