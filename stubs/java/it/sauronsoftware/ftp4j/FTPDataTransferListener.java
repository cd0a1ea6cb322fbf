/* Stand-in for the ftp4j library's transfer listener (it.sauronsoftware.ftp4j) used by the firmware upload; not the real library. */
package it.sauronsoftware.ftp4j;

/**
 * Type of the listener argument of {@link FTPClient#upload}. The app only ever passes null,
 * so this stand-in declares no callbacks.
 */
public interface FTPDataTransferListener {
}
