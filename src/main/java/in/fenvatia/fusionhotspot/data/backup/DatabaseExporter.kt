/*
 * Snapshots guests, sessions and settings into one timestamped BackupData, reading the three
 * tables one after another, and serialises the result to a JSON string.
 */
package `in`.fenvatia.fusionhotspot.data.backup

import android.content.Context
import com.google.gson.Gson
import `in`.fenvatia.fusionhotspot.data.AppDatabase

/**
 * Writes the tables BackupData holds (guests, sessions, settings) as one JSON document.
 */
object DatabaseExporter {

    suspend fun exportDatabaseToJson(context: Context): String {
        val db = AppDatabase.getDatabase(context)
        val data = BackupData(
            timestamp = System.currentTimeMillis(),
            guests = db.guestDao().getAllGuests(),
            sessions = db.sessionDao().getAllSessions(),
            settings = db.settingsDao().getAllSettings()
        )
        // Default Gson settings leave null fields out of the output.
        return Gson().toJson(data)
    }
}
