/*
 * Turns Wi-Fi state broadcasts into start and stop actions for device search and the SMB stream
 * thread. A CONNECTED state with a real SSID schedules a Timer that, 500 ms later and on the
 * timer's own thread, calls MainActivity.searchDogs and PlayMediaFileService.startStreamServer. A
 * DISCONNECTED state cancels that timer if it is still waiting and runs the teardown in
 * handleDisconnect. The static connected and wasDisconnected flags let each transition act once,
 * so repeated broadcasts of the same state do nothing until the opposite state arrives.
 */
package com.quatetec.backupdog.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.MainActivity;
import com.quatetec.backupdog.service.PlayMediaFileService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络监听，WIFI热点连接和断开监听
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so the flags are shared by every receiver instance. connected is set on an acted-on
     * CONNECTED and cleared on an acted-on DISCONNECTED; wasDisconnected does the reverse.
     */
    private static boolean connected = false;
    private static boolean wasDisconnected = false;
    /**
     * Holds the timer of the delayed start so handleDisconnect can cancel it. connected blocks a
     * new start until a disconnect, and each disconnect cancels and clears this field, so at most
     * one start is scheduled at a time.
     */
    private static Timer startTimer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                //连接热点
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // A CONNECTED state reported with the SSID placeholder leaves both flags
                    // untouched, so a later report with a real SSID still triggers the start.
                    if (!"<unknown ssid>".equals(info.getExtraInfo())) {
                        if (connected) {
                            return;
                        } else {
                            connected = true;
                            wasDisconnected = false;
                            scheduleDelayedStart();
                            return;
                        }
                    }
                }
                //断开热点
                else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    // wasDisconnected starts false, so the first DISCONNECTED ever received is
                    // acted on even if no connection was counted before it.
                    if (wasDisconnected) {
                        return;
                    } else {
                        connected = false;
                        wasDisconnected = true;
                        handleDisconnect();
                    }
                }

            }

        }
    }

    /**
     * 网络切换，延时500毫秒后处理
     */
    private void scheduleDelayedStart() {
        final Timer timer = new Timer();
        startTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends after this one task.
                timer.cancel();
                //搜索设备
                MainActivity.searchDogs(null, 5);
                //启动SMB流服务
                PlayMediaFileService.startStreamServer();
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * 网络断开，清空设备，停止搜索，关闭VLC，停止SMB流服务
     */
    private void handleDisconnect() {
        // A start still waiting for its 500 ms does not run after the disconnect.
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        // The settings are cleared, and code 102 is sent to the other activities, only when
        // something was stored.
        if (!CustomApplication.getConnectionSettings().isEmpty()) {
            CustomApplication.getConnectionSettings().clearSettings();
            MainActivity.sendToOtherActivities(102);
        }

        CustomApplication.vlcApplication.close();
        MainActivity.stopSearch();
        PlayMediaFileService.stopStreamServer();
    }

}
