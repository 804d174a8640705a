/*
 * Wraps another Sink so that each write, flush and close runs between enter and exit of one
 * AsyncTimeout. When exit reports that the timeout fired, an IOException from the wrapped call is
 * replaced by the timeout's exception, and a call that succeeded throws one as well. Writes are
 * cut into chunks of whole segments of roughly 64 KiB, so each timed call is bounded. Checked
 * exceptions leave through sneakyThrow, because the overriding methods declare none.
 */
package bytes;

import okio.*;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.io.IOException;

/** Sink that runs each call on the wrapped sink inside the given timeout. */
public final class TimeoutSink implements Sink {
    public final Sink sink;
    public final AsyncTimeout timeout;

    public TimeoutSink(AsyncTimeout timeout, Sink sink) {
        this.timeout = timeout;
        this.sink = sink;
    }

    @Override
    public final void close() {
        try {
            Sink sink = this.sink;
            AsyncTimeout timeout = this.timeout;
            timeout.enter();
            try {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    sink.close();
                    Unit unit = Unit.INSTANCE;
                } catch (IOException e) {
                    // exit has to run before the choice is made, because it both stops the timer
                    // and reports whether the timer fired; the original exception is passed in as
                    // the cause.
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
    public final void flush() {
        try {
            Sink sink = this.sink;
            AsyncTimeout timeout = this.timeout;
            timeout.enter();
            try {
                try {
                    sink.flush();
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
    public final void write(Buffer source, long byteCount) {
        try {
            Intrinsics.checkNotNullParameter(source, "source");
            // Rejects negative counts and counts above what the source holds; for example, size=10
            // with byteCount=11 throws before any timed call. A count of 0 returns below without
            // entering the timeout.
            if (byteCount < 0L || byteCount > source.size()) throw new ArrayIndexOutOfBoundsException("size=" + source.size() + " byteCount=" + byteCount);
            while (true) {
                long toWrite = 0L;
                if (byteCount <= 0L) {
                    return;
                }
                Segment segment = source.head;
                Intrinsics.checkNotNull(segment);
                // Collect whole segments up to 64 KiB, then write them in one timed call.
                while (true) {
                    // A chunk ends at the first segment boundary where the total reaches 65536, so
                    // it can exceed that by less than one segment, or it is cut down to byteCount.
                    // With full 8192-byte segments and byteCount 100000, eight segments reach
                    // 65536 and are written, and the next pass measures the remaining 34464 from
                    // source.head.
                    if (toWrite < 65536L) {
                        toWrite += (long) (segment.limit - segment.pos);
                        if (toWrite < byteCount) {
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                            continue;
                        }
                        toWrite = byteCount;
                    }
                    Sink sink = this.sink;
                    AsyncTimeout timeout = this.timeout;
                    timeout.enter();
                    try {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            // The next chunk is measured from source.head again, so this call must
                            // consume exactly toWrite bytes from the front of the source.
                            sink.write(source, toWrite);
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
                    byteCount -= toWrite;
                    break;
                }
            }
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
        return "AsyncTimeout.sink(" + this.sink + ")";
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original throwable, even a checked IOException, propagates unchanged; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
