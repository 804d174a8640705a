/*
 * Handles Paho MQTT callbacks. Each completed connection resubscribes, and every incoming message
 * must pass envelope verification with a per-device key before it is routed by topic. The key is a
 * SHA-256 digest over the hotel id, a signing serial and the Android ID, and messages are dropped
 * while no serial is available. Verified config updates go to applyConfigUpdate on an IO
 * coroutine, while PMS events and MikroTik commands run as tasks on the manager's scope. A failed
 * signature on the command topic is answered with a rejection message.
 */
package app.mqtt

import android.provider.Settings
import android.util.Log
import app.network.CryptoHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject
import java.security.MessageDigest

class MqttCallbackHandler(private val manager: MqttClientManager) : MqttCallbackExtended {

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        Log.i("MqttManager", "Connected to MQTT Broker at $serverURI (reconnect=$reconnect)")
        // This runs for the first connection and for every reconnect, so subscriptions are set up
        // again each time the client connects.
        manager.subscribeToTopics()
    }

    override fun connectionLost(cause: Throwable?) {
        Log.w("MqttManager", "MQTT Connection Lost: ${cause?.message}")
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        val payloadStr = message?.payload?.let { String(it) }
        if (payloadStr.isNullOrEmpty()) return

        // Config updates and PMS events come as signed envelopes too, like commands.
        // Derive the command-signing key from the signing serial and the device identity,
        // then verify the signed envelope.
        val serial = runBlocking { SigningSerialTask(manager).run() }
        val deviceIdentity = serial?.let {
            Settings.Secure.getString(manager.context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        val signingKey = if (serial != null && deviceIdentity != null) {
            // The 32-byte digest of this string is the key, so a different hotel id, serial or
            // device identity gives a different key.
            val signingInput = "FH-MQTT-SIGN-v1:${manager.hotelId}:$serial:$deviceIdentity"
            MessageDigest.getInstance("SHA-256").digest(signingInput.toByteArray(Charsets.UTF_8))
        } else null

        if (signingKey == null) {
            // Without a signing key commands can't be verified, so they are dropped.
            Log.w("MqttManager", "Dropping remote command: hardware not bound yet (no signing key)")
            return
        }

        val command = CryptoHelper.verifyMqttEnvelope(payloadStr, signingKey)
        if (command == null) {
            Log.w("MqttManager", "Dropping remote command: invalid or expired signature")
            // Only the command topic gets a rejection reply; a bad signature on any other topic is
            // just logged.
            if (topic == "hotel/${manager.hotelId}/mikrotik/command") manager.publishMessage(
                "hotel/${manager.hotelId}/mikrotik/response",
                JSONObject().put("status", "rejected").put("reason", "invalid_signature").toString()
            )
            return
        }

        if (topic == "hotel/${manager.hotelId}/config/update") {
            Log.i("MqttManager", "MQTT Config update received: $payloadStr")
            try {
                // Blank fields become null so applyConfigUpdate leaves those settings alone; a
                // missing rooms_count becomes 0, which falls back to the allowed-room count there.
                val allowedRooms = command.optString("allowed_rooms", "").takeIf { it.isNotBlank() }
                val hotelNameUpdate = command.optString("hotel_name", "").takeIf { it.isNotBlank() }
                val roomsLimit = command.optInt("rooms_count", 0)

                // Run database updates on IO dispatcher
                CoroutineScope(Dispatchers.IO).launch {
                    manager.applyConfigUpdate(hotelNameUpdate, allowedRooms, roomsLimit)
                }
            } catch (e: Exception) {
                Log.e("MqttManager", "Failed to parse MQTT config update: ${e.message}")
            }
            return // Finished processing config update topic
        }

        // After verification, any topic other than config update, PMS event and command is
        // ignored.
        if (topic != "hotel/${manager.hotelId}/mikrotik/command") {
            if (topic == "hotel/${manager.hotelId}/pms/event" && !payloadStr.isNullOrBlank()) {
                Log.i("MqttManager", "MQTT PMS event received: $payloadStr")
                try {
                    val action = command.optString("event", "")
                    val roomNumber = command.optString("room_number", "")
                    // Events without a room number are dropped; an empty event name is passed to
                    // the task unchanged.
                    if (roomNumber.isNotBlank()) {
                        manager.scope.launch {
                            PmsEventTask(action, command, manager, roomNumber).run()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MqttManager", "Failed to handle MQTT PMS event: ${e.message}", e)
                }
            }
            return
        }

        Log.i("MqttManager", "Verified remote command: ${command.optString("action")}")
        // Command execution is handed to the manager's scope so this callback returns without
        // waiting for it.
        manager.scope.launch {
            MikroTikCommandTask(command, manager).run()
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        // No specific action needed on delivery complete.
    }
}
