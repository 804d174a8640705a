/*
 * Room entity storing settings as key-value rows, one per key, plus a redirect URL column.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class Settings(
    @PrimaryKey val key: String,
    val value: String,
    val successRedirectUrl: String = "https://google.com" // Redirect target after success
)
