/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/** One HTTP request; the listener answers it once, with {@link #a(g)} or {@link #I()}. */
public class e {
    private final HttpExchange exchange;

    e(HttpExchange exchange) {
        this.exchange = exchange;
    }

    /** The raw request path, still URL-encoded. */
    public String B() {
        return exchange.getRequestURI().getRawPath();
    }

    /** Sends the response; the whole body has been written when this returns. */
    public void a(g response) {
        try {
            if (response.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
            }
            exchange.sendResponseHeaders(response.status, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] buf = new byte[64 * 1024];
                long left = response.length > 0 ? response.length : Long.MAX_VALUE;
                int n;
                while (left > 0 && (n = response.body.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } catch (IOException ex) {
            // The client went away; nothing more can be sent.
        }
    }

    /** Answers 404 Not Found. */
    public void I() {
        try {
            exchange.sendResponseHeaders(404, -1);
        } catch (IOException ex) {
            // The client went away.
        }
    }
}
