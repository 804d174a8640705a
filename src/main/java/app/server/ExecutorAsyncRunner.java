package app.server;

/**
 * Runs client handlers on a fixed pool of 24 threads; further connections queue instead of each
 * getting a thread.
 */
public final class ExecutorAsyncRunner implements fi.iki.elonen.NanoHTTPD.AsyncRunner {
    public final java.util.concurrent.ExecutorService executor;
    public final java.util.List<fi.iki.elonen.NanoHTTPD.ClientHandler> handlers;

    public ExecutorAsyncRunner() {
        java.util.concurrent.ExecutorService executorService = java.util.concurrent.Executors.newFixedThreadPool(24);
        e6.j_2.e("newFixedThreadPool(...)", executorService);
        this.executor = executorService;
        this.handlers = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    }

    @Override
    public void closeAll() {
        // Iterates over a copy because closed() removes handlers from the list while this loop may
        // still be running.
        for (fi.iki.elonen.NanoHTTPD.ClientHandler handler : new java.util.ArrayList<>(this.handlers)) {
            handler.close();
        }
    }

    @Override
    public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
        e6.j_2.f("clientHandler", clientHandler);
        this.handlers.remove(clientHandler);
    }

    @Override
    public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler code) {
        e6.j_2.f("code", code);
        e.t_2 task = new e.t_2(this, 9, code);
        this.executor.submit(task);
    }
}
