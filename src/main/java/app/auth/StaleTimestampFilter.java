package app.auth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * Matches request timestamps that are at least one hour older than {@code now}.
 */
public final class StaleTimestampFilter extends Lambda implements Function1 {
    public final long now;

    public StaleTimestampFilter(long j) {
        super(1);
        this.now = j;
    }

    /**
     * True when the timestamp is at or before one hour before now. With now = 3,600,000, a
     * timestamp of 0 is stale and 1 is not.
     */
    @Override
    public final Object invoke(Object p1) {
        long longValue = ((Number) p1).longValue();
        long invoke = this.now - 3600000;
        return longValue <= invoke;
    }
}
