/*
 * Holds one snapshot of guests, sessions and settings, along with the time it was taken.
 */
package `in`.fenvatia.fusionhotspot.data.backup

import `in`.fenvatia.fusionhotspot.data.Guest
import `in`.fenvatia.fusionhotspot.data.Session
import `in`.fenvatia.fusionhotspot.data.Settings

data class BackupData(
    val timestamp: Long,
    val guests: List<Guest>,
    val sessions: List<Session>,
    val settings: List<Settings>
)
