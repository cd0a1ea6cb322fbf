/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One HTTP request on a connection. The listener answers it once, with {@link #a(g)} or
 * {@link #I()}; a second answer is ignored, since the first one has already gone out.
 */
public class e {
    private final String method;
    private final String target;
    private final OutputStream out;
    private boolean answered;

    e(String method, String target, OutputStream out) {
        this.method = method;
        this.target = target;
        this.out = out;
    }

    /** The request target as sent by the client (path and query, still URL-encoded). */
    public String B() {
        return target;
    }

    /** Sends the response; the whole body has been written when this returns. */
    public void a(g response) {
        if (answered) {
            return;
        }
        answered = true;
        try {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(response.status).append(' ')
                    .append(reason(response.status)).append("\r\n");
            head.append("Date: ").append(httpDate()).append("\r\n");
            if (response.contentType != null) {
                head.append("Content-Type: ").append(response.contentType).append("\r\n");
            }
            if (response.length >= 0) {
                head.append("Content-Length: ").append(response.length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method) && response.body != null) {
                copy(response.body, out, response.length);
            }
            out.flush();
        } catch (IOException ex) {
            // The client went away; nothing more can be sent on this connection.
        }
    }

    /** Answers 404 Not Found. */
    public void I() {
        sendError(404);
    }

    boolean isAnswered() {
        return answered;
    }

    void sendError(int status) {
        byte[] text = (status + " " + reason(status) + "\n").getBytes(StandardCharsets.UTF_8);
        g response = new g();
        response.c(status);
        response.g("text/plain; charset=utf-8");
        response.a(text.length);
        response.b(new java.io.ByteArrayInputStream(text));
        a(response);
    }

    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long left = limit;
        while (limit < 0 || left > 0) {
            int want = limit < 0 ? buf.length : (int) Math.min(buf.length, left);
            int n = in.read(buf, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            left -= n;
        }
    }

    private static String httpDate() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(new Date());
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
