/*
 * Looks up the magic link stored for this token in the captive portal database; the result is
 * nullable.
 */
package app.server

import `in`.fenvatia.fusionhotspot.data.MagicLink

class MagicLinkLookup(private val server: CaptivePortalServer, private val token: String) {
    suspend operator fun invoke(): MagicLink? =
        server.database.magicLinkDao().getByToken(token)
}
