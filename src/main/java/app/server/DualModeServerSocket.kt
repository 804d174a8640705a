package app.server

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.net.InetAddress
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
        // The first byte is peeked when the connection's streams are first used, on the thread
        // that serves it, so a silent client holds up only itself and not the accept loop.
        return SniffedSocket(sock) sniff@{
            try {
                // A silent client makes the read below time out after 3000 ms. The catch then hands
                // the socket back raw.
                sock.soTimeout = 3000
                val inStream = PushbackInputStream(sock.getInputStream(), 1)
                val firstByte = inStream.read()
                // The peer closed without sending anything: handed on raw, its handler reads the
                // end of the stream and closes it.
                if (firstByte == -1) {
                    return@sniff sock
                }
                // The byte is pushed back so the TLS or HTTP layer reads the full stream.
                inStream.unread(firstByte)
                sock.soTimeout = 0 // reset timeout

                if (firstByte == 0x16) { // TLS Handshake record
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
                sock
            }
        }
    }
}

/**
 * An accepted connection whose kind, TLS or plain, is settled by [settle] on the first use of its
 * streams. The read timeout set before that is applied to the settled socket.
 */
private class SniffedSocket(private val raw: Socket, settle: () -> Socket) : Socket() {
    @Volatile private var timeout = 0
    private val settled = lazy { settle().also { it.soTimeout = timeout } }

    override fun getInputStream(): InputStream = object : InputStream() {
        override fun read() = settled.value.getInputStream().read()
        override fun read(b: ByteArray, off: Int, len: Int) = settled.value.getInputStream().read(b, off, len)
        override fun available() = settled.value.getInputStream().available()
        override fun close() = this@SniffedSocket.close()
    }

    override fun getOutputStream(): OutputStream = settled.value.getOutputStream()
    override fun getInetAddress(): InetAddress? = raw.inetAddress
    override fun setSoTimeout(timeout: Int) { this.timeout = timeout }
    override fun isClosed() = raw.isClosed
    override fun close() = if (settled.isInitialized()) settled.value.close() else raw.close()
}
