/* Stand-in for the embedded HTTP server library (org.a.a.*) that the stream service uses; not the real library. */
package org.a.a;

import java.io.IOException;
import java.util.ArrayList;

/** The list of open servers, with calls that act on all of them. */
public class i extends ArrayList<h> {
    private static final long serialVersionUID = 1L;

    private transient f listener;

    /** Opens one more server on 127.0.0.1 and a free port; true when it is open. */
    public synchronized boolean b() {
        try {
            h server = new h();
            server.setListener(listener);
            add(server);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Sets the request listener of every server (and of those opened later). */
    public synchronized void a(f listener) {
        this.listener = listener;
        for (h server : this) {
            server.setListener(listener);
        }
    }

    /** Starts every server. */
    public synchronized void c() {
        for (h server : this) {
            server.start();
        }
    }

    /** The server at the given index. */
    public synchronized h a(int index) {
        return get(index);
    }

    /** Stops every server: its listening socket closes and open connections are dropped. */
    public synchronized void d() {
        for (h server : this) {
            server.stop();
        }
    }

    /** Lets every server's request threads end. */
    public synchronized void a() {
        for (h server : this) {
            server.close();
        }
    }
}
