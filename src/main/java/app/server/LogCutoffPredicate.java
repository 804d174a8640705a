package app.server;

public final class LogCutoffPredicate extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final long cutoffTime;

    public LogCutoffPredicate(long cutoffTime) {
        super(1);
        this.cutoffTime = cutoffTime;
    }

    // True when the timestamp is at least one hour older than the reference time
    @Override
    public final Object invoke(Object timestamp) {
        // Example: cutoffTime 7,200,000 gives a bound of 3,600,000, so that timestamp and any
        // earlier one match.
        return ((Number) timestamp).longValue() <= this.cutoffTime - 3600000L;
    }
}
