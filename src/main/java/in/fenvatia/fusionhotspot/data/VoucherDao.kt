/*
 * Declares Room queries over the vouchers table: bulk insert, lookup by code, paged lists with the
 * newest first, status updates and counts. The status updates check the current status in SQL, so
 * calling one again on a row it has already changed leaves that row as it is.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VoucherDao {
    /**
     * A voucher whose code already exists is skipped, and the stored row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(vouchers: List<Voucher>)

    @Query("SELECT * FROM vouchers WHERE code = :code LIMIT 1")
    suspend fun getByCode(code: String): Voucher?

    @Query("SELECT * FROM vouchers ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    suspend fun listAll(limit: Int = 50, offset: Int = 0): List<Voucher>

    @Query("SELECT * FROM vouchers WHERE batchId = :batchId ORDER BY createdAt DESC")
    suspend fun listByBatch(batchId: String): List<Voucher>

    @Query("SELECT * FROM vouchers WHERE code LIKE '%' || :query || '%' AND (:status = 'ALL' OR status = :status) ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    suspend fun findFiltered(status: String?, seriesPrefix: String?, limit: Int = 50, offset: Int = 0): List<Voucher>

    /**
     * The status check means only the first redemption counts: if the code is already USED or
     * EXPIRED, or does not exist, no row changes and the caller gets no signal.
     */
    @Query("UPDATE vouchers SET status = 'USED', usedByPhone = :phone, usedByMac = :mac, usedAt = :usedAt WHERE code = :code AND status = 'UNUSED'")
    suspend fun markUsed(code: String, phone: String, mac: String, usedAt: Long)

    @Query("UPDATE vouchers SET status = 'EXPIRED' WHERE code = :code AND status != 'EXPIRED'")
    suspend fun markExpired(code: String)

    /**
     * Used and expired vouchers in the batch are kept.
     */
    @Query("DELETE FROM vouchers WHERE batchId = :batchId AND status = 'UNUSED'")
    suspend fun deleteBatchUnused(batchId: String)

    /**
     * A null validTill counts as never expiring, so every unused voucher without an expiry is
     * counted.
     */
    @Query("SELECT COUNT(*) FROM vouchers WHERE status = 'UNUSED' AND (validTill IS NULL OR validTill > :now)")
    suspend fun countUnusedActive(now: Long = System.currentTimeMillis()): Int

    @Query("SELECT COUNT(*) FROM vouchers WHERE batchId = :batchId AND status = 'USED'")
    suspend fun countUsedInBatch(batchId: String): Int

    @Query("SELECT COUNT(*) FROM vouchers WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    @Query("SELECT COUNT(*) FROM vouchers")
    suspend fun countAll(): Int
}
