/*
 * Static helpers for the file screens: MIME lookup by extension, a cache key hashed from a file's
 * path, size and time, size formatting and parsing in steps of 1024, and sharing files through a
 * send intent. It also holds shared public values, among them the address and port that
 * SmbStreamThread.run stores.
 */
package com.quatetec.backupdog.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quatetec.backupdog.module.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FileUtils {

    /**
     * These defaults remain until SmbStreamThread.run assigns new values. run returns without
     * assigning them if its polling loop gives up.
     */
    public static String serverAddress = "127.0.0.1";
    public static int serverPort = 0;
    public static String totalSpace = "0";
    public static String freeSpace = "0";

    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>() {
        {
            // 应用文件
            put(".apk", "application/vnd.android.package-archive");
            // 音频文件
            put(".mp3", "audio/x-mpeg");
            put(".wav", "audio/x-wav");
            put(".wma", "audio/x-ms-wma");
            // 文本文件
            put(".txt", "text/plain");
            put(".xml", "text/plain");
            put(".ini", "text/plain");
            put(".log", "text/plain");
            put(".js", "text/plain");
            put(".css", "text/plain");
            put(".json", "text/plain");
            // 网页文件
            put(".htm", "text/html");
            put(".html", "text/html");
            // 电子书文件
            put(".pdf", "application/pdf");
            // 压缩文件
            put(".zip", "application/x-zip-compressed");
            put(".rar", "application/x-rar-compressed");
            put(".7z", "application/x-7z-compressed");
            // office文件
            put(".doc", "application/msword");
            put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            put(".xls", "application/vnd.ms-excel");
            put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            put(".ppt", "application/vnd.ms-powerpoint");
            put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            put(".pps", "application/vnd.ms-powerpoint");
            put(".ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
            // 任意文件
            put("", "*/*");
        }
    };

    /**
     * 获取文件mimeType
     */
    public static String getMimeType(String filePath) {
        String mime = "*/*";
        try {
            String extension = filePath.substring(
                    filePath.lastIndexOf('.'),
                    filePath.length()).toLowerCase();
            mime = MIME_TYPES.get(extension);
            if (mime == null)
                mime = "*/*";
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return mime;
    }

    /**
     * 计算文件MD5
     */
    public static String computeHash(File file) {
        String md5 = null;
        // Directories and missing files get null, which FileItem.getThumbnailPath passes on.
        if (!file.isFile()) {
            return md5;
        }
        String filePath = null;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            filePath = file.getPath();
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest covers path, length and modification time rather than the contents. It is
            // cheap to compute and changes whenever the file's size or timestamp changes.
            byte[] md5Bytes = md.digest((filePath + "-" + file.length() + "-" + file.lastModified()).getBytes("UTF-8"));
            BigInteger bi = new BigInteger(1, md5Bytes);
            md5 = bi.toString(16);
            // BigInteger drops leading zero digits, so the hex text is left-padded to 32
            // characters. A digest whose first byte is 0x0f prints 31 digits and gets one leading
            // 0.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * 格式化文件大小
     */
    public static String formatSize(long sizeBytes) {
        DecimalFormat formater = new DecimalFormat("0.00");
        String size = "";
        double dsize = sizeBytes;
        int unit = 0;
        // Divides by 1024 at most three times, so anything from 1 TB up stays in GB: 5 TB shows as
        // "5120.00 GB". A negative input skips the loop and keeps the B suffix.
        while (dsize >= 1024) {
            dsize = dsize / 1024;
            unit++;
            if (unit == 3) {
                break;
            }
        }
        // DecimalFormat uses the default locale, so the decimal separator may be a comma.
        size = formater.format(dsize);
        switch (unit) {
            case 0:
                size += " B";
                break;
            case 1:
                size += " KB";
                break;
            case 2:
                size += " MB";
                break;
            case 3:
                size += " GB";
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * 解析文件大小
     */
    public static long parseSize(String sizeText) {
        String size = sizeText.toLowerCase().replace(" ", "");
        double unit = 1;
        // The plain "b" test comes last because "kb", "mb" and "gb" also end in "b". For example,
        // "1.5 KB" becomes "1.5kb", takes unit 1024 and parses to 1536.
        if (size.endsWith("kb")) {
            unit = 1024;
            size = size.replace("kb", "");
        } else if (size.endsWith("k")) {
            unit = 1024;
            size = size.replace("k", "");
        } else if (size.endsWith("mb")) {
            unit = 1024 * 1024;
            size = size.replace("mb", "");
        } else if (size.endsWith("m")) {
            unit = 1024 * 1024;
            size = size.replace("m", "");
        } else if (size.endsWith("gb")) {
            unit = 1024 * 1024 * 1024;
            size = size.replace("gb", "");
        } else if (size.endsWith("g")) {
            unit = 1024 * 1024 * 1024;
            size = size.replace("g", "");
        } else if (size.endsWith("b")) {
            unit = 1;
            size = size.replace("b", "");
        }
        // The cast truncates toward zero. Text that is not a number once the unit is removed
        // throws NumberFormatException, which is not caught.
        return (long) (unit * Double.parseDouble(size));
    }


    /**
     * Shares files the way QRCodeActivity shares its image: one with ACTION_SEND, several with
     * ACTION_SEND_MULTIPLE, as EXTRA_STREAM.
     */
    public static void shareFiles(Activity activity, ArrayList<FileItem> items) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (FileItem item : items) {
            String path = item.getPath();
            // SMB paths are passed as parsed URIs and local paths as file URIs.
            uris.add(FileManager.isSmbPath(path) ? Uri.parse(path) : Uri.fromFile(new File(path)));
        }
        Intent shareIntent = new Intent();
        shareIntent.setType("*/*");
        // An empty list takes the else branch and sends ACTION_SEND_MULTIPLE with no streams.
        if (uris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        activity.startActivity(shareIntent);
    }
}
