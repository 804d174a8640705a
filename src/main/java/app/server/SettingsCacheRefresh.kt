/*
 * Replaces the server's settings cache with every stored setting, then records the reload time in
 * settingsLoadedAt.
 */
package app.server

class SettingsCacheRefresh(private val server: CaptivePortalServer) {
    suspend operator fun invoke() {
        val settings = server.database.settingsDao().getAllSettings()
        // Clearing first drops cached keys that are no longer stored.
        server.settingsCache.clear()
        settings.forEach {
            server.settingsCache[it.key] = it.value
        }
        server.settingsLoadedAt = System.currentTimeMillis()
    }
}
