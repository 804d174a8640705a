/*
 * Runs BackupWorker three times through WorkManager's test builder against one shared database:
 * first with nothing configured, then with an upload URL nobody listens on, then against a local
 * python3 Drive server on a free port. Settings are inserted between runs in that order, and each
 * run's Result (failure, retry, success) plus last_backup_time are the checks. After the
 * successful run, the one file the server stored is decrypted with AES-GCM under the key
 * CryptoHelper.deriveBackupKey builds from the router serial and registration code. The resulting
 * JSON is then checked for guests, sessions and settings.
 */
package `in`.fenvatia.fusionhotspot.data.backup

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.network.CryptoHelper
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Guest
import `in`.fenvatia.fusionhotspot.data.RoomGuest
import `in`.fenvatia.fusionhotspot.data.Session
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.data.resetDatabase
import java.io.File
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BackupWorker run by WorkManager's test driver against the Drive stand-in (stubs/drive/drive.py). */
@RunWith(RobolectricTestRunner::class)
class BackupWorkerTest {
    /**
     * A getter, so each access asks Robolectric for the application of the test now running
     * instead of keeping one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, because the worker and this test both write through the shared
     * AppDatabase.getDatabase instance.
     */
    @After
    fun tearDown() = resetDatabase()

    /**
     * Builds a fresh worker on each call and blocks on startWork's future, so one call is one
     * complete run and returns its Result.
     */
    private fun runWorker(): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(context, BackupWorker::class.java).build().startWork().get()

    @Test
    fun uploadsEncryptedBackupToDrive() {
        // Handed to the server with --dir; the upload is read back from a subfolder named after
        // the configured account.
        val dir = Files.createTempDirectory("drive").toFile()
        // Walks from the working directory up through each parent until one holds the script;
        // first throws NoSuchElementException if none does.
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/drive/drive.py") }.first { it.exists() }
        // Port 0 lets the server pick a free port; stderr is discarded so an unread pipe cannot
        // fill up and stall the process.
        val drive = ProcessBuilder("python3", script.path, "--port", "0", "--dir", dir.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // The first stdout line carries the chosen port after "http="; readLine blocks until
            // the server prints it, so the worker only runs after that.
            val port = drive.inputStream.bufferedReader().readLine()!!.substringAfter("http=").trim()
            val settings = AppDatabase.getDatabase(context).settingsDao()
            runBlocking {
                // Not configured yet: the worker gives up without uploading.
                assertEquals(ListenableWorker.Result.failure(), runWorker())
                // The serial and registration code set here are the two values passed to
                // deriveBackupKey below, so decryption only works if both match.
                settings.insertSetting(Settings("backup_google_account", "owner@hotel.example"))
                settings.insertSetting(Settings("mikrotik_serial", "HF0123"))
                settings.insertSetting(Settings("registration_code", "REG-42"))
                // Nothing listens on port 1 of loopback, so the connection fails and the worker
                // answers with retry rather than failure.
                settings.insertSetting(Settings("drive_upload_url", "http://127.0.0.1:1/upload/drive/v3/files?uploadType=multipart"))
                // Drive unreachable: retried later, nothing recorded.
                assertEquals(ListenableWorker.Result.retry(), runWorker())
                // A retried run must leave no backup time behind, otherwise the timestamp check
                // after the successful run would prove nothing.
                assertNull(settings.getSettingValue("last_backup_time"))

                // Same URL shape, now at the port the server reported, so the next run can reach
                // it.
                settings.insertSetting(Settings("drive_upload_url", "http://127.0.0.1:$port/upload/drive/v3/files?uploadType=multipart"))
                val db = AppDatabase.getDatabase(context)
                // One guest, its room binding and one session give the exported tables rows whose
                // mobileNumber and macAddress are checked after decryption.
                db.guestDao().insertGuest(Guest(0, "9876543210", "101", 1_000L, 2_000L, 3, "Standard Guest"))
                db.roomGuestDao().addGuest(RoomGuest("9876543210", "101", "AA:BB:CC:00:00:01", "10.5.50.11"))
                db.sessionDao().insertSession(Session(0, 9876543210L, "AA:BB:CC:00:00:01", "10.5.50.11", 3_000L, true))
                // Read before the run, so a last_backup_time at or after it shows the successful
                // run wrote the value.
                val before = System.currentTimeMillis()
                assertEquals(ListenableWorker.Result.success(), runWorker())
                assertTrue(settings.getSettingValue("last_backup_time")!!.toLong() >= before)
            }
            // single() requires exactly one upload, so the failed and retried runs must not have
            // left a file here.
            val upload = File(dir, "owner@hotel.example").listFiles()!!.single()
            // Date and time in the name follow yyyy-MM-dd_HH-mm-ss, with the suffix .enc.
            assertTrue(upload.name.matches(Regex("backup_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.enc")))
            val bytes = upload.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are read as the GCM nonce and the tag as 128 bits; doFinal throws
            // AEADBadTagException if the key or any byte is wrong.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(CryptoHelper.deriveBackupKey("HF0123", "REG-42"), "AES"),
                GCMParameterSpec(128, bytes, 0, 12))
            // Everything after the nonce goes to doFinal: a 500-byte file gives 488 input bytes,
            // 16 of them tag, leaving 472 bytes of UTF-8 JSON.
            val json = JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
            assertEquals("9876543210", json.getJSONArray("guests").getJSONObject(0).getString("mobileNumber"))
            assertEquals("AA:BB:CC:00:00:01", json.getJSONArray("sessions").getJSONObject(0).getString("macAddress"))
            // Collects every "key" field in the settings array, so the check below holds whatever
            // order the export uses.
            val keys = (0 until json.getJSONArray("settings").length()).map { json.getJSONArray("settings").getJSONObject(it).getString("key") }
            assertTrue(keys.containsAll(listOf("backup_google_account", "registration_code")))
        } finally {
            // Runs even when an assertion fails, so the python process is stopped and the
            // temporary directory removed.
            drive.destroy()
            dir.deleteRecursively()
        }
    }
}
