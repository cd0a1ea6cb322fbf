/*
 * Main screen of an Android client that finds a backup device on the local Wi-Fi by UDP multicast,
 * shows the phone's storage, and copies the phone's DCIM folder to a storage device on it. On
 * create, searchDogs starts a static receiver thread and a timer that sends search probes, and
 * MainHandler turns each reply (message 100) into shared connection settings, a firmware check and
 * a time sync. The backup button fetches the device's storage list (message 1), the user picks a
 * target in chooseBackupPath, and BackupTask walks DCIM and queues every file on a single-thread
 * pool. Copy jobs report thumbnails and counts back through the handler (messages 200 and 201),
 * which drive the in-screen progress layout and a system notification. The receiver and timer are
 * static, so one search runs at a time for the whole app.
 */
package com.quatetec.backupdog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.gelitenight.waveview.library.WaveView;
import com.quatetec.backupdog.adapter.FileListAdapter;
import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.TransferFile;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.StorageDevice;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background threads never touch views directly; every UI change goes through the handler created
 * in onCreate, whose message codes are handled in MainHandler.
 */
public class MainActivity extends BaseActivity {
    private RelativeLayout backupTaskLayout;
    private TextView backupInfoText;
    private ProgressBar backupProgressBar;
    private ImageView backupFileIcon;

    private BackupTask backupTask;
    private ProgressDialog progressDialog;
    /**
     * Local folder to back up, set to the storage root plus "DCIM/" when the backup button is
     * pressed and passed to BackupTask as its first parameter.
     */
    private String sourcePath;
    private String backupFolderPath; // destination folder on the backup dog
    /**
     * Quoted, human-readable form of the target folder built in chooseBackupPath from the device
     * title, folder name, device name and IMEI.
     */
    private String backupFolderDisplay;
    /**
     * Filled by MainHandler case 1 from the device's "hdd" and "sd" arrays; cleared before each
     * device-list request because case 1 only appends.
     */
    private ArrayList<StorageDevice> storageDevices = new ArrayList<>();
    /**
     * One TransferFile per queued copy, exposed through getBackupFiles. This class only adds to
     * it, so entries from earlier backups stay in the list.
     */
    private ArrayList<TransferFile> backupFiles = new ArrayList<>();

    /**
     * Static so that searchDogs and stopSearch, which are static and called from other activities,
     * share one listener; startReceiver stops any previous one before replacing it.
     */
    private static MulticastReceiver receiver;
    /**
     * Also static and shared; it is nulled both by stopSearch and by the timer task itself once
     * maxCount probes have been sent.
     */
    private static Timer searchTimer;//定时搜索计时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView imageViewBackground = (ImageView) findViewById(R.id.imageView_main);
        imageViewBackground.setImageBitmap(SplashActivity.loadBitmap(this, R.drawable.background_main));

        // Created before searchDogs and the permission request so that replies from the receiver
        // thread already have a handler to post to.
        handler = new MainHandler(this);

        bindViews();

        CustomApplication.requestAllPermissions(this);

        // A limit of 10 means the timer sends at most ten probes, about one per second, before
        // posting message 101 to report that no device answered.
        searchDogs(handler,10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The search state is static, so this also stops a search that another activity started
        // through searchDogs.
        stopSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume so the free-space figures and wave level reflect changes made
        // while another screen was open.
        refreshStorageInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with RESULT_OK is the only result handled; it triggers a device time
        // check in the background.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            checkDogTime(this);
        }
    }

    public void onClickExplorePhotos(View view) {
        // Each check is evaluated in order and stops at the first false; if the external storage
        // is not mounted, getStoragePath returns null and nothing is opened.
        if (CustomApplication.checkStoragePermissions(this) && CustomApplication.checkPhoneStatePermission(this) && CustomApplication.checkWifiPermissions(this)) {
            String path = getStoragePath();
            if (path != null) {
                Intent intent = new Intent(this, ClassifiedFileExplorerActivity.class);
                intent.putExtra("path", path + "DCIM/");
                intent.putExtra("show_type", 0); // show photos
                startActivity(intent);
            }
        }
    }

    public void onClickExploreVideos(View view) {
        if (CustomApplication.checkStoragePermissions(this) && CustomApplication.checkPhoneStatePermission(this) && CustomApplication.checkWifiPermissions(this)) {
            String path = getStoragePath();
            if (path != null) {
                Intent intent = new Intent(this, ClassifiedFileExplorerActivity.class);
                intent.putExtra("path", path + "DCIM/");
                intent.putExtra("show_type", 1); // show videos
                startActivity(intent);
            }
        }
    }

    public void onClickBackUpLocalFiles(View view) {
        // A new backup can start only when none exists or the previous BackupTask has finished;
        // while one runs, this click does nothing.
        if (backupTask == null || backupTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            if (CustomApplication.checkInternetPermission(this) && CustomApplication.checkStoragePermissions(this) && CustomApplication.checkPhoneStatePermission(this) && CustomApplication.checkWifiPermissions(this)) {
                String path = getStoragePath();
                if (path != null) {
                    // Skips the request when a device-list fetch is already running, so at most
                    // one list request is outstanding at a time.
                    if (!DeviceViewActivity.DeviceListTask.isRunning()) {
                        sourcePath = path + "DCIM/";
                        storageDevices.clear();

                        // Not cancelable by back press; the only way out is the cancel button,
                        // which stops the list task. MainHandler dismisses it in case 1 on success
                        // and in case -1 on failure.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getResources().getString(R.string.info_message_loading));
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getResources().getString(R.string.button_confirm_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DeviceViewActivity.DeviceListTask.cancel();
                                        dialog.dismiss();
                                    }
                                });
                        progressDialog.show();

                        // The task runs on its own thread and receives this activity's handler;
                        // MainHandler case 1 then reads a JSON object with "hdd" and "sd" arrays
                        // from msg.obj.
                        DeviceViewActivity.DeviceListTask deviceListTask = new DeviceViewActivity.DeviceListTask(handler);
                        new Thread(deviceListTask, "GetBackupDogDeviceListRunnable").start();
                    }
                }
            }
        }
    }

    public void onClickSettings(View view) {
        if (CustomApplication.checkStoragePermissions(this) && CustomApplication.checkPhoneStatePermission(this) && CustomApplication.checkWifiPermissions(this)) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    }

    public void onClickBackupList(View view) {
        Intent intent = new Intent(MainActivity.this, BackupListActivity.class);
        startActivity(intent);
    }

    public void onClickDeviceView(View view) {
        Intent intent = new Intent(MainActivity.this, DeviceViewActivity.class);
        intent.putExtra("device_type", "local");
        startActivity(intent);
    }

    /**
     * Returns the external storage root with a trailing "/" so callers can append "DCIM/"
     * directly, or null when the storage is not mounted.
     */
    public static String getStoragePath() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory().getPath() + "/"
                : null;
    }

    /**
     * Runs on a new thread because DeviceApi calls go over the network. It reads the device clock
     * and, when it differs from the phone by more than five minutes, pushes the phone time to the
     * device.
     */
    public static void checkDogTime(final BaseActivity activity) {
        new Thread("CheckBackupDogTime") {
            DeviceApi deviceApi = new DeviceApi();

            @Override
            public void run() {
                DeviceApi.ApiResult result = deviceApi.getTime();
                // A null result or code -1 is treated as no answer and ends the thread quietly, as
                // do JSON errors and any non-200 resp_status.
                if (result != null && result.code != -1) {
                    try {
                        JSONObject response = new JSONObject(result.body);
                        int resp_code = response.getInt("resp_status");
                        if (resp_code == 200) {
                            int year = response.getInt("year");
                            int month = response.getInt("month");
                            int day = response.getInt("day");
                            int hour = response.getInt("hour");
                            int min = response.getInt("min");
                            int sec = response.getInt("sec");
                            // The numbers are not zero-padded; SimpleDateFormat still parses them
                            // because its numeric fields accept fewer digits than the pattern
                            // shows.
                            String dateText = String.format("%d-%d-%d %d:%d:%d", year, month, day, hour, min, sec);

                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date date = dateFormat.parse(dateText);
                                syncTime(date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            void syncTime(Date dogTime) {
                long dogMillis = dogTime.getTime();
                long phoneMillis = System.currentTimeMillis();
                // 300000 ms is five minutes; the difference is checked in both directions, so a
                // device clock that is either ahead or behind by more than that is corrected.
                if (dogMillis - phoneMillis > 300000 || phoneMillis - dogMillis > 300000) {//差异过大
                    // The phone time is read again here instead of reusing phoneMillis, so the
                    // value sent is as current as possible after the earlier network round trip.
                    DeviceApi.ApiResult result = deviceApi.syncTime(System.currentTimeMillis());
                    if (result != null && result.code != -1) {
                        try {
                            JSONObject response = new JSONObject(result.body);
                            int resp_code = response.getInt("resp_status");
                            if (resp_code == 200) {
                                // show message
                                Handler handler = activity.getHandler();
                                if (handler != null) {
                                    Message message = new Message();
                                    // Message 13 makes MainHandler show the time-synced toast; for
                                    // other BaseActivity subclasses it depends on their own
                                    // handler.
                                    message.what = 13;
                                    handler.sendMessage(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Parses the version number out of the firmware string, stores it in PlaybackState, and
     * compares it with 1.5.112: returns 1 if newer (app outdated), 0 if equal or unparsable, -1 if
     * major is 1 but lower, and -2 if major is below 1. For "1.5.110_a_b" the text becomes
     * "1.5.110", giving patch 110, minor 5, major 1, so firmwareUpdateAvailable is set and -1 is
     * returned.
     */
    public static int applyFirmwareVersion(String firmwareVersionText) {
        // All PlaybackState flags and numbers are reset first, so a previous device's values never
        // survive a new parse.
        CustomApplication.PlaybackState.firmwareVersion = firmwareVersionText;
        CustomApplication.PlaybackState.firmwareUpdateAvailable = false;
        CustomApplication.PlaybackState.appOutdated = false;
        CustomApplication.PlaybackState.firmwareMajor = 0;
        CustomApplication.PlaybackState.firmwareMinor = 0;
        CustomApplication.PlaybackState.firmwarePatch = 0;
        int result = 0;
        // Drops the last two underscore-separated parts. The input needs at least two underscores
        // and the remaining number at least two dots; otherwise lastIndexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException, which the catch below does not handle.
        String ver = firmwareVersionText.substring(0, firmwareVersionText.lastIndexOf("_"));
        String versionNumber = ver.substring(0, ver.lastIndexOf("_"));
        try {
            // Patch is the text after the last dot; an empty part leaves the value at 0 instead of
            // failing.
            String patchText = versionNumber.substring(versionNumber.lastIndexOf(".") + 1, versionNumber.length());
            int patch = 0;
            if (!patchText.isEmpty()) {
                patch = Integer.parseInt(patchText);
                CustomApplication.PlaybackState.firmwarePatch = patch;
            }
            // Minor is the text between the last two dots of the version number.
            String minorText = versionNumber.substring(0, versionNumber.lastIndexOf("."));
            minorText = minorText.substring(minorText.lastIndexOf(".") + 1, minorText.length());
            int minor = 0;
            if (!minorText.isEmpty()) {
                minor = Integer.parseInt(minorText);
                CustomApplication.PlaybackState.firmwareMinor = minor;
            }
            // Major is taken after cutting two trailing dot-separated parts; if text without a dot
            // precedes it, parseInt fails and the method returns 0 with patch and minor already
            // stored.
            String majorText = versionNumber.substring(0, versionNumber.lastIndexOf("."));
            majorText = majorText.substring(0, majorText.lastIndexOf("."));
            majorText = majorText.substring(majorText.lastIndexOf(".") + 1, majorText.length());
            int major = 0;
            if (!majorText.isEmpty()) {
                major = Integer.parseInt(majorText);
                CustomApplication.PlaybackState.firmwareMajor = major;
            }
            // compare the version against 1.5.112
            if (major > 1) {
                CustomApplication.PlaybackState.appOutdated = true;
                result = 1;
            } else if (major == 1) {
                if (minor > 5) {
                    CustomApplication.PlaybackState.appOutdated = true;
                    result = 1;
                } else if (minor == 5) {
                    if (patch > 112) {
                        CustomApplication.PlaybackState.appOutdated = true;
                        result = 1;
                    } else if (patch == 112) {
                        result = 0;
                    } else {
                        CustomApplication.PlaybackState.firmwareUpdateAvailable = true;
                        result = -1;
                    }
                } else {
                    CustomApplication.PlaybackState.firmwareUpdateAvailable = true;
                    result = -1;
                }
            } else {
                // A major version of 0 or below yields -2, which MainHandler case 100 treats as
                // firmware that must be updated before anything else runs.
                result = -2;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * The dialog has only a confirm button and the update task starts when it is pressed; silent
     * is passed through unchanged to AboutActivity.FirmwareUpdateTask.
     */
    public static void showFirmwareUpdateDialog(final BaseActivity activity, final boolean silent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.info_message_hint));
        builder.setMessage(activity.getResources().getString(R.string.info_message_have_to_update_firmware));
        builder.setPositiveButton(activity.getResources().getString(R.string.button_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AboutActivity.FirmwareUpdateTask firmwareUpdateTask = new AboutActivity.FirmwareUpdateTask(activity, silent);
                        firmwareUpdateTask.execute();
                    }
                });
        builder.show();
    }

    /**
     * Shown when the device answers with resp_status 201; confirming starts
     * FindBackupDogActivity's update task for this activity.
     */
    public static void showRescueModeDialog(final BaseActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.info_message_hint));
        builder.setMessage(activity.getResources().getString(R.string.info_message_rescue_mode));
        builder.setPositiveButton(activity.getResources().getString(R.string.button_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FindBackupDogActivity.FirmwareUpdateTask rescueModeTask = new FindBackupDogActivity.FirmwareUpdateTask(activity);
                        rescueModeTask.execute();
                    }
                });
        builder.show();
    }

    /**
     * Forwards a search result code (100 found, 101 not found) to every open activity after the
     * first entry of activities; with fewer than two entries nothing is sent.
     */
    public static void sendToOtherActivities(int msgId) {
        // send message of searching backup dog to other activities might be opened
        if (activities != null) {
            if (activities.size() >= 2) {
                for (int i = 1; i < activities.size(); i++) {
                    BaseActivity activity = activities.get(i);
                    Handler handler = activity.getHandler();
                    if (handler != null) {
                        // A new Message is built per activity because a Message can be queued on
                        // only one handler at a time.
                        Message message = new Message();
                        message.what = msgId;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * True only when there is an active network and its type is Wi-Fi; no active network gives
     * false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) CustomApplication.getContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Starts a listener and a probe timer only when on Wi-Fi; otherwise nothing happens and no 101
     * message is sent. maxCount 0 or less means probes repeat until stopSearch.
     */
    public static void searchDogs(Handler uiHandler, int maxCount) {
        if (isWifiConnected()) {
            // A null handler falls back to the main activity's handler; if that is also null the
            // search is not started.
            if (uiHandler == null) {
                Handler mainUIHandler = BaseActivity.findMainActivity().getHandler();
                if (mainUIHandler == null)
                    return;
                uiHandler = mainUIHandler;
            }
            // The receiver starts before the first probe so a quick reply is not missed.
            startReceiver(uiHandler);
            startSearchTimer(uiHandler, maxCount);
        }
    }

    /**
     * Safe to call repeatedly: each part is cancelled only when present and then nulled.
     */
    public static void stopSearch() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
    }

    /**
     * Returns the live list, not a copy, so callers see copies added later.
     */
    public ArrayList<TransferFile> getBackupFiles() {
        return backupFiles;
    }

    private void bindViews() {
        backupFileIcon = (ImageView) findViewById(R.id.imageView_backup_file_icon);
        backupTaskLayout = (RelativeLayout) findViewById(R.id.layout_backup_task);
        backupInfoText = (TextView) findViewById(R.id.textView_backup_info);
        backupProgressBar = (ProgressBar) findViewById(R.id.progressBar_backup_progress);
    }

    /**
     * Any running receiver is told to stop before a new one is made, so only the newest receiver
     * is referenced here.
     */
    private static void startReceiver(Handler uiHandler) {
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
        receiver = new MulticastReceiver(uiHandler);
        Thread receiverThread = new Thread(receiver, "UDPMulticastReceiverRunnable");
        receiverThread.start();
    }

    /**
     * Each tick sends one multicast probe on the timer thread. The first tick runs after 500 ms
     * and later ones every 1000 ms; with maxCount 10 the tenth probe is sent about 9.5 s after
     * start.
     */
    private static void startSearchTimer(final Handler uiHandler, final int maxCount) {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        TimerTask timerTask = new TimerTask() {
            // Counts probes sent by this task only; a new timer from a later search starts again
            // at 0.
            int count = 0;

            @Override
            public void run() {
                DogFinder dogFinderRunnable = new DogFinder();
                dogFinderRunnable.run();

                if (maxCount > 0) {
                    count++;
                    // After the last allowed probe the timer cancels itself and posts 101; a reply
                    // that arrives first causes MainHandler case 100 to call stopSearch, so 101 is
                    // not sent.
                    if (count == maxCount) {
                        searchTimer.cancel();
                        searchTimer = null;
                        // the default device not exist
                        Message m = new Message();
                        m.what = 101; // device not exist
                        uiHandler.sendMessage(m);
                    }
                }
            }
        };
        searchTimer = new Timer("TimerFindBackupDog");
        searchTimer.schedule(timerTask, 500 * 1, 500 * 2);
    }

    /**
     * Reads total and free bytes of the external storage and shows them as gigabytes and as the
     * water level of the wave view. When storage is not mounted, the views keep their previous
     * content.
     */
    private void refreshStorageInfo() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File root = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(root.getPath());
            long totalStorage;
            long availableStorage;
            // getTotalBytes and getAvailableBytes exist from API 18; older systems multiply block
            // size by block count, done in long so large cards do not overflow int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalStorage = statFs.getTotalBytes();
                availableStorage = statFs.getAvailableBytes();
            } else {
                long blockSize = statFs.getBlockSize();
                totalStorage = blockSize * statFs.getBlockCount();
                availableStorage = blockSize * statFs.getAvailableBlocks();
            }

            // Available Storage
            DecimalFormat df = new DecimalFormat("0.00");
            // Bytes are divided by 1024^3 and shown with two decimals; 32212254720 available bytes
            // become "30.00 GB".
            String sAvailableStorage = df.format((float) availableStorage / (1024 * 1024 * 1024)) + " GB";
            String sTotalStorage = "[ " + getResources().getString(R.string.value_total_storage) + ":" +
                    df.format((float) totalStorage / (1024 * 1024 * 1024)) + " GB ]";
            ((TextView) findViewById(R.id.textView_available_storage_value)).setText(sAvailableStorage);
            ((TextView) findViewById(R.id.textView_total_storage_value)).setText(sTotalStorage);

            // update wave view
            WaveView wave = (WaveView) findViewById(R.id.waveView_storage);
            wave.setShowWave(true);
            wave.a(ContextCompat.getColor(CustomApplication.getContext(), R.color.colorWhite80),
                    ContextCompat.getColor(CustomApplication.getContext(), R.color.colorWhite80));
            // The level is the used fraction: 64 GB total with 16 GB free gives 48/64 = 0.75. A
            // zero total gives NaN in float division, not an exception.
            wave.setWaterLevelRatio((float) (totalStorage - availableStorage) / totalStorage);

            List<Animator> animators = new ArrayList<>();

            // Shifts the wave horizontally from 0 to 1 every 2 s, restarting forever so the wave
            // appears to flow.
            ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(wave, "waveShiftRatio", 0f, 1f);
            waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveShiftAnim.setDuration(2000);
            waveShiftAnim.setInterpolator(new LinearInterpolator());
            animators.add(waveShiftAnim);

            // Grows the amplitude from 0 to 0.05 over 1 s and then back, in REVERSE mode, forever.
            ObjectAnimator waveHeightAnim = ObjectAnimator.ofFloat(wave, "amplitudeRatio", 0f, 0.05f);
            waveHeightAnim.setRepeatCount(ValueAnimator.INFINITE);
            waveHeightAnim.setRepeatMode(ValueAnimator.REVERSE);
            waveHeightAnim.setDuration(1000);
            waveHeightAnim.setInterpolator(new LinearInterpolator());
            animators.add(waveHeightAnim);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.start();
        }
    }

    /**
     * Listens on the multicast group on port 5168, the same group and port DogFinder sends probes
     * to, and posts each reply that mentions "backupdog" to the UI handler as message 100 with the
     * parsed JSON.
     */
    static class MulticastReceiver implements Runnable {
        private MulticastSocket socket;
        private DatagramPacket datagramPacket;
        private boolean shouldStop = false;
        private Handler mUIHandler;

        MulticastReceiver(Handler uiHandler) {
            mUIHandler = uiHandler;
        }

        /**
         * If the socket cannot be opened or the group cannot be joined, the thread ends at once
         * and no replies are delivered for this search.
         */
        @Override
        public void run() {
            try {
                socket = new MulticastSocket(5168);
                InetAddress addr = InetAddress.getByName("224.0.0.1");
                socket.joinGroup(addr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            byte[] buf = new byte[1024];
            datagramPacket = new DatagramPacket(buf, buf.length);

            // stop only sets a flag; the loop sees it after receive returns with the next packet
            // or an error, so the thread can stay blocked until then.
            while (!shouldStop) {
                try {
                    socket.receive(datagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The received length and address come from the packet, while the bytes are read
                // from buf, which the packet was built on.
                if (datagramPacket.getAddress() != null) {
                    WifiManager wifiMgr = (WifiManager) CustomApplication.getContext().getApplicationContext().
                            getSystemService(WIFI_SERVICE);
                    int ip = wifiMgr.getConnectionInfo().getIpAddress();
                    String localIP = ipToString(ip);
                    // ignore packets sent by this device
                    if (datagramPacket.getAddress().toString().substring(1).equals(localIP))
                        continue;

                    String dataString = new String(buf, 0, datagramPacket.getLength());
                    // Only payloads containing "backupdog" are parsed; anything that is not valid
                    // JSON is logged and skipped.
                    if (dataString.contains("backupdog")) {
                        if (mUIHandler != null) {
                            Message m = new Message();
                            try {
                                JSONObject deviceInfo = new JSONObject(dataString);
                                m.what = 100;
                                m.obj = deviceInfo;
                                mUIHandler.sendMessage(m);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        public void stop() {
            shouldStop = true;
        }

        private String ipToString(int ip) {
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                    + ((ip >> 24) & 0xFF);
        }
    }

    /**
     * Sends one search probe to the multicast group and port 5168 and closes its socket; a new
     * socket is opened on every run.
     */
    static class DogFinder implements Runnable {
        private MulticastSocket socket;
        private DatagramPacket datagramPacket;

        @Override
        public void run() {
            try {
                // The probe is the JSON object
                // {"command":"search_backupdog","type":"Android","parameters":""} sent as bytes.
                JSONObject commandJson = new JSONObject();
                commandJson.put("command", "search_backupdog");
                commandJson.put("type", "Android");
                commandJson.put("parameters", "");
                byte[] buf = commandJson.toString().getBytes();
                socket = new MulticastSocket(5168);
                InetAddress addr = InetAddress.getByName("224.0.0.1");
                datagramPacket = new DatagramPacket(buf, buf.length, addr, 5168);
                socket.send(datagramPacket);
                socket.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread and dispatches the codes posted by the search, device-list,
     * time-sync and backup threads.
     */
    private static final class MainHandler extends Handler {
        /**
         * Static, so every MainHandler refers to the most recently constructed MainActivity; a
         * WeakReference lets that activity be collected after it is destroyed.
         */
        private static WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MainActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped, so no
            // dialog or toast is shown on a dead window.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case -1: {
                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    Toast.makeText(activity, activity.getResources().
                            getString(R.string.error_message_failed_to_connect_backupdog), Toast.LENGTH_SHORT).show();
                    // After a failed device-list request the search for the device is started
                    // again.
                    CustomApplication.restartFindBackupDog(activity);
                    break;
                }
                case 1: {
                    // hide progress bar
                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();

                    JSONObject jsonObject = (JSONObject) msg.obj;
                    JSONArray deviceArray;
                    try {
                        // The "hdd" and "sd" arrays are read in separate try blocks, so a missing
                        // or broken "hdd" array does not stop the SD cards from being listed;
                        // devices added before an error are kept.
                        deviceArray = jsonObject.getJSONArray("hdd");
                        for (int i = 0; i < deviceArray.length(); i++) {
                            JSONObject item = deviceArray.getJSONObject(i);
                            String deviceId = item.getString("id");
                            String deviceName = item.getString("name");
                            StorageDevice storageDevice = new StorageDevice(deviceId, deviceName);
                            storageDevice.setType(1);//HDD
                            String title = storageDevice.getTypeName();
                            // A number is appended only when more than one device of that type
                            // exists: two SD cards get titles ending in "1" and "2", a single one
                            // gets the plain type name.
                            if (deviceArray.length() > 1)
                                title += Integer.toString(i + 1);
                            storageDevice.setTitle(title);
                            storageDevice.setCapacity(item.getString("capacity"));
                            storageDevice.setUsed(item.getString("used"));
                            storageDevice.setAvailable(item.getString("available"));
                            storageDevice.setFileSystemType(item.getString("filesystype"));
                            String path = "smb://" + CustomApplication.getConnectionSettings().host + "/" + deviceId;
                            storageDevice.setPath(path);
                            activity.storageDevices.add(storageDevice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        deviceArray = jsonObject.getJSONArray("sd");
                        for (int i = 0; i < deviceArray.length(); i++) {
                            JSONObject item = deviceArray.getJSONObject(i);
                            String deviceId = item.getString("id");
                            String deviceName = item.getString("name");
                            StorageDevice storageDevice = new StorageDevice(deviceId, deviceName);
                            storageDevice.setType(2);//SD
                            String title = storageDevice.getTypeName();
                            if (deviceArray.length() > 1)
                                title += Integer.toString(i + 1);
                            storageDevice.setTitle(title);
                            storageDevice.setCapacity(item.getString("capacity"));
                            storageDevice.setUsed(item.getString("used"));
                            storageDevice.setAvailable(item.getString("available"));
                            storageDevice.setFileSystemType(item.getString("filesystype"));
                            String path = "smb://" + CustomApplication.getConnectionSettings().host + "/" + deviceId;
                            storageDevice.setPath(path);
                            activity.storageDevices.add(storageDevice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With at least one device the user picks the target; with none a message
                    // dialog is shown and no backup starts.
                    if (activity.storageDevices.size() != 0) {
                        activity.chooseBackupPath();
                    } else {
                        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getResources().getString(R.string.info_message_hint));
                        builder.setView(dialogView);
                        TextView textMessage1 = (TextView) dialogView.findViewById(R.id.textView_message_1);
                        textMessage1.setText(activity.getResources().getString(R.string.error_message_no_device));
                        builder.setPositiveButton(activity.getResources().getString(R.string.button_confirm_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                    break;
                }
                case 13: { // device time synchronized successfully
                    Toast.makeText(activity, activity.getResources().
                            getString(R.string.info_message_succeeded_to_sync_time), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 100: { // search backup dog successfully
                    JSONObject deviceInfo;
                    try {
                        deviceInfo = (JSONObject) msg.obj;
                        // Host, port and FTP settings are stored before resp_status is checked, so
                        // they are updated even when the device is in rescue mode.
                        String host = deviceInfo.getString("backupdog_ip");
                        String port = deviceInfo.getString("backupdog_port");
                        CustomApplication.getConnectionSettings().host = host;
                        CustomApplication.getConnectionSettings().port = port;

                        String ftpIp = deviceInfo.getString("backupdog_ftp_ip");
                        String ftpPort = deviceInfo.getString("backupdog_ftp_port");
                        CustomApplication.getConnectionSettings().ftpIp = ftpIp;
                        CustomApplication.getConnectionSettings().ftpPort = ftpPort;

                        int resp_status = deviceInfo.getInt("resp_status");
                        // Any reply ends the search, which also cancels the timer before it can
                        // post 101.
                        stopSearch();
                        if (resp_status == 200) {
                            String fwVersion = deviceInfo.getString("fwversion");
                            int updateFlag = applyFirmwareVersion(fwVersion);
                            // Only -2 blocks the normal path; a newer, equal or older-but-major-1
                            // firmware still gets the time check and the found notice to other
                            // activities.
                            if (updateFlag == -2) {
                                // the firmware need to be updated
                                showFirmwareUpdateDialog(activity, true);
                            } else {
                                checkDogTime(activity);
                                sendToOtherActivities(100);
                            }
                        } else if (resp_status == 201) {
                            showRescueModeDialog(activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Posted by the search timer after maxCount probes without a reply; only forwarded
                // to the other open activities.
                case 101: // warn that the default device doesn't exist
                    sendToOtherActivities(101);
                    break;
                // A thumbnail or logo bitmap in obj wins; when obj is null, arg1 carries a
                // drawable resource id to show instead.
                case 200: {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        BitmapDrawable iconDrawable = new BitmapDrawable(CustomApplication.getContext().getResources(),
                                bitmap);
                        activity.backupFileIcon.setImageDrawable(iconDrawable);
                    } else {
                        activity.backupFileIcon.setImageResource(msg.arg1);
                    }

                    break;
                }
                // arg1 is the total the UI should count to and arg2 the number of files copied so
                // far.
                case 201:
                    activity.updateBackupNotification(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    /**
     * Shows the storage devices by title; choosing one builds the target folder and starts the
     * backup.
     */
    private void chooseBackupPath() {
        int length = storageDevices.size();
        String[] items = new String[length];
        for (int i = 0; i < length; i++) {
            items[i] = storageDevices.get(i).getTitle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.info_message_choose_backup_path));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StorageDevice item = storageDevices.get(which);

                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                // The user-visible device name comes from the system settings when set, and the
                // model name otherwise.
                String deviceName = Settings.System.getString(getContentResolver(), "device_name");
                if (deviceName == null)
                    deviceName = android.os.Build.MODEL;
                // The IMEI stays empty when READ_PHONE_STATE is not granted, so the folder name
                // then ends in "-".
                String imei = "";
                if (ContextCompat.checkSelfPermission(CustomApplication.getContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = tm.getDeviceId();
                }
                String backupFolderName = getResources().getString(R.string.value_folder_backup);
                // The pieces are joined without separators and a "/" is added only at the end, so
                // any "/" between path, folder name and device part must come from the values
                // themselves.
                backupFolderPath = String.format("%s%s%s/", item.getPath(), backupFolderName, deviceName + "-" + imei);
                backupFolderDisplay = String.format("'%s/%s%s'", item.getTitle(), backupFolderName, deviceName + "-" + imei);
                startBackup();
            }
        });
        builder.show();
    }

    /**
     * Same guard as the backup button; a call while a backup runs is ignored. THREAD_POOL_EXECUTOR
     * lets this task run beside other AsyncTasks instead of waiting behind them.
     */
    private void startBackup() {
        if (backupTask == null || backupTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            backupTask = new BackupTask();
            backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourcePath, backupFolderPath);
        }
    }

    /**
     * Lists and counts the files under the source folder, queues one copy job per file on a
     * single-thread pool, and waits until every counted file is copied or failed. Returns -1 for a
     * missing path, 1 when cancelled or interrupted, and 0 when done.
     */
    private class BackupTask extends AsyncTask<String, Integer, Integer> {
        private FileManager scanner = new FileManager();
        private String sourceRoot;// local folder
        private String destRoot;// backup folder on server
        private ArrayList<FileItem> items = new ArrayList<>();
        private int totalCount;
        /**
         * Files submitted so far, changed only in onProgressUpdate on the main thread.
         */
        private int doneCount;
        // Written by the pool thread and read by the wait loop in doInBackground.
        private volatile int copiedCount;
        private volatile int failedCount;
        /**
         * A pool of one thread, so copies run one at a time in submission order.
         */
        private ExecutorService threadPool;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the activity's progressDialog field, so the handler and this task share the
            // same dialog from here on.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("");
            progressDialog.show();

            FileManager.setPaused(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            sourceRoot = params[0];
            destRoot = params[1];
            if (sourceRoot == null || destRoot == null)
                return -1;

            // Shows the app logo in the progress layout before any file thumbnail arrives.
            Message m = handler.obtainMessage(200);
            m.what = 200;
            m.obj = SplashActivity.loadBitmap(CustomApplication.getContext(), R.drawable.logo);
            handler.sendMessage(m);

            scanRoot();
            totalCount = countFiles();
            // Publishes 0 to show "0 of N" at once; with no files at all, doneCount equals
            // totalCount and the dialog closes immediately.
            publishProgress(0);
            // update backup notification
            Message progressMessage = handler.obtainMessage(201);
            progressMessage.what = 201;
            progressMessage.arg1 = totalCount;
            // copiedCount is still 0 here, so the first notification shows no progress.
            progressMessage.arg2 = copiedCount;
            handler.sendMessage(progressMessage);
            threadPool = Executors.newFixedThreadPool(1);

            // Top-level files are queued directly and folders are walked depth-first; the first
            // cancel or interrupt stops queuing and returns 1.
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.isRegularFile()) {
                    if (submitFile(item) == 1)
                        return 1;
                } else {
                    if (submitDirectory(item) == 1)
                        return 1;
                }
            }

            // The pool ends its thread once the queued copies are done.
            threadPool.shutdown();

            // wait until every file has been processed
            while (copiedCount + failedCount < totalCount) {
                if (isCancelled()) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * Queues one file and counts it as prepared; returns 1 without queuing when the task is
         * cancelled or the short sleep after queuing is interrupted.
         */
        private int submitFile(FileItem item) {
            if (!isCancelled()) {
                TransferFile copyJob = new TransferFile(item);
                // Added before the copy runs so the list already holds the job while it waits in
                // the pool.
                backupFiles.add(copyJob);
                FileCopyTask fileCopyTask = new FileCopyTask(copyJob);
                threadPool.execute(fileCopyTask);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 1;
                }
                publishProgress(1);
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Lists one folder and queues its files, recursing into subfolders; returns 1 as soon as
         * any nested call does, so cancellation unwinds the whole walk.
         */
        private int submitDirectory(FileItem item) {
            if (isCancelled()) {
                return 1;
            } else {
                FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                ArrayList<FileItem> subItems = scanner.listFiles(item.getPath(), false, errorHolder);
                for (int j = 0; j < subItems.size(); j++) {
                    FileItem subItem = subItems.get(j);
                    if (subItem.isRegularFile()) {
                        if (submitFile(subItem) == 1) {
                            return 1;
                        }
                    } else {
                        if (submitDirectory(subItem) == 1) {
                            return 1;
                        }
                    }
                }
                return 0;
            }
        }

        private void scanRoot() {
            FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
            items = scanner.listFiles(sourceRoot, false, errorHolder);
        }

        /**
         * Regular files at the top level count one each, and each folder adds the count returned
         * by the scanner, giving the total the wait loop compares against.
         */
        private int countFiles() {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.isRegularFile()) {
                    count++;
                } else {
                    FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                    count += scanner.countFiles(item.getPath(), errorHolder);
                }
            }
            return count;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each value is a number of files just submitted (1 per file, 0 for the first update);
            // the dialog closes once all counted files are queued, while copying goes on in the
            // background.
            doneCount += values[0];
            String strProgress = String.format(getResources().
                    getString(R.string.info_message_prepare_backup_files), doneCount, totalCount);
            progressDialog.setMessage(strProgress);
            if (doneCount == totalCount)
                progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs for every result code, so the dialog is closed even when the task ends early.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the pool thread: posts an icon for the file, copies it to the matching folder
         * under destRoot, updates the counters and posts new progress.
         */
        private class FileCopyTask implements Runnable {
            private TransferFile copyJob;

            FileCopyTask(TransferFile copyJob) {
                this.copyJob = copyJob;
            }

            @Override
            public void run() {
                if (copyJob != null) {
                    Message m = handler.obtainMessage(200);
                    m.what = 200;

                    // show the default icon
                    m.arg1 = FileListAdapter.iconResourceFor(copyJob.getKind());

                    // show the thumbnail of the image or video if possible
                    Bitmap bitmap = null;
                    if (copyJob.getKind().equals("image") || copyJob.getKind().equals("video")) {
                        try {
                            // Loads a 100x100 bitmap synchronously with both caches off; get
                            // blocks this pool thread, not the main thread. On failure the bitmap
                            // stays null and the default icon is shown.
                            bitmap = Glide.with(MainActivity.this)
                                    .load(copyJob.getPath())
                                    .asBitmap()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(100, 100)
                                    .get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    m.obj = bitmap;

                    handler.sendMessage(m);

                    // copy file from local to backup server
                    String srcFilePath = copyJob.getPath();
                    // Keeps the file's folder relative to the source root: with sourceRoot
                    // ".../DCIM/" and file ".../DCIM/Camera/a.jpg" the folder part is
                    // ".../DCIM/Camera/", which becomes destRoot + "Camera/"; files directly in
                    // DCIM go to destRoot itself.
                    String dstFilePath = destRoot +
                            srcFilePath.substring(0, srcFilePath.lastIndexOf(File.separator) + 1)
                                    .replace(sourceRoot, "");

                    // A non-null result from copy counts as success; the state is set on the job
                    // so the transfer list can show it.
                    if (copyJob.copy(srcFilePath, dstFilePath) != null) {
                        copyJob.setState(2);// succeeded
                        copiedCount++;
                    } else {
                        copyJob.setState(-1);// failed
                        failedCount++;
                    }
                    //update backup notification
                    Message progressMessage = handler.obtainMessage(201);
                    progressMessage.what = 201;
                    // Failed files are taken out of the total shown, so with 10 files, 2 failed
                    // and 8 copied the UI gets 8 of 8 and shows the completed state.
                    progressMessage.arg1 = totalCount - failedCount;
                    progressMessage.arg2 = copiedCount;
                    handler.sendMessage(progressMessage);
                }
            }
        }
    }

    /**
     * Shows progress in the screen's backup layout and in notification 0 while files remain, and
     * hides the layout and posts a completed notification once copiedCount reaches totalCount.
     */
    private void updateBackupNotification(int totalCount, int copiedCount) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.logo);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));
        if (copiedCount < totalCount) {
            // show backup task layout
            backupTaskLayout.setVisibility(View.VISIBLE);

            // update text and progress bar in the backup task layout
            String sBackupInfo = String.format(getResources().
                    getString(R.string.info_message_remaining_backup_files), totalCount - copiedCount);
            backupInfoText.setText(String.format(sBackupInfo));
            // Integer percentage, rounded down: 3 of 8 copied gives 37. This branch runs only when
            // copiedCount < totalCount, so totalCount is above 0 here.
            int progress = 100 * copiedCount / totalCount;
            backupProgressBar.setProgress(progress);

            // update notification
            mBuilder.setContentText(getResources().getString(R.string.info_message_local_backup_in_progress));
            mBuilder.setProgress(totalCount, copiedCount, false);
        } else {
            // hide backup task layout
            backupTaskLayout.setVisibility(View.INVISIBLE);

            // update text and progress bar in the backup task layout
            String sBackupInfo = String.format(getResources().
                    getString(R.string.info_message_remaining_backup_files), 0);
            backupInfoText.setText(String.format(sBackupInfo));
            backupProgressBar.setProgress(0);

            // update notification
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setContentText(getResources().getString(R.string.info_message_local_backup_completed));
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the same notification instead of adding a new
        // one.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
