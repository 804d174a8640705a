/*
 * Looks up the operator record for a username, giving null when none matches.
 */
package app.server

import `in`.fenvatia.fusionhotspot.data.Operator

// Used by DashboardServer.handleChangePassword.
suspend fun changePasswordTargetOp(server: DashboardServer, username: String): Operator? {
    return server.database.operatorDao().getByUsername(username)
}
