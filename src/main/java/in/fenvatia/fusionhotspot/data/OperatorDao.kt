package `in`.fenvatia.fusionhotspot.data

/**
 * Suspend-style operations are seen from Java as Object plus Continuation. The Continuation
 * receives the result.
 */
interface OperatorDao {

    suspend fun getAll(): List<Operator>

    suspend fun count(): Int

    suspend fun getByUsername(username: String): Operator?

    suspend fun countAdmins(): Int

    suspend fun insert(operator: Operator)

    suspend fun update(operator: Operator)

    /**
     * The given string replaces the whole stored permissions value rather than merging with it.
     */
    suspend fun updatePermissions(username: String, permissionsCsv: String)

    suspend fun updateActive(username: String, isActive: Boolean)

    suspend fun delete(username: String)
}
