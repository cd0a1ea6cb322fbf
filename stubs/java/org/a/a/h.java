/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One HTTP/1.1 server listening on 127.0.0.1 at a free port. One thread accepts, one thread
 * serves each connection (a single request, then "Connection: close").
 */
public class h {
    private static final int MAX_LINE = 8192;
    private static final int MAX_HEADERS = 100;

    private final ServerSocket socket;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile f listener;
    private volatile boolean running;
    private Thread acceptThread;

    h() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(500); // lets the accept loop notice stop()
    }

    /** The address the server listens on. */
    public String b() {
        return socket.getInetAddress().getHostAddress();
    }

    /** The port the server listens on. */
    public int c() {
        return socket.getLocalPort();
    }

    void setListener(f listener) {
        this.listener = listener;
    }

    /** Starts accepting connections (once). */
    synchronized void start() {
        if (acceptThread != null || socket.isClosed()) {
            return;
        }
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "http-accept-" + c());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Stops accepting and drops the open connections. */
    void stop() {
        running = false;
        Socket[] open;
        synchronized (connections) {
            open = connections.toArray(new Socket[0]);
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    /** Releases the listening socket. */
    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (running && !socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (SocketTimeoutException timeout) {
                continue;
            } catch (IOException ex) {
                break; // socket closed
            }
            if (!running) {
                closeQuietly(client);
                break;
            }
            connections.add(client);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(client);
                    } finally {
                        connections.remove(client);
                        closeQuietly(client);
                    }
                }
            }, "http-conn-" + c());
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // Headers are read to the blank line; none of them changes the answer here.
            for (int count = 0; ; count++) {
                String header = readLine(in);
                if (header == null || header.isEmpty()) {
                    break;
                }
                if (count >= MAX_HEADERS) {
                    new e("GET", "", out).sendError(400);
                    return;
                }
            }

            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                new e("GET", "", out).sendError(400);
                return;
            }
            String method = parts[0].toUpperCase(java.util.Locale.ROOT);
            e request = new e(method, pathOf(parts[1]), out);
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                request.sendError(501);
                return;
            }
            f current = listener;
            try {
                if (current != null) {
                    current.a(request);
                }
            } catch (RuntimeException ex) {
                // falls through to the 500 below if nothing was sent yet
            }
            if (!request.isAnswered()) {
                request.sendError(current == null ? 404 : 500);
            }
        } catch (IOException ex) {
            // connection dropped or timed out
        }
    }

    /** Reduces an absolute-form target ("http://host:port/path?q") to its path and query. */
    private static String pathOf(String target) {
        int scheme = target.indexOf("://");
        if (scheme > 0 && !target.startsWith("/")) {
            int slash = target.indexOf('/', scheme + 3);
            return slash < 0 ? "/" : target.substring(slash);
        }
        return target;
    }

    /** Reads one CRLF- (or LF-) terminated line; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > MAX_LINE) {
                throw new IOException("request line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
