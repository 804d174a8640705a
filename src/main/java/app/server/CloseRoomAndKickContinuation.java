/*
 * Holds the suspended state of closeRoomAndKick on CheckInService between resumptions. The L$
 * fields keep its locals, and label records the point where it stopped. invokeSuspend feeds the
 * resumed result back by calling closeRoomAndKick again with this object as its continuation.
 */
package app.server;

import java.util.Iterator;
import java.util.Set;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.Continuation;

/**
 * The line list maps each label value to a suspension point in the source, for stack traces and
 * debugging.
 */
@DebugMetadata(c = "in.fenvatia.fusionhotspot.server.RoomActions", f = "RoomActions.kt", l = {113, 114, 115, 116, 141, 155, 168, 178, 191, 197, 210, 216, 227, 230, 233, 234}, m = "closeRoomAndKick")
public final class CloseRoomAndKickContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Object L$5;
    public Object L$6;
    public Set L$7;
    public Iterator L$8;
    public String L$9;
    public String L$10;
    public String L$11;
    public Object result;
    // Index of the suspension point to resume at; closeRoomAndKick reads it when handed this
    // object.
    public int label;
    public final CheckInService this$0;

    public CloseRoomAndKickContinuation(CheckInService service, Continuation<? super CloseRoomAndKickContinuation> continuation) {
        super((Continuation) continuation);
        this.this$0 = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks this call as a resume before closeRoomAndKick is re-entered
        // with this object.
        this.label |= Integer.MIN_VALUE;
        // The null arguments are not read on resume; the method restores its values from the
        // fields above.
        return this.this$0.closeRoomAndKick(null, null, null, null, this);
    }
}
