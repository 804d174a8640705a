package app.ui

import android.app.Activity
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.data.backup.BackupWorker
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/**
 * Result of a Google sign-in: the account becomes the backup account (`backup_google_account`,
 * read by BackupWorker) and the encrypted backup is scheduled daily while a network is up. Built
 * on a background thread.
 */
class GoogleSignInHandler(activity: Activity, email: String) {
    init {
        if (email.isNotBlank()) {
            runBlocking {
                AppDatabase.getDatabase(activity).settingsDao().insertSetting(Settings("backup_google_account", email))
            }
            val request = PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(activity.applicationContext)
                .enqueueUniquePeriodicWork(BACKUP_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
            Log.i("GoogleSignInHandler", "Backup account set to $email; daily backup scheduled")
        }
    }

    companion object {
        const val BACKUP_WORK = "encrypted_backup"
    }
}
