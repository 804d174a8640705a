package `in`.fenvatia.fusionhotspot

import android.os.Looper
import android.util.Log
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
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app the way Android would, with Robolectric as the host, and keeps it running until
 * the process is stopped (Ctrl-C). Not a test: surefire runs it only when asked (-Dtest=AppHost).
 *
 *  -Dsetting.<key>=<value>   stored through SettingsDao before MainActivity starts, e.g.
 *                            -Dsetting.mikrotik_gateway=127.0.0.1:8728
 *  -Dapp.dataDir=<dir>       keep the database in <dir> between runs (default: a fresh, empty one)
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("app.dataDir")?.let { keep ->
            val dir = File(keep).absoluteFile.apply { mkdirs() }
            val databases = app.getDatabasePath("x").parentFile!!
            databases.deleteRecursively()
            databases.parentFile!!.mkdirs()
            Files.createSymbolicLink(databases.toPath(), dir.toPath())
        }
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val settings = AppDatabase.getDatabase(app).settingsDao()
        runBlocking {
            System.getProperties().stringPropertyNames().filter { it.startsWith("setting.") }.forEach {
                settings.insertSetting(Settings(it.removePrefix("setting."), System.getProperty(it)))
                Log.i("AppHost", "setting ${it.removePrefix("setting.")} = ${System.getProperty(it)}")
            }
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        var service: ServiceController<ServerService>? = null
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
            Thread.sleep(100)
        }
    }
}
