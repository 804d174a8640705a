/*
 * Passes fixed MAC and name, plus the IP currently in a shared Ref, to authorizeGuest.
 */
package app.server

import kotlin.jvm.internal.Ref

internal class HandlePortalRetryCoroutine(
    private val server: CaptivePortalServer,
    private val mac: String,
    private val name: String,
    private val ipRef: Ref.ObjectRef<String>
) {
    suspend fun run() { server.authorizeGuest(mac, ipRef.element, name) }
}
