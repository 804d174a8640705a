/*
 * Calls the magic-link DAO's deleteExpired with a timestamp fixed at construction.
 */
package app.server

internal class MagicLinkCleanupCoroutine(
    private val server: CaptivePortalServer,
    private val now: Long
) {
    suspend fun run() {
        server.database.magicLinkDao().deleteExpired(now)
    }
}
