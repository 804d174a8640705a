/*
 * Keeps the manager's client connected by periodically calling MqttClientManager.connect until the
 * scope is cancelled.
 */
package app.mqtt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ConnectionSupervisorTask(
    private val manager: MqttClientManager,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        // Reconnects whenever the client has dropped, checking every 15 seconds
        while (scope.isActive) {
            // Waiting before the check means the first reconnect attempt comes 15 seconds after
            // run starts.
            delay(15000)
            if (manager.client == null || !manager.client!!.isConnected) {
                MqttClientManager.connect(manager)
            }
        }
    }
}
