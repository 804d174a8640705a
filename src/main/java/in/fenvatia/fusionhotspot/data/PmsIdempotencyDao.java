package in.fenvatia.fusionhotspot.data;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Suspend-style DAO seen from Java. Each result arrives through its Continuation.
 */
public interface PmsIdempotencyDao {
    Object get(String key, Continuation<? super PmsIdempotency> c);

    Object insert(PmsIdempotency idem, Continuation<? super Unit> c);

    Object deleteOlderThan(long cutoff, Continuation<? super Unit> c);
}
