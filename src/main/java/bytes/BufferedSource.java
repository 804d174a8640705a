/*
 * Declares a read-side contract that is both an okio Source and an NIO ReadableByteChannel. An
 * implementer must therefore also supply read(Buffer, long), timeout, close, read(ByteBuffer) and
 * isOpen. It exposes its Buffer alongside typed reads, skipping and option matching, and each
 * fixed-size read, together with require and skip, declares EOFException.
 */
package bytes;

import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.Source;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted();

    InputStream inputStream();

    byte readByte() throws EOFException;

    ByteString readByteString() throws EOFException;

    ByteString readByteString(long byteCount) throws EOFException;

    byte[] readByteArray();

    long readAll(Buffer sink);

    long readLong() throws EOFException;

    int readInt() throws EOFException;

    String readString(Charset charset);

    String readUtf8Line() throws EOFException;

    String readUtf8(long byteCount) throws EOFException;

    short readShort() throws EOFException;

    void require(long byteCount) throws EOFException;

    int select(Options options);

    void skip(long byteCount) throws EOFException;
}
