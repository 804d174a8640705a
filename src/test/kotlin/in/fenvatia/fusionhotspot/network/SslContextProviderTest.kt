/*
 * Builds the portal's SSLContext, serves one fixed response over it with NanoHTTPD on a free
 * loopback port, and fetches it with an OkHttp client set up by SslContextProvider.configureSsl.
 * This tests the server and client sides of the self-signed TLS setup together.
 */
package `in`.fenvatia.fusionhotspot.network

import app.network.SslContextProvider
import fi.iki.elonen.NanoHTTPD
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SslContextProviderTest {
    /** The portal's TLS context serves https, and a router-style client (configureSsl) accepts its self-signed certificate. */
    @Test
    fun serverContextServesHttpsThatTheRouterClientAccepts() {
        val ctx = SslContextProvider.createSslContext(RuntimeEnvironment.getApplication())
        assertNotNull(ctx)
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession) = newFixedLengthResponse("portal")
        }
        server.makeSecure(ctx!!.serverSocketFactory, null)
        // 5000 ms socket read timeout; the true flag runs the server threads as daemons so a
        // leftover one cannot keep the JVM alive.
        server.start(5000, true)
        try {
            val client = SslContextProvider.configureSsl(OkHttpClient.Builder()).build()
            client.newCall(Request.Builder().url("https://127.0.0.1:${server.listeningPort}/").build()).execute().use {
                assertEquals("portal", it.body!!.string())
            }
        } finally {
            // Runs even if the request fails, so the port is released.
            server.stop()
        }
    }
}
