/*
 * Runs one scheduled backup. It reads the backup account, the device serial and the registration
 * code from settings, exports the database as JSON, encrypts that JSON with a key derived from the
 * serial and code, and uploads it to Drive under a timestamped name. The Result it returns tells
 * WorkManager whether to give up, retry later or treat the work as done.
 */
package `in`.fenvatia.fusionhotspot.data.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.network.CryptoHelper
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        return withContext(Dispatchers.IO) {
            try {
                val db = AppDatabase.getDatabase(context)
                val settingsDao = db.settingsDao()
                
                val accountEmail = settingsDao.getSettingValue("backup_google_account")
                val mikrotikSerial = settingsDao.getSettingValue("mikrotik_serial")
                val registrationCode = settingsDao.getSettingValue("registration_code")

                // An empty value counts the same as a missing one, and the worker gives up instead
                // of retrying.
                if (accountEmail.isNullOrEmpty() || mikrotikSerial.isNullOrEmpty() || registrationCode.isNullOrEmpty()) {
                    return@withContext ListenableWorker.Result.failure() // Backup not configured
                }
                
                // Export JSON Data
                val jsonBackup = DatabaseExporter.exportDatabaseToJson(context)
                
                // Derive Key & Encrypt
                val backupKey = CryptoHelper.deriveBackupKey(mikrotikSerial, registrationCode)
                val encryptedBytes = CryptoHelper.encryptAesGcm(jsonBackup.toByteArray(Charsets.UTF_8), backupKey)
                
                // Upload to Drive
                val driveManager = DriveBackupManager(context, accountEmail)
                // The stamp uses local time to the second, so two runs in the same second produce
                // the same filename.
                val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
                val filename = "backup_${timestamp}.enc"
                
                val success = driveManager.uploadBackup(encryptedBytes, filename)
                
                // last_backup_time is saved as epoch milliseconds in text form, and only after an
                // upload that reports success.
                if (success) {
                    // Save timestamp
                    settingsDao.insertSetting(Settings("last_backup_time", System.currentTimeMillis().toString()))
                    ListenableWorker.Result.success()
                } else {
                    ListenableWorker.Result.retry()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The catch covers export, encryption and upload, so a thrown error ends the work
                // as failure. An upload that returns false is retried instead.
                ListenableWorker.Result.failure()
            }
        }
    }
}
