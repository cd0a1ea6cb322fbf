/*
 * Lets the user search the network for a BackupDog device and, from the device's answer, either
 * close with RESULT_OK, open a firmware update or show a rescue-mode dialog; it also holds the
 * background firmware update task. onClickScanAgain shows a progress dialog and passes the
 * FindResultHandler built in onCreate to MainActivity.searchDogs, and the handler acts on message
 * 100, which carries the found device as a JSONObject or null, and message 101, which reports
 * failure. A found device's addresses are written into the app-wide CustomApplication connection
 * settings, and FirmwareUpdateTask later reads the FTP address from there. FirmwareUpdateTask runs
 * a storage check, then the upload, then the update, and it stops at the first step that does not
 * return 0.
 */
package com.quatetec.backupdog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.view.TitleLayout;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindBackupDogActivity extends BaseActivity {

    /**
     * A new dialog is created on each rescan, and both result messages dismiss it; it is still
     * null if no scan has been started.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Closes an earlier search screen left on top of BaseActivity's activity list, so only one
        // stays open; the list must not be empty here or get(size - 1) throws.
        BaseActivity topActivity = activities.get(activities.size() - 1);
        if (topActivity instanceof FindBackupDogActivity) {
            topActivity.finish();
        }

        super.onCreate(savedInstanceState);

        // 载入指定的布局
        setContentView(R.layout.activity_find_backupdog);

        TitleLayout titleLayout = (TitleLayout)findViewById(R.id.layout_title);
        // The title bar's edit button has no use on this screen; INVISIBLE keeps its space in the
        // layout, unlike GONE.
        titleLayout.getButtonEdit().setVisibility(View.INVISIBLE);

        // 创建操作结果的Handler实例
        handler = new FindResultHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles search results on the Looper of the thread that built it (the UI thread, since
     * onCreate builds it), and reaches the activity only through a weak reference, ignoring
     * messages once the activity is collected or finishing.
     */
    private final static class FindResultHandler extends Handler {

        /**
         * The field is static, so each new FindResultHandler replaces the reference for all
         * instances, and any handler acts on the activity created last.
         */
        private static WeakReference<FindBackupDogActivity> activityRef;

        FindResultHandler(FindBackupDogActivity activity) {
            activityRef = new WeakReference<FindBackupDogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FindBackupDogActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 100:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    // A null device counts as success: the screen closes with RESULT_OK and the
                    // connection settings are left unchanged.
                    JSONObject device = (JSONObject)msg.obj;
                    if (device == null) {
                        activity.finishWithSuccess();
                        break;
                    }

                    try {
                        String ip = device.getString("backupdog_ip");
                        String port = device.getString("backupdog_port");
                        // Host, port and the FTP address are stored before the status is checked,
                        // so a device in status 201 also becomes the current target.
                        CustomApplication.getConnectionSettings().host = ip;
                        CustomApplication.getConnectionSettings().port = port;

                        String ftpIp = device.getString("backupdog_ftp_ip");
                        String ftpPort = device.getString("backupdog_ftp_port");
                        CustomApplication.getConnectionSettings().ftpIp = ftpIp;
                        CustomApplication.getConnectionSettings().ftpPort = ftpPort;

                        // 200 is a normal device whose firmware version is checked, and 201 opens
                        // the rescue-mode dialog; any other status shows nothing and leaves the
                        // screen open, though the search is still stopped.
                        int respStatus = device.getInt("resp_status");
                        if (respStatus == 200) {
                            // Only a return of -2 opens the update dialog (with true); any other
                            // value checks the device time and closes with RESULT_OK.
                            int updateFlag = MainActivity.applyFirmwareVersion(device.getString("fwversion"));
                            if (updateFlag == -2) {
                                MainActivity.showFirmwareUpdateDialog(activity, true);
                            } else {
                                MainActivity.checkDogTime(activity);
                                activity.finishWithSuccess();
                            }
                        } else if (respStatus == 201) {
                            MainActivity.showRescueModeDialog(activity);
                        }

                        // A JSONException from any missing key skips this call. Settings written
                        // before that key stay changed: for example, a device without
                        // "resp_status" still sets host, port and the FTP address.
                        MainActivity.stopSearch();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 101:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    // This only dismisses the dialog and shows a toast; the screen stays open so
                    // the user can scan again.
                    String message = activity.getResources().getString(R.string.error_message_failed_to_find_backupdog);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 触发重新搜索事件的处理函数
     * @param view
     */
    public void onClickScanAgain(View view) {
        // If either permission check fails, the click ends without a scan.
        if (!CustomApplication.checkInternetPermission(this) || !CustomApplication.checkWifiPermissions(this)) {
            return;
        }

        // Without Wi-Fi, the message shown is the same as for a failed search, and no progress
        // dialog is created.
        if (!MainActivity.isWifiConnected()) {
            String message = getResources().getString(R.string.error_message_failed_to_find_backupdog);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            // 显示进度对话框
            progressDialog = new ProgressDialog(this);
            // The dialog can't be closed with back or an outside touch; it closes only through the
            // Cancel button, which also stops the search, or through a result message.
            progressDialog.setCancelable(false);
            String message = getResources().getString(R.string.info_message_find_backupdog);
            progressDialog.setMessage(message);
            message = getResources().getString(R.string.button_confirm_cancel);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.stopSearch();
                    dialog.dismiss();
                }
            });
            // After the dialog is shown, searchDogs gets the handler from onCreate, and that
            // handler dismisses the dialog when message 100 or 101 arrives.
            progressDialog.show();

            // 搜索服务器
            MainActivity.searchDogs(handler, 10);
        }
    }

    /**
     * 触发“连接WiFi”事件的处理函数
     * @param view
     */
    public void onClickGotoSetting(View view) {
        // Opens the system Wi-Fi settings, because onClickScanAgain refuses to search until Wi-Fi
        // is connected.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * 结束
     */
    private void finishWithSuccess() {
        // The empty Intent carries no data; the caller only learns RESULT_OK.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * 用于固件更新的异步任务
     */
    final static class FirmwareUpdateTask extends AsyncTask<Void, Long, Integer> {

        // 保存父对象的引用
        private BaseActivity activity;

        // 模拟更新进度的定时器
        private volatile Timer timer;

        // 保存进度对话框指针
        private ProgressDialog progressDialog;

        // 固件服务的实例
        private DeviceApi firmwareService = new DeviceApi();

        // 当前更新固件的阶段
        private int stage;

        // 存放错误信息
        private String errorMessage;

        // 错误消息的常量定义
        private static String deviceErrorMessage;
        /**
         * Like deviceErrorMessage, these fields are static and are refilled from resources in
         * onPreExecute, so they hold the strings of the task started last; errorMessage is set to
         * one of them when a step fails.
         */
        private static String capacityErrorMessage;
        private static String uploadErrorMessage;
        private static String updateErrorMessage;

        // 存放存储空间信息的集合
        private ArrayList<AboutActivity.StorageVolume> storageEntries;

        /**
         * 构造函数
         * @param activity 父对象的实例
         */
        FirmwareUpdateTask(BaseActivity activity) {
            // Progress values are Long pairs: (-1, stage) switches the dialog to the current
            // stage, and (total, increment) advances the bar. Results are 0 for success, 1 for
            // cancelled or interrupted, and -1 for failure. The activity supplies resources,
            // assets and the dialog context until onPostExecute.
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the error strings and the storage
            // list are ready before checkStorage uses them; the spinner has no message until the
            // first stage update sets one.
            super.onPreExecute();

            // 初始化错误信息
            deviceErrorMessage = activity.getResources().getString(R.string.error_message_failed_to_check_device);
            capacityErrorMessage = activity.getResources().getString(R.string.error_message_failed_to_check_capacity);
            uploadErrorMessage = activity.getResources().getString(R.string.error_message_failed_to_upload_firmware_file);
            updateErrorMessage = activity.getResources().getString(R.string.error_message_failed_to_update_firmware);

            // 初始化存放存储空间信息的集合
            storageEntries = new ArrayList<>();

            // 显示进度对话框，不允许取消操作
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a worker thread; each step calls publishProgress, and those values reach
            // updateProgress on the UI thread.
            return runUpdateSteps(params);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * 分步执行固件更新操作
         * @param params 执行参数
         * @return 操作结果
         */
        protected Integer runUpdateSteps(Void... params) {

            // Each step returns 0 to continue. isCancelled is checked before the step's result, so
            // a step that fails after a cancel still yields 1, which showResult handles silently.
            // checkStorage sets its own errorMessage, while upload and update failures get theirs
            // here.
            int result = -1;

            // 检查存储空间
            result = checkStorage();
            if (isCancelled()) {
                result = 1;
                return result;
            }

            if (result != 0) {
                return result;
            }

            // 上传升级文件至BackupDog
            result = uploadFirmware();
            if (isCancelled()) {
                result = 1;
                return result;
            }

            if (result != 0) {
                errorMessage = uploadErrorMessage;
                return result;
            }

            // 执行固件更新操作
            result = updateFirmware();
            if (isCancelled()) {
                result = 1;
                return result;
            }

            if (result != 0) {
                errorMessage = updateErrorMessage;
                return result;
            }

            return result;
        }

        /**
         * 定时更新进度
         * @param params 最大进度值及进度增量，如果第一个值为-1，则按当前阶段更新进度对话框
         */
        protected void updateProgress(Long... params) {
            // The Long is unboxed, so the value is compared, not the reference. In stage mode only
            // params[0] is read; the switch uses the stage field, even though params[1] carries
            // the same number.
            if (params[0] == -1) {
                switch (stage) {
                    case 0:
                        // 检查存储空间
                        progressDialog.setMessage(activity.getResources().getString(R.string.info_message_check_device));
                        break;
                    case 1:
                        // 上传升级文件至BackupDog
                        progressDialog.setMessage(activity.getResources().getString(R.string.info_message_upload_firmware_file));
                        break;
                    case 2:
                        // 升级BackupDog
                        progressDialog.dismiss();
                        progressDialog = new ProgressDialog(this.activity);
                        progressDialog.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.custom_progress_drawable));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(activity.getResources().getString(R.string.info_message_update_firmware));
                        progressDialog.setProgressNumberFormat("");
                        progressDialog.show();
                        break;
                    default:
                        break;
                }
            }
            else {
                long total = params[0];
                long increase = params[1];
                // Max is set to the same total on every tick, and each tick adds the increment;
                // with the timer's (100, 1) the bar fills after 100 ticks.
                progressDialog.setMax((int)total);
                progressDialog.incrementProgressBy((int)increase);
            }
        }

        /**
         * 执行结束后显示结果
         * @param result 最终结果
         */
        protected void showResult(Integer result) {
            // 关闭进度对话框并显示响应信息
            super.onPostExecute(result);
            // Dismisses whichever dialog is current, which after stage 2 is the horizontal one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // 0 shows a success toast, 1 (cancelled or interrupted) shows nothing, and any other
            // code shows errorMessage in a dialog.
            if (result == 0) {
                Toast.makeText(activity, activity.getResources().getString(R.string.info_message_succeeded_to_update_firmware), Toast.LENGTH_SHORT).show();
            } else if (result != 1) {
                // 提示信息对话框
                LayoutInflater inflater = LayoutInflater.from(this.activity);
                View dialogView = inflater.inflate(R.layout.dialog_message, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
                dialog.setTitle(this.activity.getResources().getString(R.string.info_message_hint));
                dialog.setView(dialogView);
                TextView textView = (TextView) dialogView.findViewById(R.id.textView_message_1);
                // errorMessage was set when the step failed: by checkStorage itself, or by
                // runUpdateSteps for upload and update failures.
                textView.setText(this.errorMessage);
                dialog.setPositiveButton(activity.getResources().getString(R.string.button_confirm_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        }

        /**
         * 检查存储空间
         * @return 结果代码
         */
        private int checkStorage() {

            // Stage 0 makes updateProgress show the check-device message.
            stage = 0;
            publishProgress(-1L, 0L);

            DeviceApi.ApiResult result = firmwareService.getDeviceList();
            // A null result or code -1 means the device list could not be fetched; this is
            // reported as a device error.
            if (result == null || result.code == -1) {
                errorMessage = deviceErrorMessage;
                return -1;
            }

            JSONObject response;
            JSONArray entryArray;
            JSONObject entryObj;

            String id;
            String name;
            String devPath;
            String mntPath;
            long freeBytes;
            AboutActivity.StorageVolume volume;

            try {
                // SD and HDD are parsed in separate try blocks, so a missing or malformed "sd"
                // array does not stop "hdd" from being read; only the first entry of each array is
                // used.
                response = new JSONObject(result.body);

                // 添加SD信息
                entryArray = response.getJSONArray("sd");
                if (entryArray.length() != 0) {
                    entryObj = entryArray.getJSONObject(0);
                    id = entryObj.getString("id");
                    name = entryObj.getString("name");
                    // Builds the path strings, for example id "sda1" and name "USB" give "/sda1/"
                    // and "USB/"; only freeBytes is read from the volume afterwards.
                    devPath = "/" + id + "/";
                    mntPath = name + "/";
                    freeBytes = FileUtils.parseSize(entryObj.getString("available"));
                    volume = new AboutActivity.StorageVolume(devPath, mntPath, freeBytes);
                    storageEntries.add(volume);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            try {
                response = new JSONObject(result.body);

                // 添加HDD信息
                entryArray = response.getJSONArray("hdd");
                if (entryArray.length() != 0) {
                    entryObj = entryArray.getJSONObject(0);
                    id = entryObj.getString("id");
                    name = entryObj.getString("name");
                    devPath = "/" + id + "/";
                    mntPath = name + "/";
                    freeBytes = FileUtils.parseSize(entryObj.getString("available"));
                    volume = new AboutActivity.StorageVolume(devPath, mntPath, freeBytes);
                    storageEntries.add(volume);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // The list is empty when neither array had an entry or the body did not parse; this is
            // reported as a device error, not a capacity error.
            if (storageEntries.size() == 0) {
                errorMessage = deviceErrorMessage;
                return -1;
            }

            // 最小剩余空间，单位：字节
            final long minFreeSpace = 50 * 1024 * 1024;
            // 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int; one volume at or above
            // this is enough to pass.
            for (Iterator<AboutActivity.StorageVolume> it = storageEntries.iterator(); it.hasNext(); ) {
                AboutActivity.StorageVolume entry = it.next();
                if (entry.freeBytes >= minFreeSpace) {
                    // 发现一个可用的存储空间，结束循环
                    return 0;
                }
            }

            // 存储空间不足
            errorMessage = capacityErrorMessage;
            return -1;
        }

        /**
         * 上传BIN文件到服务器
         */
        private int uploadFirmware() {

            // Stage 1 switches the spinner message to the upload text.
            stage = 1;
            publishProgress(-1L, 1L);

            String ip = CustomApplication.getConnectionSettings().ftpIp;
            int port;
            try {
                // Integer.valueOf throws NumberFormatException for a null or non-numeric port, and
                // that returns -1 here.
                port = Integer.valueOf(CustomApplication.getConnectionSettings().ftpPort);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return -1;
            }

            // An empty host or port 0 is rejected before connecting; this method sets no
            // errorMessage, and runUpdateSteps supplies the upload message.
            if (ip.isEmpty() || port == 0) {
                return -1;
            }

            // 创建FTP客户端实例
            FTPClient client = new FTPClient();
            String serverPath = "/";
            String resourcePath = "FIRMWARE_660R.bin";

            try {
                // 连接BackupDog的FTP服务器
                client.setSecurity(FTPClient.SECURITY_FTP);
                client.connect(ip, port);
                client.login("YOUR_FTP_USERNAME", "YOUR_FTP_PASSWORD");
                client.setType(FTPClient.TYPE_BINARY);
                client.changeDirectory(serverPath);

                // 创建一个BufferedInputStream
                BufferedInputStream bis = new BufferedInputStream(activity.getResources().getAssets().open(resourcePath));

                // 执行文件上传
                try {
                    // Sends the bundled asset under the same file name, starting at offset 0, with
                    // no restart point and no transfer listener; bis is closed even if the upload
                    // throws.
                    client.upload(resourcePath, bis, 0, 0, null);
                } finally {
                    bis.close();
                }

                if (client.isConnected()) {
                    // disconnect(true) sends QUIT. The finally block acts only if this did not run
                    // or failed, and then drops the link with disconnect(false), without QUIT.
                    client.disconnect(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                if (client.isConnected()) {
                    try {
                        client.disconnect(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return 0;
        }

        /**
         * 更新固件
         */
        private int updateFirmware() {

            // Stage 2 is published before the timer starts, so the horizontal bar exists before
            // the first increment arrives on the UI thread.
            stage = 2;
            publishProgress(-1L, 2L);

            // The bar is simulated. A tick every 800 ms, the first one after 800 ms, adds 1 up to
            // 100, so the bar fills in about 80 seconds however long the device takes.
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                // 每次进度增加1(%)，到达100后停止定时器
                long progress = 0L, total = 100L;

                @Override
                public void run() {
                    if (progress < total) {
                        progress += 1L;
                        publishProgress(total, 1L);
                    } else {
                        // On the 101st tick the timer cancels itself and clears the volatile
                        // field, which lets the waiting loop below see the null and move on.
                        timer.cancel();
                        timer = null;
                    }
                }
            };
            timer.schedule(timerTask, 800, 800);

            // API请求代码段需要在子线程中执行，否则主线程阻塞
            final DeviceApi.ApiResult[] upgradeResult = new DeviceApi.ApiResult[1];
            // The API call runs on its own thread with 300-second connect, read and write timeouts
            // while this thread waits for the timer; the one-element array carries the result
            // back.
            Thread upgradeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 调用API
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(300, TimeUnit.SECONDS)
                            .readTimeout(300, TimeUnit.SECONDS)
                            .writeTimeout(300, TimeUnit.SECONDS);

                    upgradeResult[0] = firmwareService.upgradeFirmwareLocal(
                            builder.build(), "BKD0_1_20171127_1.0.1.5.112_CN_1001", "");
                }
            });
            upgradeThread.start();

            // 等待定时器结束
            while (timer != null) {
            }

            // Then wait for the device's answer: only resp_status 200 is a done upgrade.
            try {
                // join runs only after the timer has cleared itself, so the result is read no
                // earlier than the full simulated progress; a slower request leaves the bar at 100
                // until it returns.
                upgradeThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // An interrupt returns 1, the same code as a cancel, so showResult shows nothing.
                return 1;
            }
            // A null result, for example when the call threw inside its thread, or a result that
            // is not accepted, yields -1 and the update error message.
            return (upgradeResult[0] != null && upgradeResult[0].isAccepted()) ? 0 : -1;
        }
    }
}
