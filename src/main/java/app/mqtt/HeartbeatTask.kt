/*
 * Publishes a JSON online status with the current time to the hotel's heartbeat topic every five
 * minutes while the client is connected.
 */
package app.mqtt

import android.util.Log
import kotlinx.coroutines.delay
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class HeartbeatTask(
    private val manager: MqttClientManager
) {
    suspend fun run() {
        // Loops until the calling coroutine is cancelled; delay is where that cancellation takes
        // effect.
        while (true) {
            if (manager.client?.isConnected == true) {
                try {
                    val topic = "hotel/${manager.hotelId}/heartbeat"
                    val payload = JSONObject()
                        .put("status", "online")
                        .put("timestamp", System.currentTimeMillis().toString())
                        .toString()
                    // QoS 0 sends at most once, so a lost heartbeat is not retried.
                    val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply { qos = 0 }
                    manager.client?.publish(topic, message)
                } catch (e: Exception) {
                    Log.e("MqttManager", "Heartbeat failed: ${e.message}")
                }
            }
            delay(300000)
        }
    }
}
