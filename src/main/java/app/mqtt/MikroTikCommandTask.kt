/*
 * Executes one remote router command taken from a JSON object: run dispatches on its action field
 * to a handler that calls the manager's MikroTik API and publishes a success JSON to the hotel's
 * mikrotik/response topic. Any exception from a handler, including a missing required field,
 * reaches run's catch and is published as an error response instead. Unknown actions are only
 * logged, so nothing is published for them.
 */
package app.mqtt

import android.util.Log
import `in`.fenvatia.fusionhotspot.network.CreateUserRequest
import org.json.JSONArray
import org.json.JSONObject

class MikroTikCommandTask(
    private val command: JSONObject,
    private val manager: MqttClientManager
) {
    suspend fun run() {
        try {
            val action = command.optString("action")
            when (action) {
                "run_script" -> runRemoteScript()
                "create_user" -> createUser()
                "remove_user" -> removeUser()
                "fetch_leases" -> fetchLeases()
                else -> Log.w("MqttManager", "Unknown remote action: $action")
            }
        } catch (e: Exception) {
            reportFailure(e)
        }
    }

    private suspend fun runRemoteScript() {
        // getString throws when script is missing, so run reports the failure before any script is
        // created.
        val script = command.getString("script")
        // The name carries the current millisecond time so that successive runs create differently
        // named scripts.
        val tempName = "temp_script_${System.currentTimeMillis()}"
        Log.i("MqttManager", "Running remote script name: $tempName")
        try {
            manager.mikroTikApi.createScript(mapOf("name" to tempName, "source" to script))
            val runResult = manager.mikroTikApi.runScript(tempName)
            Log.i("MqttManager", "Script run completed: $runResult")
            // Removal happens only after the run returns; if removal itself throws, the catch
            // below tries removal again before rethrowing.
            manager.mikroTikApi.removeScript(tempName)
            val resp = JSONObject()
                .put("status", "success")
                .put("action", "run_script")
                .put("script_name", tempName)
            manager.publishMessage("hotel/${manager.hotelId}/mikrotik/response", resp.toString())
        } catch (scriptErr: Exception) {
            Log.e("MqttManager", "Script execution fail, attempting cleanup: ${scriptErr.message}")
            // A failed cleanup is ignored; the original error is reported instead
            try { manager.mikroTikApi.removeScript(tempName) } catch (cleanupErr: Exception) {}
            // Rethrowing lets run's catch publish the error response.
            throw scriptErr
        }
    }

    private suspend fun createUser() {
        val username = command.getString("username")
        val password = command.getString("password")
        // Profile falls back to default when absent, while username and password are required.
        val profile = command.optString("profile", "default")
        Log.i("MqttManager", "Creating remote user: $username ($profile)")
        // The published id and name come from the router's reply, not from the command.
        val response = manager.mikroTikApi.createHotspotUser(CreateUserRequest(username, password, profile))
        val resp = JSONObject()
            .put("status", "success")
            .put("action", "create_user")
            .put("id", response.id)
            .put("name", response.name)
        manager.publishMessage("hotel/${manager.hotelId}/mikrotik/response", resp.toString())
    }

    private suspend fun removeUser() {
        val id = command.getString("id")
        Log.i("MqttManager", "Removing remote user ID: $id")
        manager.mikroTikApi.removeHotspotUser(id)
        val resp = JSONObject()
            .put("status", "success")
            .put("action", "remove_user")
            .put("id", id)
        manager.publishMessage("hotel/${manager.hotelId}/mikrotik/response", resp.toString())
    }

    private suspend fun fetchLeases() {
        Log.i("MqttManager", "Fetching DHCP leases")
        val leases = manager.mikroTikApi.getDhcpLeases()
        val arr = JSONArray()
        for (lease in leases) {
            // Only the address and MAC of each lease are forwarded; an empty lease list gives an
            // empty leases array.
            arr.put(JSONObject().put("address", lease.address).put("mac", lease.macAddress))
        }
        val resp = JSONObject()
            .put("status", "success")
            .put("action", "fetch_leases")
            .put("leases", arr)
        manager.publishMessage("hotel/${manager.hotelId}/mikrotik/response", resp.toString())
    }

    private fun reportFailure(e: Exception) {
        Log.e("MqttManager", "Failed to execute remote command: ${e.message}", e)
        val resp = JSONObject()
            .put("status", "error")
            .put("message", e.message ?: "unknown")
        manager.publishMessage("hotel/${manager.hotelId}/mikrotik/response", resp.toString())
    }
}
