/*
 * Holds the suspended state of CaptivePortalServer.authorizeGuest. Resuming stores the incoming
 * result, flags label and re-enters authorizeGuest with this object, whose public fields carry its
 * saved values across suspensions.
 */
package app.server;

import java.io.Serializable;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "in.fenvatia.fusionhotspot.server.CaptivePortalServer", f = "CaptivePortalServer.kt", l = {1002, 1015, 1024, 1029}, m = "authorizeGuest")
public final class AuthorizeGuestContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public final CaptivePortalServer this$0;
    public int label;
    public CaptivePortalServer server;
    // Ref.ObjectRef is a mutable box, so any code that captured the box can reassign the value
    // inside it.
    public kotlin.jvm.internal.Ref.ObjectRef sessionA;
    public kotlin.jvm.internal.Ref.ObjectRef sessionB;
    public String guestName;
    public Serializable tempUri;

    // completion is the caller's continuation, and ContinuationImpl passes the final result back
    // to it.
    public AuthorizeGuestContinuation(CaptivePortalServer this$0, kotlin.coroutines.Continuation<? super AuthorizeGuestContinuation> completion) {
        super((kotlin.coroutines.Continuation) completion);
        this.this$0 = this$0;
    }

    public final java.lang.Object invokeSuspend(java.lang.Object $result) {
        this.result = $result;
        // Setting the sign bit of label is the coroutine convention that marks a resumption rather
        // than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.authorizeGuest(null, null, null, this);
    }
}
