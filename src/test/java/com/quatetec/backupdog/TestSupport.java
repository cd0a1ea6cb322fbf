package com.quatetec.backupdog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.quatetec.backupdog.receiver.NetworkChangeReceiver;
import com.quatetec.backupdog.service.PlayMediaFileService;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import device.DeviceStandIn;

/** Shared steps of the tests: Wi-Fi state, permissions as a user grants them, waiting for workers. */
final class TestSupport {

    private TestSupport() {
    }

    static void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The phone's external storage is there, as on a phone with its card in. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Answers the permission dialog with "allow" for everything the app asks. */
    static void grantAllPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
    }

    /** Points the app at the device as MainActivity's message 100 does after discovery. */
    static void useDevice(DeviceStandIn device) {
        CustomApplication.ConnectionSettings settings = CustomApplication.getConnectionSettings();
        settings.host = DeviceStandIn.ADDRESS;
        settings.port = Integer.toString(device.getHttpPort());
        settings.ftpIp = DeviceStandIn.ADDRESS;
        settings.ftpPort = Integer.toString(device.getFtpPort());
    }

    /**
     * A device in front of the stand-in: it passes each call on, but answers a path that is a key
     * of {@code answers} with that body. The app is pointed at it as {@link #useDevice} does.
     */
    static HttpServer answering(DeviceStandIn device, Map<String, String> answers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(DeviceStandIn.ADDRESS, 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (answers.containsKey(path)) {
                body = answers.get(path).getBytes(StandardCharsets.UTF_8);
            } else {
                HttpURLConnection call = (HttpURLConnection) new URL("http://" + DeviceStandIn.ADDRESS + ":"
                        + device.getHttpPort() + exchange.getRequestURI()).openConnection();
                call.setRequestMethod(exchange.getRequestMethod());
                call.setDoOutput(request.length > 0);
                if (request.length > 0) {
                    call.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = call.getOutputStream()) {
                        out.write(request);
                    }
                }
                status = call.getResponseCode();
                try (InputStream in = status < 400 ? call.getInputStream() : call.getErrorStream()) {
                    body = in == null ? new byte[0] : readAll(in);
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        useDevice(device);
        CustomApplication.getConnectionSettings().port = Integer.toString(server.getAddress().getPort());
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Points the app at the device as MainActivity's message 100 does, with the device's SMB login. */
    static void connect(DeviceStandIn device) {
        useDevice(device);
        CustomApplication.getConnectionSettings().username = device.getSmbUser();
        CustomApplication.getConnectionSettings().password = device.getSmbPassword();
    }

    /** The pull-down gesture on a SwipeRefreshLayout: it calls the refresh listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** Clears the app's process-wide state that outlives one test in the same JVM. */
    static void resetApp() {
        MainActivity.stopSearch();
        PlayMediaFileService.stopStreamServer();
        FileUtils.serverPort = 0;   // a server stopped before it had opened may still answer on the old port
        for (BaseActivity activity : BaseActivity.activities) {
            activity.finish();
        }
        BaseActivity.activities.clear();
        CustomApplication.getConnectionSettings().clearSettings();
        CustomApplication.PlaybackState.resetState();
        ReflectionHelpers.setStaticField(NetworkChangeReceiver.class, "connected", false);
        ReflectionHelpers.setStaticField(NetworkChangeReceiver.class, "wasDisconnected", false);
    }
}
