/*
 * Wraps an accepted socket so readers get a supplied PushbackInputStream, while every other
 * overridden operation goes to the wrapped socket. Bytes unread into that stream are delivered
 * before the rest of the data, so code that peeked at incoming bytes can pass the socket on as if
 * nothing had been consumed. Methods not overridden here act on this object's own unconnected
 * Socket state, not on the wrapped socket.
 */
package app.server;

import java.io.IOException;
import java.net.SocketException;

public final class PushbackSocket extends java.net.Socket {
    public final java.net.Socket socket;
    /**
     * Typed as InputStream, although the constructor only accepts a PushbackInputStream.
     */
    public final java.io.InputStream input;

    /**
     * The implicit super() creates an unbound, unconnected base socket, and all real connection
     * state lives in socket.
     */
    public PushbackSocket(java.net.Socket socket, java.io.PushbackInputStream input) {
        this.socket = socket;
        this.input = input;
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped socket, which under the Socket contract also closes that socket's
        // streams. isClosed then reports true.
        this.socket.close();
    }

    @Override
    public java.nio.channels.SocketChannel getChannel() {
        return this.socket.getChannel();
    }

    @Override
    public java.net.InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    @Override
    public java.io.InputStream getInputStream() {
        // Returns the supplied stream rather than socket.getInputStream(), so pushed-back bytes
        // are not skipped.
        return this.input;
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return this.socket.getKeepAlive();
    }

    @Override
    public java.net.InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public java.net.SocketAddress getLocalSocketAddress() {
        return this.socket.getLocalSocketAddress();
    }

    @Override
    public java.io.OutputStream getOutputStream() throws IOException {
        // A null stream from the wrapped socket throws here instead of being passed on.
        java.io.OutputStream outputStream = this.socket.getOutputStream();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
        return outputStream;
    }

    @Override
    public int getPort() {
        return this.socket.getPort();
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return this.socket.getReceiveBufferSize();
    }

    @Override
    public java.net.SocketAddress getRemoteSocketAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return this.socket.getReuseAddress();
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return this.socket.getSendBufferSize();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return this.socket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return this.socket.getTcpNoDelay();
    }

    @Override
    public boolean isBound() {
        // Reports the wrapped socket's state, since the base object itself is never bound or
        // connected.
        return this.socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return this.socket.isClosed();
    }

    @Override
    public boolean isConnected() {
        return this.socket.isConnected();
    }

    @Override
    public boolean isInputShutdown() {
        return this.socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return this.socket.isOutputShutdown();
    }

    @Override
    public void setKeepAlive(boolean enabled) throws SocketException {
        this.socket.setKeepAlive(enabled);
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        this.socket.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean enabled) throws SocketException {
        this.socket.setReuseAddress(enabled);
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        this.socket.setSendBufferSize(size);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean enabled) throws SocketException {
        this.socket.setTcpNoDelay(enabled);
    }
}
