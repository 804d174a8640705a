/*
 * Declares a write-side contract that is both an okio Sink and an NIO WritableByteChannel. An
 * implementer must therefore also supply write(Buffer, long), timeout, close, write(ByteBuffer)
 * and isOpen. Each write method returns the sink, so calls can be chained.
 */
package bytes;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    @Override
    void flush() throws IOException;

    Buffer buffer();

    BufferedSink write(ByteString byteString);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    BufferedSink writeByte(int b);

    BufferedSink writeDecimalLong(long v);

    BufferedSink writeInt(int i);

    BufferedSink writeLong(long v);

    BufferedSink writeShort(int s);

    long writeAll(Source source);

    BufferedSink writeUtf8(String string);
}
