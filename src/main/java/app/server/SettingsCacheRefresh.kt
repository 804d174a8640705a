package app.server

class SettingsCacheRefresh(private val server: CaptivePortalServer) {
    suspend operator fun invoke() {
        val settings = server.database.settingsDao().getAllSettings()
        // Cleared first so that entries removed from settings do not remain.
        server.macByIp.clear()
        settings.forEach {
            server.macByIp[it.key] = it.value
        }
        server.lastActivity = System.currentTimeMillis()
    }
}
