package `in`.fenvatia.fusionhotspot.data

/**
 * Sessions are looked up by row id or MAC address. Each method returns Object and states its
 * result type only through the continuation's type argument.
 */
interface SessionDao {
    suspend fun getActiveSessions(): List<Session>

    suspend fun insertSession(session: Session): Long

    suspend fun updateSession(session: Session)

    suspend fun deactivateSessionByMac(mac: String)

    suspend fun getActiveSessionByMac(mac: String): Session?

    suspend fun getAllSessions(): List<Session>

    suspend fun getSessionByMac(mac: String): Session?

    suspend fun deactivateSession(id: Long)
}
