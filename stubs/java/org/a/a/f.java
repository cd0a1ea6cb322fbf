/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

/** Request listener: the server calls {@link #a(e)} once for every request it receives. */
public interface f {
    void a(e request);
}
