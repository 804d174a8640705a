package app.server

import android.util.Log
import java.io.IOException
import java.io.PushbackInputStream
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * One listening port serves both TLS and plain HTTP by peeking at the first byte. A null factory
 * means plain only.
 */
internal class DualModeServerSocket(private val sslFactory: SSLSocketFactory?) : ServerSocket() {
    override fun accept(): Socket {
        val sock = super.accept()
        if (sslFactory == null) return sock
        try {
            // A silent client makes the read below time out after 3000 ms. The catch then hands
            // the socket back raw.
            sock.soTimeout = 3000
            val inStream = PushbackInputStream(sock.getInputStream(), 1)
            val firstByte = inStream.read()
            // The peer closed without sending anything, so drop it and wait for the next client.
            if (firstByte == -1) {
                sock.close()
                return accept()
            }
            // The byte is pushed back so the TLS or HTTP layer reads the full stream.
            inStream.unread(firstByte)
            sock.soTimeout = 0 // reset timeout

            return if (firstByte == 0x16) { // TLS Handshake record
                val pushbackSock = PushbackSocket(sock, inStream)
                (sslFactory.createSocket(pushbackSock, "wifi.hotspot.example", localPort, true) as SSLSocket).apply {
                    useClientMode = false
                }
            } else {
                PushbackSocket(sock, inStream)
            }
        } catch (e: Exception) {
            Log.w("DualModeSocket", "Error sniffing socket connection, falling back to raw: ${e.message}")
            try { sock.soTimeout = 0 } catch (ignored: Exception) {}
            return sock
        }
    }
}
