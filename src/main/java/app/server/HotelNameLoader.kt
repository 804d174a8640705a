/*
 * Reads the stored hotel_name setting, falling back to "HOTEL PROPERTY" when it is absent.
 */
package app.server

class HotelNameLoader(private val server: DashboardServer) {
    suspend operator fun invoke(): String = server.database.settingsDao().getSettingValue("hotel_name") ?: "HOTEL PROPERTY"
}
