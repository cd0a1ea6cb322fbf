package com.quatetec.backupdog.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.a.a.e;
import org.a.a.f;
import org.a.a.g;
import org.a.a.i;

/**
 * Smb文件流服务
 */
public class SmbStreamThread extends Thread implements f {

    //Ip服务对象
    private i server = new i();

    private String pendingPath = null;


    public i getServer() {
        return server;
    }

    /**
     * 启动服务
     */
    @Override
    public void run() {
        super.run();
        int count = 0;
        i httpServer = getServer();
        // Polls server.b() up to 101 times with no pause. If it is still false, run returns
        // without calling a or c and without setting the FileUtils fields.
        while (!httpServer.b()) {
            count++;
            if (count > 100) {
                return;
            }
        }
        httpServer.a(this);
        httpServer.c();
        FileUtils.serverAddress = httpServer.a(0).b();
        FileUtils.serverPort = httpServer.a(0).c();
    }


    /**
     * 处理流服务请求，返回文件流
     */
    @Override
    public void a(e session) {
        String fileUri = session.B();
        if (!fileUri.startsWith("/smb")) {
            session.I();
        } else {
            String filePath = fileUri;
            try {
                filePath = URLDecoder.decode(fileUri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "smb://" + filePath.substring(5);
            // Anything from the first & onward is cut off, so ".../a.mp3&x=1" opens a.mp3.
            int pos = url.indexOf("&");
            if (pos != -1) {
                url = url.substring(0, pos);
            }
            try {
                SmbFile smbFile = new SmbFile(url);
                long fileSize = smbFile.length();
                String mimeTypeStr = FileUtils.getMimeType(url);
                InputStream fileStream = new BufferedInputStream(new SmbFileInputStream(smbFile));
                // getMimeType never returns an empty string, so in practice the file length alone
                // decides, and a zero-length file is refused.
                if (fileSize > 0 && mimeTypeStr.length() > 0) {
                    g response = new g();
                    response.g(mimeTypeStr);
                    response.c(200);
                    response.a(fileSize);
                    response.b(fileStream);
                    session.a(response);
                    fileStream.close();
                } else {
                    session.I();
                }
            } catch (MalformedURLException me) {
                session.I();
            } catch (SmbException se) {
                session.I();
            } catch (IOException io) {
                session.I();
            }
        }
    }
}
