/*
 * Returns the mikrotik_serial value read through the manager's settingsDao, possibly null.
 */
package app.mqtt

class SigningSerialTask(
    private val manager: MqttClientManager
) {
    suspend fun run(): String? {
        return manager.database.settingsDao().getSettingValue("mikrotik_serial")
    }
}
