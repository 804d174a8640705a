package app.server;

import fi.iki.elonen.NanoHTTPD;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.Continuation;

@DebugMetadata(c = "in.fenvatia.fusionhotspot.server.PmsEdgeHandler", f = "PmsEdgeHandler.kt", l = {142}, m = "verifyHmac")
public final class PmsEdgeHandler$verifyHmac$1 extends ContinuationImpl {
    public PmsEdgeHandler L$0;
    public NanoHTTPD.IHTTPSession L$1;
    public String L$2;
    public String L$3;
    public String L$4;
    public String L$5;
    public String L$6;
    public Object result;
    public int label;
    public final PmsEdgeHandler this$0;

    public PmsEdgeHandler$verifyHmac$1(PmsEdgeHandler pmsEdgeHandler, Continuation<? super PmsEdgeHandler$verifyHmac$1> continuation) {
        super((Continuation) continuation);
        this.this$0 = pmsEdgeHandler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on label marks this call as a resume before verifyHmac is re-entered with
        // this object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.verifyRequest(null, null, null, this);
    }
}
