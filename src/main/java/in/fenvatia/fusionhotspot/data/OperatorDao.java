package in.fenvatia.fusionhotspot.data;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Suspend-style operations are seen from Java as Object plus Continuation. The Continuation
 * receives the result.
 */
public interface OperatorDao {

    Object getAll(Continuation<? super List<Operator>> c);

    Object count(Continuation<? super Integer> c);

    Object getByUsername(String username, Continuation<? super Operator> c);

    Object countAdmins(Continuation<? super Integer> c);

    Object insert(Operator operator, Continuation<? super Unit> c);

    Object update(Operator operator, Continuation<? super Unit> c);

    /**
     * The given string replaces the whole stored permissions value rather than merging with it.
     */
    Object updatePermissions(String username, String permissionsCsv, Continuation<? super Unit> c);

    Object updateActive(String username, boolean isActive, Continuation<? super Unit> c);

    Object delete(String username, Continuation<? super Unit> c);
}
