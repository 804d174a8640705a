/*
 * Foreground service that hosts the captive portal, redirect and dashboard servers, the MQTT
 * client and several background coroutines. onCreate creates the notification channel and takes
 * wake and Wi-Fi locks. onStartCommand goes foreground, builds every server once, and launches the
 * telemetry, heartbeat and baseline tasks on taskScope. onDestroy cancels that scope, stops the
 * servers, disconnects MQTT and releases the locks.
 */
package `in`.fenvatia.fusionhotspot.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.auth.OtpService
import app.server.CaptivePortalServer
import app.server.HttpRedirectServer
import `in`.fenvatia.fusionhotspot.R
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.network.MikroTikClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ServerService : Service() {
    /**
     * A null value here is the guard in onStartCommand, so repeated start commands do not rebuild
     * the servers.
     */
    var portalServer: CaptivePortalServer? = null
    var redirectServer: HttpRedirectServer? = null
    var dashboardServer: app.server.DashboardServer? = null
    var httpsDashboardServer: app.server.DashboardServer? = null
    /**
     * Assigned during server setup and disconnected in onDestroy.
     */
    private var mqttManager: app.mqtt.MqttClientManager? = null
    private val channelId = "HotelPulse_Server_Channel"
    /**
     * The SupervisorJob keeps one failing task from cancelling its sibling coroutines.
     */
    private val taskScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand posts its foreground notification under
        // channelId.
        val channel = NotificationChannel(
            channelId,
            "HotelPulse Server Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)

        // A lock failure is only logged, and the service keeps running without that lock.
        try {
            val powerManager = getSystemService(POWER_SERVICE) as android.os.PowerManager
            wakeLock = powerManager.newWakeLock(
                android.os.PowerManager.PARTIAL_WAKE_LOCK,
                "HotelPulse::ServerWakeLock"
            )
            // There is no timeout, so the lock stays held until onDestroy releases it.
            wakeLock?.acquire()

            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as android.net.wifi.WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wifiManager.createWifiLock(
                android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "HotelPulse::WifiLock"
            )
            wifiLock?.acquire()
            android.util.Log.i("ServerService", "WakeLock and WifiLock acquired")
        } catch (e: Exception) {
            android.util.Log.e("ServerService", "Failed to acquire locks", e)
        }
    }

    private var wakeLock: android.os.PowerManager.WakeLock? = null
    private var wifiLock: android.net.wifi.WifiManager.WifiLock? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the telemetry, heartbeat and baseline coroutines launched in onStartCommand.
        taskScope.cancel()
        portalServer?.stop()
        redirectServer?.stop()
        dashboardServer?.stop()
        httpsDashboardServer?.stop()
        // A disconnect error is caught so that the lock release below still runs.
        mqttManager?.let { manager ->
            try {
                manager.disconnect()
            } catch (e: Exception) {
                android.util.Log.e("MqttManager", "Disconnect failed: " + e.message)
            }
        }

        try {
            // The isHeld checks skip locks that are null or were never acquired, because releasing
            // an unheld lock throws.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            if (wifiLock?.isHeld == true) wifiLock?.release()
            android.util.Log.i("ServerService", "WakeLock and WifiLock released")
        } catch (e: Exception) {
            android.util.Log.e("ServerService", "Failed to release locks", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("HotelPulse Server")
            .setContentText("Background server is running")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // Runs on every start command, before setup, so the service is in the foreground even if
        // setup then fails.
        startForeground(1, notification)

        if (portalServer == null) {
            try {
                val db = AppDatabase.getDatabase(this)
                val mikroTikApi = MikroTikClientFactory.createApi(this, db)
                // Inside launch, this is the coroutine scope, so the poll task runs under
                // taskScope.
                taskScope.launch {
                    app.server.TelemetryPollTask(mikroTikApi).run(this)
                }
                val otpService = OtpService(this)

                // runBlocking waits for the saved model, so the value is ready before the tracker
                // is seeded.
                val savedModel = runBlocking(Dispatchers.IO) { app.server.startLocalServerSavedModel(db) }
                // For example, a saved value "Board-A" sets boardName and copies the telemetry
                // with lastSyncTime 0. A null, blank, "MikroTik" or "MikroTik Router" value leaves
                // the tracker unchanged.
                if (!savedModel.isNullOrBlank() && savedModel != "MikroTik Router" && savedModel != "MikroTik") {
                    if (savedModel.isNotBlank() && savedModel != "MikroTik Router" && savedModel != "MikroTik") {
                        app.server.BandwidthTracker.boardName = savedModel
                        app.server.BandwidthTracker.telemetry = app.server.BandwidthTracker.telemetry.copy(boardName = savedModel, lastSyncTime = 0)
                    }
                }

                val licenseManager = app.auth.LicenseManager(this, mikroTikApi, db)

                val regCode = runBlocking(Dispatchers.IO) { app.server.startLocalServerRegCode(db) }
                val mqttClientManager = app.mqtt.MqttClientManager(this, regCode, mikroTikApi, db)
                mqttManager = mqttClientManager

                // Two separate SSL contexts are built. The portal takes the server socket factory
                // and the dashboard takes the socket factory, and either is null when
                // createSslContext returns null.
                val portalSslContext = app.network.SslContextProvider.createSslContext(this)
                val portalSslFactory = portalSslContext?.serverSocketFactory
                val dashboardSslFactory = app.network.SslContextProvider.createSslContext(this)?.socketFactory

                // With TLS, the portal listens on 8443 alongside an HttpRedirectServer. Without
                // it, the portal listens on plain 8080 and no redirect server is created.
                if (portalSslFactory != null) {
                    portalServer = CaptivePortalServer(8443, otpService, mikroTikApi, db, licenseManager, mqttClientManager, this, portalSslFactory)
                    redirectServer = HttpRedirectServer()
                } else {
                    android.util.Log.w("ServerService", "Portal keystore unavailable — captive portal running over plain HTTP")
                    portalServer = CaptivePortalServer(8080, otpService, mikroTikApi, db, licenseManager, mqttClientManager, this, null)
                }
                // NanoHTTPD start with daemon false runs the listener on a non-daemon thread.
                portalServer?.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                dashboardServer = app.server.DashboardServer(8081, this, db, mikroTikApi, licenseManager, mqttClientManager, dashboardSslFactory)

                // Only start HTTPS if the socket factory is available
                if (dashboardSslFactory != null) {
                    // A failure building the 8444 server is caught here, so setup still continues
                    // to the heartbeat and baseline tasks.
                    try {
                        httpsDashboardServer = app.server.DashboardServer(8444, this, db, mikroTikApi, licenseManager, mqttClientManager, dashboardSslFactory)
                        android.util.Log.i("ServerService", "HTTPS Dashboard started on port 8444")
                    } catch (e: Exception) {
                        android.util.Log.e("ServerService", "Failed to start HTTPS Dashboard on 8444", e)
                    }
                }

                taskScope.launch {
                    // this@ServerService passes the service rather than the coroutine scope.
                    app.server.LicenseHeartbeatTask(db, licenseManager, mikroTikApi, this@ServerService).run(this)
                }

                taskScope.launch {
                    app.server.startLocalServerBaseline(this@ServerService)
                }
            } catch (e: Exception) {
                android.util.Log.e("ServerService", "Failed to start server", e)
            }
        }

        // Sent on every start once the servers are up; not when startup failed.
        if (dashboardServer != null) sendBroadcast(Intent("in.fenvatia.fusionhotspot.SERVER_STARTED"))

        // START_STICKY lets the system recreate the service after it is killed, and it then calls
        // onStartCommand with a null intent.
        return START_STICKY
    }
}
