/* Stand-in for the ftp4j FTP client (it.sauronsoftware.ftp4j.FTPClient) used by the firmware upload; not the real library. It hands on to commons-net's FTPClient. */
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/** Plain-FTP client over commons-net, in passive mode. Failures are reported as IOException. */
public class FTPClient {
    /** Plain FTP, no TLS (the only security mode this stand-in has). */
    public static final int SECURITY_FTP = 0;
    /** Binary transfers. */
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private int type = -1;

    public void setSecurity(int security) {
        if (security != SECURITY_FTP) {
            throw new IllegalArgumentException("only SECURITY_FTP is supported");
        }
    }

    /** Connects and checks the server's greeting. */
    public void connect(String host, int port) throws IOException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("already connected");
        }
        ftp.setConnectTimeout(15000);
        ftp.connect(host, port);
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            String text = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException("FTP server refused connection: " + text);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        checkConnected();
        if (!ftp.login(user, password)) {
            throw new IOException("FTP login failed: " + ftp.getReplyString());
        }
    }

    /** Sets the transfer type used by later transfers; only TYPE_BINARY is supported. */
    public void setType(int type) {
        if (type != TYPE_BINARY) {
            throw new IllegalArgumentException("only TYPE_BINARY is supported");
        }
        this.type = type;
    }

    public void changeDirectory(String path) throws IOException {
        checkConnected();
        if (!ftp.changeWorkingDirectory(path)) {
            throw new IOException("FTP CWD " + path + " failed: " + ftp.getReplyString());
        }
    }

    /**
     * Stores the stream as fileName in the current directory. restartAt &gt; 0 resumes the remote
     * file at that offset; streamOffset bytes of the stream are skipped first. The stream is not
     * closed. The listener is not used (the app passes null).
     */
    public void upload(String fileName, InputStream in, long restartAt, long streamOffset,
                       FTPDataTransferListener listener) throws IOException {
        checkConnected();
        long toSkip = streamOffset;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("stream ended before offset " + streamOffset);
                }
                skipped = 1;
            }
            toSkip -= skipped;
        }
        if (type == TYPE_BINARY) {
            applyType();
        }
        ftp.setRestartOffset(restartAt > 0 ? restartAt : 0);
        if (!ftp.storeFile(fileName, in)) {
            throw new IOException("FTP upload of " + fileName + " failed: " + ftp.getReplyString());
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    /** Closes the connection, sending QUIT first when sendQuitCommand is true. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        checkConnected();
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    private void applyType() throws IOException {
        if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new IOException("FTP TYPE I failed: " + ftp.getReplyString());
        }
    }

    private void checkConnected() {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("not connected");
        }
    }
}
