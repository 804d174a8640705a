/*
 * Reads the stored registration_code setting, giving an empty string when it is absent.
 */
package app.server

class RegistrationCodeLoader(private val server: DashboardServer) {
    suspend operator fun invoke(): String = server.database.settingsDao().getSettingValue("registration_code") ?: ""
}
