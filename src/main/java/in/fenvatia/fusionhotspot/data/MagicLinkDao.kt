/*
 * Room data access for magic links. Inserting a token that already exists replaces that row. A
 * link counts as pending while isUsed is 0 and expiresAt is later than now, and cleanup deletes
 * rows that are used or have expiresAt before now.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MagicLinkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(link: MagicLink)

    @Query("SELECT * FROM magic_links WHERE token = :token")
    suspend fun getByToken(token: String): MagicLink?

    @Query("UPDATE magic_links SET isUsed = 1 WHERE token = :token")
    suspend fun markAsUsed(token: String)

    /**
     * Either the MAC or the IP matching is enough. With several matches, LIMIT 1 and no ORDER BY
     * return whichever row SQLite yields first.
     */
    @Query("SELECT * FROM magic_links WHERE (macAddress = :macAddress OR ipAddress = :ipAddress) AND isUsed = 0 AND expiresAt > :now LIMIT 1")
    suspend fun getActivePendingByMacOrIp(macAddress: String, ipAddress: String, now: Long = System.currentTimeMillis()): MagicLink?

    @Query("DELETE FROM magic_links WHERE expiresAt < :now OR isUsed = 1")
    suspend fun deleteExpired(now: Long = System.currentTimeMillis())

    /** Marks all pending magic links for this device (by MAC or IP) as used. */
    @Query("UPDATE magic_links SET isUsed = 1 WHERE (macAddress = :macAddress OR ipAddress = :ipAddress) AND isUsed = 0")
    suspend fun cancelPendingForMacOrIp(macAddress: String, ipAddress: String)
}
