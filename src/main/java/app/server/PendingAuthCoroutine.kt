/*
 * Returns getActivePendingByMacOrIp for the MAC and IP held in shared Refs at run time.
 */
package app.server

import kotlin.jvm.internal.Ref

internal class PendingAuthCoroutine(
    private val server: CaptivePortalServer,
    private val macRef: Ref.ObjectRef<String>,
    private val ipRef: Ref.ObjectRef<String>
) {
    suspend fun run() =
        server.database.magicLinkDao().getActivePendingByMacOrIp(macRef.element, ipRef.element)
}
