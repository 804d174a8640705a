/*
 * Appends OutputStream writes to the end of an okio Buffer and keeps no state of its own.
 */
package bytes;

import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;

import java.io.OutputStream;

public final class BufferOutputStream extends OutputStream {
    public final Buffer buffer;

    public BufferOutputStream(Buffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Close and flush do nothing, because writes already sit in memory and the buffer stays usable
     * after close.
     */
    @Override
    public final void close() {
    }

    @Override
    public final void flush() {
    }

    @Override
    public final String toString() {
        return this.buffer + ".outputStream()";
    }

    @Override
    public final void write(int b) {
        this.buffer.writeByte(b);
    }

    @Override
    public final void write(byte[] data, int offset, int byteCount) {
        Intrinsics.checkNotNullParameter(data, "data");
        this.buffer.write(data, offset, byteCount);
    }
}
