package `in`.fenvatia.fusionhotspot.utils

import android.app.Activity
import android.content.Intent
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** UpdateManager against the update server stand-in (stubs/update/update.py). */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<Process>()

    @After
    fun tearDown() {
        servers.forEach { it.destroy() }
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Starts the stand-in holding [apk] as release [code]; returns its base URL. */
    private fun updateServer(apk: File, code: Int, vararg extra: String): String {
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/update/update.py") }.first { it.exists() }
        val p = ProcessBuilder(listOf("python3", script.path, "--port", "0", "--apk", apk.path,
            "--version-code", "$code", "--version-name", "2.$code") + extra)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        servers += p
        return "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine()!!.substringAfter("http=").trim()
    }

    /** Records every callback; [done] opens on the first final one. */
    private class Recorder : UpdateManager.UpdateCallback {
        val events = CopyOnWriteArrayList<String>()
        val progress = CopyOnWriteArrayList<Int>()
        val done = CountDownLatch(1)
        override fun onUpdateAvailable(version: String, url: String) { events += "available $version $url"; done.countDown() }
        override fun onProgress(percentage: Int) { progress += percentage }
        override fun onDownloadComplete(file: File, version: String, silent: Boolean) { events += "complete $version"; done.countDown() }
        override fun onError(message: String) { events += "error $message"; done.countDown() }
        override fun onNoUpdate(currentVersion: String) { events += "none $currentVersion"; done.countDown() }
    }

    private fun check(activity: Activity, base: String): Recorder {
        runBlocking { AppDatabase.getDatabase(app).settingsDao().insertSetting(Settings("update_server_url", base)) }
        return Recorder().also { UpdateManager.checkForUpdate(activity, it); assertTrue(it.done.await(20, TimeUnit.SECONDS)) }
    }

    @Test
    fun checksDownloadsVerifiesAndInstalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }

        // The installed build (versionCode 1) is current.
        assertEquals(listOf("none 1.0"), check(activity, updateServer(apk, 1)).events)

        // Below minVersionCode the update is mandatory: the user is asked before anything downloads.
        val mandatory = check(activity, updateServer(apk, 7, "--min-version-code", "3"))
        val url = mandatory.events.single().split(" ")[2]
        assertEquals("available 2.7 " + url, mandatory.events.single())

        // The download itself: the file arrives, but this build's file is not a release-signed APK,
        // so it is refused and removed.
        val manual = Recorder()
        UpdateManager.downloadUpdateFileManually(activity, url, "2.7", manual)
        assertEquals(100, manual.progress.last())
        assertTrue(manual.events.single().startsWith("error Update rejected"))
        assertFalse(File(activity.cacheDir, "updates/update.apk").exists())

        // An optional update downloads in the background and goes through the same check.
        val optional = check(activity, updateServer(apk, 5))
        assertTrue(optional.events.single().startsWith("error Update rejected"))

        // Install: without the permission the user is sent to grant it; with it the installer opens.
        UpdateManager.installApk(activity, apk)
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val cached = File(activity.cacheDir, "updates/update.apk").apply { parentFile!!.mkdirs(); writeBytes(apk.readBytes()) }
        UpdateManager.installApk(activity, cached)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
    }
}
