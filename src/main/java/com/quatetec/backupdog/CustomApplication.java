/*
 * Sets up process-wide services when the application starts and exposes them through static
 * members: the application context, one OkHttp builder, the shared connection settings and a VLC
 * instance. onCreate must finish before the static getters are used, because instance and
 * httpClientBuilder stay null until then. Helpers check runtime permissions for an activity, show
 * a toast and request what is missing; another helper restarts the device search screen. Both
 * memory callbacks clear the VLC bitmap cache.
 */
package com.quatetec.backupdog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.quatetec.backupdog.service.PlayMediaFileService;
import com.quatetec.backupdog.util.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.helpers.BitmapCache;

public final class CustomApplication extends Application {

    /**
     * The device's firmware version as MainActivity.applyFirmwareVersion parsed it, kept as plain
     * statics with no synchronization; resetState puts every field back to its initial value.
     */
    public static class PlaybackState {
        public static boolean firmwareUpdateAvailable = false;
        public static boolean appOutdated = false;
        public static String firmwareVersion = null;
        public static int firmwareMajor = 0;
        public static int firmwareMinor = 0;
        public static int firmwarePatch = 0;

        public static void resetState() {
            firmwareUpdateAvailable = false;
            appOutdated = false;
            firmwareVersion = null;
            firmwareMajor = 0;
            firmwareMinor = 0;
            firmwarePatch = 0;
        }
    }

    /**
     * Singleton instance.
     */
    private static CustomApplication instance;

    /**
     * VLC应用实例
     */
    public static VLCApplication vlcApplication;

    /**
     * The builder that every HTTP client is built from.
     */
    private static OkHttpClient.Builder httpClientBuilder;
    private static final ConnectionSettings connectionSettings = new ConnectionSettings();

    /**
     * 初始化应用组件
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getContext returns this application for every later setup step
        // and for the permission helpers.
        instance = this;

        // Configure strict mode for file:// URI exposure.
        configureStrictMode();

        // Load stored samba credentials.
        loadSambaCredentials();

        // Initialize the media play back service.
        startPlaybackService();

        // Initialize HTTP client.
        initHttpClient();

        // Disable DFS at system level.
        disableSmbDfs();

        // Initialize VLC application.
        initVlc();
    }

    /**
     * 监听终止时停止播放服务
     */
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on real devices, so there the
        // playback service is not stopped through this path.
        super.onTerminate();

        // Stop playback service.
        stopPlaybackService();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("VLC/VLCApplication", "System is running low on memory");
        BitmapCache.getInstance().clear();
    }

    @Override
    public void onTrimMemory(int level) {
        // The bitmap cache is cleared at every trim level, not only at the severe ones.
        super.onTrimMemory(level);
        Log.w("VLC/VLCApplication", "onTrimMemory, level: " + level);
        BitmapCache.getInstance().clear();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * The same object for the whole process; callers read and write its public fields directly,
     * with no locking.
     */
    public static ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    /**
     * Each call builds a new client from the shared builder, so every client gets the 45-second
     * timeouts set in initHttpClient. Calling it before onCreate throws a NullPointerException.
     */
    public static OkHttpClient buildHttpClient() {
        return httpClientBuilder.build();
    }

    /**
     * Request all permissions required by the app.
     */
    public static void requestAllPermissions(Activity activity) {
        // Collects each listed permission not yet granted and asks for all of them in one request
        // with code 0. When all are granted, or on API levels below 23, it does nothing.
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        }

        // Activity.requestPermissions exists only from API 23, hence the version guard.
        if ((requiredPermissions.size() > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
            activity.requestPermissions(permissions, 0);
        }
    }

    /**
     * Check the permission of Phone info related.
     */
    public static boolean checkPhoneStatePermission(Activity activity) {
        // The check helpers share one pattern. They return true when every permission they check
        // is granted. Otherwise they show a toast, send an asynchronous request with code 0 and
        // return false, so the caller sees the state from before the user answers. Below API 23 a
        // missing permission still yields the toast and false, but no request.
        boolean gotPermission = true;
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            gotPermission = false;
        }

        if (!gotPermission) {
            String text = activity.getResources().getString(R.string.info_message_need_permission_phone_info);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            if ((!requiredPermissions.isEmpty()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
                activity.requestPermissions(permissions, 0);
            }
        }

        return gotPermission;
    }

    /**
     * Check the permission of read and write storage related.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        // Asks only for the storage permissions that are missing: read granted and write missing
        // leads to a request for write alone, and the method still returns false.
        boolean gotPermission = true;
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            gotPermission = false;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            gotPermission = false;
        }

        if (!gotPermission) {
            String text = activity.getResources().getString(R.string.info_message_need_permission_storage);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            if ((!requiredPermissions.isEmpty()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
                activity.requestPermissions(permissions, 0);
            }
        }

        return gotPermission;
    }

    /**
     * Check the permission for open network connection.
     */
    public static boolean checkInternetPermission(Activity activity) {
        boolean gotPermission = true;
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.INTERNET);
            gotPermission = false;
        }

        if (!gotPermission) {
            String text = activity.getResources().getString(R.string.info_message_need_permission_net);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            if ((!requiredPermissions.isEmpty()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
                activity.requestPermissions(permissions, 0);
            }
        }

        return gotPermission;
    }

    /**
     * Check the permission of Wifi related.
     */
    public static boolean checkWifiPermissions(Activity activity) {
        // Same pattern for the three Wi-Fi permissions, each added only when it is not granted.
        boolean gotPermission = true;
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
            gotPermission = false;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
            gotPermission = false;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
            gotPermission = false;
        }

        if (!gotPermission) {
            String text = activity.getResources().getString(R.string.info_message_need_permission_wifi);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            if ((!requiredPermissions.isEmpty()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
                activity.requestPermissions(permissions, 0);
            }
        }

        return gotPermission;
    }

    /**
     * Restart find BackupDog activity.
     */
    public static void restartFindBackupDog(BaseActivity baseActivity) {
        // Only the last entry of BaseActivity.activities is checked, so a FindBackupDogActivity
        // lower in the stack stays open. The list must hold at least one entry for this get to
        // succeed.
        BaseActivity activity = BaseActivity.activities.get(BaseActivity.activities.size() - 1);
        if (activity instanceof FindBackupDogActivity) {
            activity.finish();
        }

        Intent intent = new Intent(baseActivity, FindBackupDogActivity.class);
        // Request code 0, so the result reaches baseActivity's onActivityResult with that code.
        baseActivity.startActivityForResult(intent, 0);
    }

    /**
     * On API >= 24 set a VM policy that only detects `file://` URI exposure.
     */
    private void configureStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectFileUriExposure();
            // Replaces any VM policy set earlier in the process.
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Load samba credentials from storage.
     */
    private void loadSambaCredentials() {
        // Reads the credentials from the private "data" preferences, defaulting to empty strings
        // when absent. Host and ports are not touched, so isEmpty still returns true after this
        // step.
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        connectionSettings.username = preferences.getString("samba_username", "");
        connectionSettings.password = preferences.getString("samba_password", "");
    }

    /**
     * Start media play back service.
     */
    private void startPlaybackService() {
        startService(new Intent(this, PlayMediaFileService.class));
    }

    /**
     * Stop media play back service.
     */
    private void stopPlaybackService() {
        stopService(new Intent(this, PlayMediaFileService.class));
    }

    /**
     * Init the HTTP client once.
     */
    private void initHttpClient() {
        // Only the builder is stored; clients come from buildHttpClient.
        httpClientBuilder = new OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS);
    }

    /**
     * Force disable DFS at system level.
     */
    private void disableSmbDfs() {
        // A JVM-wide system property read by the jcifs SMB library. It is set in
        // Application.onCreate, which runs before any activity is created.
        System.setProperty("jcifs.smb.client.dfs.disabled","true");
    }

    /**
     * 初始化VLC应用组件
     */
    private void initVlc() {
        // Keeps an instance in the static field and also runs the static init with this
        // application as the context.
        vlcApplication = new VLCApplication();
        VLCApplication.init(this);
    }

    /**
     * The class is designed to store connection settings.
     */
    public static class ConnectionSettings {
        /**
         * Ports are kept as strings and are not parsed here.
         */
        public String host;
        public String ftpIp;
        public String port;
        public String ftpPort;
        public String username;
        public String password;

        /**
         * Afterwards isEmpty returns true, since host becomes null.
         */
        public void clearSettings() {
            host = null;
            ftpIp = null;
            port = null;
            ftpPort = null;
            username = null;
            password = null;
        }

        /**
         * Only host is tested, so the credentials loaded at startup do not make the settings
         * non-empty.
         */
        public boolean isEmpty() {
            return host == null;
        }
    }
}
