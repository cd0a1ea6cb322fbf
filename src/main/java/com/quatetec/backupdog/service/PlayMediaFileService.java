/*
 * Keeps one SmbStreamThread in a static field, started when the service is created and torn down
 * when it is destroyed. NetworkChangeReceiver also calls the static start and stop methods
 * directly.
 */
package com.quatetec.backupdog.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatetec.backupdog.util.SmbStreamThread;

import org.a.a.i;

/**
 * 播放背景服务
 */
public class PlayMediaFileService extends Service {

    private static SmbStreamThread streamThread;

    @Override
    public void onCreate() {
        super.onCreate();
        startStreamServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopStreamServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reuses the existing thread unless there is none or its server object reports isEmpty(); in
     * either case a new thread is created and started.
     */
    public static void startStreamServer() {
        if (streamThread == null || streamThread.getServer().isEmpty()) {
            streamThread = new SmbStreamThread();
            streamThread.start();
        }
    }

    public static void stopStreamServer() {
        if (streamThread != null) {
            i streamServer = streamThread.getServer();
            streamServer.d();
            streamServer.a();
            streamServer.clear();
            // Dropping the reference lets the next startStreamServer call create a fresh thread.
            streamThread = null;
        }
    }

}
