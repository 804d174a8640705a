package app.auth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * Matches request timestamps that are at least one hour older than {@code now}.
 */
public final class StaleTimestampFilter extends Lambda implements Function1 {
    public final long now;

    public StaleTimestampFilter(long now) {
        super(1);
        this.now = now;
    }

    /**
     * True when the timestamp is at or before one hour before now. With now = 3,600,000, a
     * timestamp of 0 is stale and 1 is not.
     */
    @Override
    public final Object invoke(Object p1) {
        long timestamp = ((Number) p1).longValue();
        long cutoff = this.now - 3600000;
        return timestamp <= cutoff;
    }
}
