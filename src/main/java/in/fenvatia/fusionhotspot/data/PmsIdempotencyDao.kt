package `in`.fenvatia.fusionhotspot.data

/**
 * Suspend-style DAO seen from Java. Each result arrives through its Continuation.
 */
interface PmsIdempotencyDao {
    suspend fun get(key: String): PmsIdempotency?

    suspend fun insert(idem: PmsIdempotency)

    suspend fun deleteOlderThan(cutoff: Long)
}
