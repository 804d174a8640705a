package `in`.fenvatia.fusionhotspot

import android.os.Looper
import android.util.Log
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.server.ServerService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app the way Android would, with Robolectric as the host, and keeps it running until
 * the process is stopped (Ctrl-C). Not a test: surefire runs it only when asked (-Dtest=AppHost).
 *
 *  -Dsetting.<key>=<value>   stored through SettingsDao before MainActivity starts, e.g.
 *                            -Dsetting.mikrotik_gateway=127.0.0.1:8728 (not the keys only the
 *                            licence heartbeat stores: licence status, expiry, pms_api_secret)
 *  -Dapp.dataDir=<dir>       keep the app's database in <dir> between runs (default: a fresh, empty one)
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("app.dataDir")?.let { keep ->
            // The app's database file (SQLite keeps its journal beside the link's target).
            val db = app.getDatabasePath("fusion_hotspot_db").apply { parentFile!!.mkdirs(); delete() }
            Files.createSymbolicLink(db.toPath(), File(keep, db.name).absoluteFile.apply { parentFile!!.mkdirs() }.toPath())
        }
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val settings = AppDatabase.getDatabase(app).settingsDao()
        runBlocking {
            System.getProperties().stringPropertyNames().filter { it.startsWith("setting.") }.forEach {
                // What the licence heartbeat alone stores (status, expiry, PMS secret) is never taken from here.
                if (it.removePrefix("setting.") in HEARTBEAT_ONLY) { Log.w("AppHost", "ignored: $it"); return@forEach }
                settings.insertSetting(Settings(it.removePrefix("setting."), System.getProperty(it)))
                Log.i("AppHost", "setting ${it.removePrefix("setting.")} = ${System.getProperty(it)}")
            }
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        var service: ServiceController<ServerService>? = null
        var lastDialog: android.app.Dialog? = null
        while (true) {
            // Start requests as the system would deliver them: one service instance, each start a command.
            var intent = shadowOf(app).nextStartedService
            while (intent != null) {
                if (intent.component?.className == ServerService::class.java.name) {
                    val s = service ?: Robolectric.buildService(ServerService::class.java, intent).create().also { service = it }
                    s.withIntent(intent).startCommand(0, 1)
                }
                intent = shadowOf(app).nextStartedService
            }
            service?.let {
                if (shadowOf(it.get()).isStoppedBySelf) {
                    Log.w("AppHost", "ServerService stopped itself; destroying it")
                    it.destroy()
                    service = null
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it !== lastDialog }?.let { d ->
                lastDialog = d
                val title = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                Log.w("AppHost", "Dialog shown: $title: ${d.findViewById<TextView>(android.R.id.message)?.text}")
            }
            Thread.sleep(100)
        }
    }

    private companion object {
        val HEARTBEAT_ONLY = setOf("license_status", "expiry_date", "last_heartbeat_sync_ts", "last_valid_system_time", "pms_api_secret")
    }
}
