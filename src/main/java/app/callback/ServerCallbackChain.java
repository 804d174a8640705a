package app.callback;

import http.ChainHandler;
import http.Pipeline;
import http.Response2;
import http.ResponseHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps both the chain handler and the response handler of a pipeline, so the server callback runs
 * only after a downstream handler reports the work as handled.
 */
public final class ServerCallbackChain implements ResponseHandler, ChainHandler {

    public static final Logger LOGGER = Logger.getLogger(ServerCallbackChain.class.getName());

    public final ServerNotifier server;
    public final ChainHandler nextFilter;
    public final ResponseHandler nextHandler;

    /**
     * The current handlers are read before they are replaced. Reversing these steps would make
     * this object delegate to itself.
     */
    public ServerCallbackChain(ServerNotifier server, Pipeline pipeline) {
        this.server = server;
        this.nextFilter = pipeline.chainHandler;
        this.nextHandler = pipeline.responseHandler;
        pipeline.chainHandler = this;
        pipeline.responseHandler = this;
    }

    public final boolean forwardRequest(Pipeline pipeline, boolean completed) {
        boolean handled = nextFilter != null && ((ServerCallbackChain) nextFilter).forwardRequest(pipeline, completed);
        if (handled) {
            try {
                // A callback failure is only logged and never changes the returned result.
                server.serverCallback();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "exception thrown while calling server callback", e);
            }
        }
        return handled;
    }

    @Override
    public final boolean handleResponse(Pipeline pipeline, Response2 response, boolean isLenient)
            throws IOException {
        // With no downstream handler, or one that returns false, the callback is skipped and false
        // is returned.
        boolean handled = nextHandler != null && nextHandler.handleResponse(pipeline, response, isLenient);
        // Notify the server callback only for 5xx responses
        if (handled && isLenient && response.statusCode / 100 == 5) {
            try {
                server.serverCallback();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "exception thrown while calling server callback", e);
            }
        }
        return handled;
    }
}
