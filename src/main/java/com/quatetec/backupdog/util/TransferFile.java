/*
 * Copies a FileItem's name, path, type, size and time, and tracks how far its transfer has got
 * through onProgress. copy passes this object to FileManager.uploadFileSimple.
 */
package com.quatetec.backupdog.util;

import com.quatetec.backupdog.module.FileManager;

public class TransferFile extends FileItem implements ProgressListener {

    private long bytesDone;
    private int percent;

    //0: 不开始 1: 开始下载
    private int state;

    private FileManager fileManager;

    public TransferFile(FileItem file) {
        super(file.getName(), file.getPath(), file.isRegularFile());
        // Needed because the three-argument super constructor sets neither size nor time.
        setSize(file.getSize());
        setLastModified(file.getLastModified());
        fileManager = new FileManager();
        percent = 0;
        state = 0;
    }

    @Override
    public void onProgress(long totalLength, long byteCount) {
        // byteCount is added to a running total: with totalLength 2000, two calls of 500 give 1000
        // bytes and 50 percent. A zero total gives 0 percent.
        bytesDone += byteCount;
        if (totalLength != 0) {
            percent = (int) (bytesDone * 100 / totalLength);
        }else{
            percent=0;
        }
        state = 1;
    }

    public FileItem copy(String srcFilePath, String dstDir) {
        return fileManager.uploadFileSimple(this, srcFilePath, dstDir);
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public int getPercent() {
        return percent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

}
