/*
 * Holds the state of a suspended verifyHmac call on a PmsEdgeHandler. The fields keep the request
 * values across the suspension point, and invokeSuspend resumes the call by going back into
 * verifyRequest.
 */
package app.server;

import fi.iki.elonen.NanoHTTPD;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.Continuation;

@DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {142}, m = "verifyHmac")
public final class VerifyHmacContinuation extends ContinuationImpl {
    public PmsEdgeHandler handler;
    public NanoHTTPD.IHTTPSession session;
    public String body;
    public String hmacSecret;
    public String apiKey;
    public String timestamp;
    public String signature;
    // The value the suspension resumed with. It is stored before re-entry so verifyRequest can
    // read it.
    public Object result;
    // Marks the resume point inside verifyRequest. It also carries the sign-bit flag that
    // invokeSuspend sets.
    public int label;
    public final PmsEdgeHandler this$0;

    public VerifyHmacContinuation(PmsEdgeHandler handler, Continuation<? super VerifyHmacContinuation> continuation) {
        super((Continuation) continuation);
        this.this$0 = handler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks this call as a resume before verifyRequest is re-entered with
        // this object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.verifyRequest(null, null, null, this);
    }
}
