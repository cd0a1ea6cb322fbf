/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import java.io.InputStream;

/** A response for {@link e#a(g)}: status, content type, length and body stream. */
public class g {
    int status = 200;
    String contentType;
    long length;            // 0: unknown, the body is then sent chunked until the stream ends
    InputStream body;

    /** Sets the Content-Type. */
    public void g(String contentType) {
        this.contentType = contentType;
    }

    /** Sets the status code. */
    public void c(int status) {
        this.status = status;
    }

    /** Sets the Content-Length; at most this many bytes of the body are sent. */
    public void a(long length) {
        this.length = length;
    }

    /** Sets the body stream; it is read (not closed) while the response is sent. */
    public void b(InputStream body) {
        this.body = body;
    }
}
