/*
 * Progress callback; TransferFile adds each byteCount to a running total.
 */
package com.quatetec.backupdog.util;

public interface ProgressListener {
    void onProgress(long totalLength, long byteCount);
}
