/*
 * Holds the display data for one local or SMB directory entry. This covers its name, its path, its
 * size and modification time with preformatted text, a kind taken from the name's extension,
 * selection and check flags, and an optional thumbnail. Each constructor fills these from a File,
 * an SmbFile or raw values, and appends "/" to any directory path. Size and time go through
 * setSize and setLastModified, which keep the formatted text in step with the numbers. The
 * thumbnail cache path and the MIME type are derived through FileUtils.
 */
package com.quatetec.backupdog.util;

import android.graphics.Bitmap;

import com.quatetec.backupdog.CustomApplication;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileItem implements Serializable {

    private String name = "";
    private String path = "";
    /**
     * Stays 0 for directories because setSize ignores the value when regularFile is false. After
     * the three-argument constructor alone, size and lastModified stay 0 and sizeText and dateText
     * stay empty, since it calls neither setter; TransferFile sets them afterwards.
     */
    private long size;
    private String sizeText = "";
    private long lastModified;
    private String dateText = "";
    private boolean regularFile;

    private Bitmap thumbnail;
    private boolean selected;
    private boolean checked;

    public FileItem(File file) {
        name = file.getName();
        try {
            // The canonical path resolves symbolic links and . or .. segments. On IOException the
            // plain path is used instead.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            path = file.getPath();
        }
        // Must be set before setSize below, which reads it. A path that does not exist is not a
        // file, so it is treated as a directory: its length and time are both 0 and the path gets
        // a trailing slash.
        regularFile = file.isFile();
        // For example, /sdcard/DCIM becomes /sdcard/DCIM/.
        if (!regularFile && !path.endsWith("/")) {
            path += "/";
        }
        setSize(file.length());
        setLastModified(file.lastModified());
    }

    public FileItem(SmbFile smbFile) {
        name = smbFile.getName();
        path = smbFile.getCanonicalPath();
        try {
            regularFile = smbFile.isFile();
        } catch (SmbException se) {
            se.printStackTrace();
            // If the type query fails, the entry is treated as a file, so it gets no trailing
            // slash and shows a size.
            regularFile = true;
        }
        if (!regularFile && !path.endsWith("/")) {
            path += "/";
        }
        // A failure in either call resets both values to 0. For a file, setSize(0) then shows
        // "0.00 B".
        try {
            setSize(smbFile.length());
            setLastModified(smbFile.lastModified());
        } catch (SmbException se) {
            se.printStackTrace();
            setSize(0);
            setLastModified(0);
        }
    }

    public FileItem(String fileName, String fullPath, boolean isFile) {
        name = fileName;
        path = fullPath;
        regularFile = isFile;
        if (!regularFile && !path.endsWith("/")) {
            path += "/";
        }
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }

    public String getPath() {
        return path != null ? path : "";
    }

    public String getName() {
        return name != null ? name : "";
    }

    public long getSize() {
        return size;
    }

    public String getSizeText() {
        return sizeText != null ? sizeText : "";
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getDateText() {
        return dateText;
    }

    /**
     * For a file this stores the size and its text, so 1536 gives "1.50 KB". For a directory the
     * text is emptied and the stored size is left unchanged.
     */
    public void setSize(long size) {
        if (!regularFile) {
            sizeText = "";
        } else {
            this.size = size;
            sizeText = FileUtils.formatSize(this.size);
        }
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
        // Formatted in the device's default time zone and locale. A value of 0 yields the epoch
        // instant, not an empty text.
        dateText = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(this.lastModified));
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
    }

    /**
     * The cache file name is the hash of path, length and modification time, so a changed file
     * gets a new name. The result is null when computeHash returns null, for example for a
     * directory or a missing file.
     */
    public String getThumbnailPath() {
        String thumbnailFolder = CustomApplication.getContext().getExternalCacheDir() + File.separator + "thumbnail/";
        String thumbnailPath = null;
        String hashcode = FileUtils.computeHash(new File(path));
        if (hashcode != null) {
            thumbnailPath = thumbnailFolder + hashcode;
        }
        return thumbnailPath;
    }

    public boolean isRegularFile() {
        return regularFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The first matching test wins, in the order shown. Names with none of the listed extensions
     * give "other".
     */
    public String getKind() {
        if (!regularFile) {
            return " directory";
        }
        if (isImage(name)) {
            return "image";
        }
        if (isAudio(name)) {
            return "audio";
        }
        if (isVideo(name)) {
            return "video";
        }
        if (isText(name)) {
            return "text";
        }
        if (isArchive(name)) {
            return "compressed";
        }
        if (isPdf(name)) {
            return "pdf";
        }
        if (isWord(name)) {
            return "ms-doc";
        }
        if (isExcel(name)) {
            return "ms-xls";
        }
        if (isPowerPoint(name)) {
            return "ms-ppt";
        }
        return "other";
    }

    /**
     * Uses the name rather than the path, so dots in folder names cannot be taken for the
     * extension.
     */
    public String getMimeType() {
        return FileUtils.getMimeType(name);
    }

    /**
     * Case-insensitive suffix match: "Photo.JPG" counts, but "photo.jpeg" does not because .jpeg
     * is not listed. The other helpers below follow the same pattern.
     */
    private boolean isImage(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".jpg", ".png", ".bmp", ".gif",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudio(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".mp3", ".wav", ".wma",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isVideo(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".mp4", ".avi", ".rmvb", ".mkv", ".wmv", ".mpg", ".flv", ".mov"};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isText(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        // A name ending in .json does not end in .js, so both need their own entries.
        String[] extens = new String[]{".txt", ".xml", ".ini", ".log", ".js", ".css", ".json"};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPdf(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".pdf"};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isArchive(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".rar", ".zip", ".7z",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWord(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".doc", ".docx",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcel(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".xls", ".xlsx",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPowerPoint(String fileName) {
        String fileLowerName = fileName.toLowerCase();
        String[] extens = new String[]{".ppt", ".pptx", ".pps", ".ppsx",};
        for (String ext : extens) {
            if (fileLowerName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

}
