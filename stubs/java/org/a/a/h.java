/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** One JDK HttpServer on 127.0.0.1 at a free port; each request runs on its own pooled thread. */
public class h {
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile f listener;

    h() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "http-stream");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    listener.a(new e(exchange));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** The address the server listens on. */
    public String b() {
        return server.getAddress().getAddress().getHostAddress();
    }

    /** The port the server listens on. */
    public int c() {
        return server.getAddress().getPort();
    }

    void setListener(f listener) {
        this.listener = listener;
    }

    void start() {
        server.start();
    }

    /** Closes the listening socket and drops the open connections. */
    void stop() {
        server.stop(0);
    }

    /** Lets the request threads end. */
    void close() {
        executor.shutdown();
    }
}
