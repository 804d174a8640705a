/*
 * Passes the MAC and IP, read from shared Ref holders when run is called, to
 * cancelPendingForMacOrIp and swallows any exception.
 */
package app.server

import kotlin.jvm.internal.Ref

internal class CancelPendingCoroutine(
    private val server: CaptivePortalServer,
    private val macRef: Ref.ObjectRef<String>,
    private val ipRef: Ref.ObjectRef<String>
) {
    suspend fun run() {
        try {
            server.database.magicLinkDao().cancelPendingForMacOrIp(macRef.element, ipRef.element)
        } catch (e: Exception) {
            // cancellation is best-effort
        }
    }
}
