/*
 * Wraps another Source so that each read and close runs between enter and exit of one
 * AsyncTimeout. When exit reports that the timeout fired, an IOException from the wrapped call is
 * replaced by the timeout's exception, and a read that succeeded after the timeout fired throws
 * one too.
 */
package bytes;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import okio.*;

import java.io.Closeable;
import java.io.IOException;

/** Source that runs each call on the wrapped source inside the given timeout. */
public final class TimeoutSource implements Source {
    public final Source source;
    public final AsyncTimeout timeout;

    public TimeoutSource(AsyncTimeout timeout, Source source) {
        this.timeout = timeout;
        this.source = source;
    }

    @Override
    public final void close() {
        try {
            Closeable source = this.source;
            AsyncTimeout timeout = this.timeout;
            timeout.enter();
            try {
                try {
                    source.close();
                    Unit unit = Unit.INSTANCE;
                } catch (IOException e) {
                    throw timeout.exit() ? timeout.access$newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                timeout.exit();
                throw e;
            }
            if (timeout.exit()) {
                throw timeout.access$newTimeoutException(null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            Intrinsics.checkNotNullParameter(sink, "sink");
            Source source = this.source;
            AsyncTimeout timeout = this.timeout;
            timeout.enter();
            long read;
            try {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // byteCount is passed through unchecked, and the wrapped source's result is
                    // returned as it is, including -1 once that source is exhausted.
                    read = source.read(sink, byteCount);
                } catch (IOException e) {
                    throw timeout.exit() ? timeout.access$newTimeoutException(e) : e;
                }
            } catch (Throwable e) {
                // Runs exit for any throwable the inner catch did not handle, so the timeout is
                // never left armed after a failed call.
                timeout.exit();
                throw e;
            }
            if (timeout.exit()) {
                throw timeout.access$newTimeoutException(null);
            }
            return read;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Timeout timeout() {
        return this.timeout;
    }

    @Override
    public final String toString() {
        return "AsyncTimeout.source(" + this.source + ")";
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Lets IOException escape read and close even though they declare no checked exceptions.
        throw (T) thrown;
    }
}
