/*
 * Runs each NanoHTTPD client connection on a fixed pool of 24 threads and tracks live handlers in
 * a synchronized list. exec registers a handler and submits it, closed unregisters it, and
 * closeAll closes whatever is still registered. Connections beyond 24 wait in the pool's queue.
 */
package app.server;

public final class ExecutorAsyncRunner implements fi.iki.elonen.NanoHTTPD.AsyncRunner {
    public final java.util.concurrent.ExecutorService executor;
    public final java.util.List<fi.iki.elonen.NanoHTTPD.ClientHandler> handlers;

    public ExecutorAsyncRunner() {
        java.util.concurrent.ExecutorService executorService = java.util.concurrent.Executors.newFixedThreadPool(24);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(executorService, "newFixedThreadPool(...)");
        this.executor = executorService;
        this.handlers = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    }

    @Override
    public void closeAll() {
        // Iterates over a copy because closing a handler can lead to closed() removing it from the
        // list during the loop.
        for (fi.iki.elonen.NanoHTTPD.ClientHandler handler : new java.util.ArrayList<>(this.handlers)) {
            handler.close();
        }
    }

    @Override
    public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clientHandler, "clientHandler");
        this.handlers.remove(clientHandler);
    }

    @Override
    public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler code) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
        // Registers before submitting, so a handler that finishes at once is still found and
        // removed by closed.
        this.handlers.add(code);
        this.executor.submit(code);
    }
}
