/*
 * Runs the settings screen for the device: it reads and changes the Wi-Fi access point, sets Samba
 * credentials, reboots the device, checks the firmware and measures or clears the cache. Each
 * device operation is a Runnable on its own thread that makes one DeviceApi call, parses the body
 * as JSON and posts a Message to SettingHandler. The message's what code picks the branch on the
 * main thread: 2 for Wi-Fi data, 3 for Wi-Fi set, 8 for Samba auth, 9 for firmware version, 15 for
 * reboot and -1 for connection failure. onResume starts the Wi-Fi fetch, firmware check and cache
 * size, and onPause clears what they showed. Two AsyncTasks measure and empty the external cache
 * directory; clearing also empties the Glide and VLC caches and then starts a new measurement.
 */
package com.quatetec.backupdog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.ProgressListener;
import com.quatetec.backupdog.view.TitleLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.gui.helpers.AudioUtil;
import org.videolan.vlc.media.MediaDatabase;

public class SettingActivity extends BaseActivity {
    private TextView wifiNameView;
    private TextView updateFlagView;
    private TextView cacheSizeView;
    /**
     * One dialog is shared by all blocking operations; each new operation overwrites the field,
     * and the handler dismisses whichever dialog is current when a reply arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * These are filled by the Wi-Fi data reply (case 2) and used to prefill the Wi-Fi dialog;
     * onPause clears them so values from an earlier visit are not reused.
     */
    private String wifiSsid;
    private String wifiPassword;

    private DeviceApi backupDogApi = new DeviceApi();

    /**
     * The task is kept so that a second start is refused while one is pending or running, and so
     * that onDestroy can cancel it.
     */
    private ClearCacheTask clearCacheTask;
    private CacheSizeTask cacheSizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Sets title.
        TitleLayout title = (TitleLayout) findViewById(R.id.layout_title);
        title.setTitleText(getResources().getString(R.string.text_setting));
        title.getButtonEdit().setVisibility(View.INVISIBLE);

        // Handler.
        handler = new SettingHandler(this);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the worker thread, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so neither task updates views after destruction.
        if (cacheSizeTask != null) {
            cacheSizeTask.cancel(true);
            cacheSizeTask = null;
        }
        if (clearCacheTask != null) {
            clearCacheTask.cancel(true);
            clearCacheTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passing true makes the fetch quiet: a failure shows nothing, and success updates the
        // label without opening the dialog.
        startWifiDataFetch(true);
        fetchFirmwareVersion();
        startCacheSizeCalc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing here pairs with the fetches in onResume, so each visit starts blank and shows
        // only freshly fetched device data.
        wifiSsid = null;
        wifiPassword = null;
        wifiNameView.setVisibility(View.INVISIBLE);
        updateFlagView.setVisibility(View.INVISIBLE);
        cacheSizeView.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the Samba login screen opened by onClickSetSambaAuth; a cancelled
        // result under request code 0 closes this screen as well.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The credentials go into the application-wide connection settings before
                    // setSambaAuth starts the device call, because setSmbUserInfo takes no
                    // arguments.
                    String username = data.getStringExtra("username");
                    String password = data.getStringExtra("password");
                    CustomApplication.getConnectionSettings().username = username;
                    CustomApplication.getConnectionSettings().password = password;

                    setSambaAuth();
                }
                break;
            default:
                break;
        }
    }

    public void onClickGetWifiData(View v) {
        // A manual fetch shows a spinner that cannot be cancelled. The handler dismisses it in
        // case 2 or case -1, and on success opens the Wi-Fi dialog because arg1 is 1.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        startWifiDataFetch(false);
    }

    public void onClickSetSambaAuth(View v) {
        Intent sambaAuthIntent = new Intent(SettingActivity.this, SambaAuthActivity.class);
        // Request code 2 matches the Samba branch in onActivityResult.
        startActivityForResult(sambaAuthIntent, 2);
    }

    public void onClickSoundSetting(View v) {
        Intent intent = new Intent(this, SoundSettingActivity.class);
        startActivity(intent);
    }

    public void onClickBackupList(View v) {
        Intent intent = new Intent(this, BackupListActivity.class);
        startActivity(intent);
    }

    public void onClickCheckFirmwareAndApp(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void onClearCache(View v) {
        // Only one clear runs at a time. A new task is made only when none exists or the last one
        // has FINISHED, because an AsyncTask instance can be executed only once.
        if (clearCacheTask == null || clearCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            clearCacheTask = new ClearCacheTask();
            // The single empty string is a placeholder; clearCacheInBackground never reads its
            // arguments.
            clearCacheTask.execute(new String[]{""});
        }
    }

    private void initViews() {
        wifiNameView = (TextView) findViewById(R.id.textView_wifi_name);
        updateFlagView = (TextView) findViewById(R.id.textView_update_flag);
        cacheSizeView = (TextView) findViewById(R.id.textView_cache_size);
    }

    private void startWifiDataFetch(boolean isAutoFetch) {
        // Each call starts a new named thread, so overlapping calls, such as onResume while a
        // manual fetch is running, run in parallel and each posts its own reply.
        WifiDataTask dataRunnable = new WifiDataTask(isAutoFetch);
        new Thread(dataRunnable, "GetWifiDataRunnable").start();
    }

    private void showWifiSetDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The login layout is reused, with its user name field holding the SSID.
        View dialogView = inflater.inflate(R.layout.dialog_login, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.info_message_set_wifi_data));
        builder.setView(dialogView);

        final EditText usernameEdit = (EditText) dialogView.findViewById(R.id.editText_username);
        usernameEdit.setText(wifiSsid);
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.editText_password);
        passwordEdit.setText(wifiPassword);

        // The positive button gets a null listener here and a real one after show(). The default
        // listener would always close the dialog, even when the password is rejected.
        builder.setPositiveButton(getResources().getString(R.string.button_confirm_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only once the dialog has been shown, so this must follow
        // dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Only the password length is checked. Seven characters are refused with a toast
                // and the dialog stays open; eight or more close it and start WifiSetTask. The
                // SSID is not checked and may be empty.
                if (password.length() < 8) {
                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.error_message_short_password), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    dialog.dismiss();

                    progressDialog = new ProgressDialog(SettingActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    WifiSetTask wifiSetTask = new WifiSetTask(ssid, password);
                    new Thread(wifiSetTask, "SetWifiDataRunnable").start();
                }
            }
        });
    }

    private void fetchFirmwareVersion() {
        FirmwareVersionTask fwVersionRunnable = new FirmwareVersionTask();
        new Thread(fwVersionRunnable, "GetFirmwareVersionRunnable").start();
    }

    /**
     * The caller must first store the credentials in the connection settings, as onActivityResult
     * does; the reply arrives as message 8.
     */
    private void setSambaAuth() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SambaAuthTask sambaAuthTask = new SambaAuthTask();
        new Thread(sambaAuthTask, "SetSambaAuthRunnable").start();
    }

    private void startCacheSizeCalc() {
        // This is the same guard as in onClearCache; it keeps onResume and onCacheCleared from
        // starting two measurements at once.
        if (cacheSizeTask == null || cacheSizeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            cacheSizeTask = new CacheSizeTask();
            cacheSizeTask.execute(new String[]{""});
        }
    }

    /**
     * The dialog is opened after a successful Wi-Fi or Samba change. Confirming starts RebootTask,
     * whose reply arrives as message 15; cancelling leaves the device as it is.
     */
    private void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.info_message_set_succeeded));
        builder.setMessage(getResources().getString(R.string.info_message_need_to_reboot));
        builder.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RebootTask rebootTask = new RebootTask();
                new Thread(rebootTask, "RebootDeviceRunnable").start();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Hides the shown SSID and update flag, then refetches both quietly; handler message 100 runs
     * this.
     */
    private void resetWifiView() {
        wifiNameView.setVisibility(View.INVISIBLE);
        wifiNameView.setText("");
        updateFlagView.setVisibility(View.INVISIBLE);

        startWifiDataFetch(true);
        fetchFirmwareVersion();
    }

    private class WifiDataTask implements Runnable {
        // True for an automatic fetch: failures are not reported and no dialog is shown.
        private boolean isAuto;

        public WifiDataTask(boolean isAuto) {
            this.isAuto = isAuto;
        }

        @Override
        public void run() {
            Message msg = new Message();
            DeviceApi.ApiResult apiResult = backupDogApi.getApSsidPwd();

            // A null result or code -1 means the device could not be reached. In quiet mode the
            // failure is dropped, so no toast appears and no new device search starts.
            if (apiResult == null || apiResult.code == -1) {
                msg.what = -1;
                if (!isAuto) {
                    handler.sendMessage(msg);
                }
                return;
            }

            try {
                // A body that is not valid JSON is reported as a failed request (-1), as above.
                JSONObject jsonObject = new JSONObject(apiResult.body);
                msg.what = 2;
                msg.obj = jsonObject;
                // arg1 carries the mode to the handler: 1 asks case 2 to open the Wi-Fi dialog,
                // and 0 only updates the label.
                if (isAuto) {
                    msg.arg1 = 0;
                } else {
                    msg.arg1 = 1;
                }
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = -1;
                if (!isAuto) {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    private class WifiSetTask implements Runnable {
        private String ssid;
        private String password;

        WifiSetTask(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        public void run() {
            Message msg = new Message();
            // Sends the new SSID and password; the reply becomes message 3, which opens the reboot
            // dialog when resp_status is 200.
            DeviceApi.ApiResult apiResult = backupDogApi.setApSsidPwd(ssid, password);

            if (apiResult == null || apiResult.code == -1) {
                msg.what = -1;
                handler.sendMessage(msg);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(apiResult.body);
                msg.what = 3;
                msg.obj = jsonObject;
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }
    }

    private class FirmwareVersionTask implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            // Gets firmware version.
            DeviceApi.ApiResult apiResult = backupDogApi.getFwVersion();
            // When the request fails, nothing is posted, so the update flag simply stays hidden.
            if (apiResult == null || apiResult.code == -1) {
                msg.what = -1;
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(apiResult.body);
                msg.what = 9;
                msg.obj = jsonObject;
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class SambaAuthTask implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            // The reply becomes message 8, which shows a toast and, on success, the reboot dialog.
            DeviceApi.ApiResult apiResult = backupDogApi.setSmbUserInfo();

            if (apiResult == null || apiResult.code == -1) {
                msg.what = -1;
                handler.sendMessage(msg);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(apiResult.body);
                msg.what = 8;
                msg.obj = jsonObject;
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }
    }

    private class RebootTask implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            DeviceApi.ApiResult apiResult = backupDogApi.rebootDevice();

            // When the request fails, nothing is posted, so the user sees no toast for the reboot.
            if (apiResult == null || apiResult.code == -1) {
                msg.what = -1;
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(apiResult.body);
                msg.what = 15;
                msg.obj = jsonObject;
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Being static, the handler holds no implicit reference to the activity; it reaches the
     * activity only through the weak reference.
     */
    private static final class SettingHandler extends Handler {
        private static WeakReference<SettingActivity> activityRef;

        SettingHandler(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final SettingActivity activity = activityRef.get();
            // Replies that arrive after the activity is collected or finishing are dropped, so no
            // dialog or toast targets a window that is going away.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 2:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    JSONObject jsonObject = (JSONObject) msg.obj;
                    try {
                        // Only resp_status 200 changes anything; any other status just leaves the
                        // spinner dismissed with no message.
                        if (jsonObject.getInt("resp_status") == 200) {
                            String ssid = jsonObject.getString("ssid");
                            activity.wifiSsid = ssid;
                            activity.wifiNameView.setVisibility(View.VISIBLE);
                            activity.wifiNameView.setText(ssid);
                            // The password is stored but never displayed; it only prefills the
                            // dialog's password field.
                            activity.wifiPassword = jsonObject.getString("appwd");

                            // arg1 is 1 only for a manual fetch from onClickGetWifiData.
                            if (msg.arg1 == 1) {
                                activity.showWifiSetDialog();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.error_message_failed_to_parse_json),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 3:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    jsonObject = (JSONObject) msg.obj;
                    try {
                        // On success the user is asked to reboot; any other status dismisses the
                        // spinner silently.
                        if (jsonObject.getInt("resp_status") == 200) {
                            activity.showRebootDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.error_message_failed_to_parse_json),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 8:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    jsonObject = (JSONObject) msg.obj;
                    // message is declared in case 8 but scoped to the whole switch, so case 15
                    // reuses it.
                    String message;
                    try {
                        // On success both the success toast and the reboot dialog appear; any
                        // other status shows only the failure toast.
                        if (jsonObject.getInt("resp_status") == 200) {
                            message = activity.getResources().getString(R.string.info_message_succeeded_to_set_samba_auth);
                            activity.showRebootDialog();
                        } else {
                            message = activity.getResources().getString(R.string.error_message_failed_to_set_samba_auth);
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.error_message_failed_to_parse_json),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 9:
                    jsonObject = (JSONObject) msg.obj;
                    try {
                        if (jsonObject.getInt("resp_status") == 200) {
                            // The return value of applyFirmwareVersion picks the reaction: -1
                            // shows the update flag, -2 opens the firmware update dialog, and any
                            // other value changes nothing.
                            int updateFlag = MainActivity.applyFirmwareVersion(jsonObject.getString("fwversion"));
                            if (updateFlag == -1) {
                                activity.updateFlagView.setVisibility(View.VISIBLE);
                            } else if (updateFlag == -2) {
                                MainActivity.showFirmwareUpdateDialog(activity, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.error_message_failed_to_parse_json),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 15:
                    // Reboot.
                    jsonObject = (JSONObject) msg.obj;
                    try {
                        if (jsonObject.getInt("resp_status") == 200) {
                            message = activity.getResources().getString(R.string.info_message_start_to_reboot);
                        } else {
                            message = activity.getResources().getString(R.string.error_message_failed_to_reboot);
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.error_message_failed_to_parse_json),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 100:
                    // Resets Wi-Fi view.
                    activity.resetWifiView();
                    break;
                // Clears the Wi-Fi label and the update flag without refetching, unlike case 100.
                case 102:
                    activity.wifiNameView.setVisibility(View.INVISIBLE);
                    activity.wifiNameView.setText("");
                    activity.updateFlagView.setVisibility(View.INVISIBLE);
                    break;
                case -1:
                    // This branch serves every task that posts -1: it dismisses the current
                    // spinner, shows a toast and asks the application to search for the device
                    // again.
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }

                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.error_message_failed_to_connect_backupdog),
                            Toast.LENGTH_SHORT)
                            .show();

                    CustomApplication.restartFindBackupDog(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The task uses the raw AsyncTask type: doInBackground and onPostExecute forward to typed
     * helpers, casting the parameters to String[] and the result to Integer.
     */
    private class CacheSizeTask extends AsyncTask {
        private FileManager cacheManager = new FileManager();
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes background
         * writes visible to onPostExecute.
         */
        private long cacheBytes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset on every run, so a reused value never adds to an old total.
            cacheBytes = 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeCacheSize((String[]) params);
        }

        protected Integer computeCacheSize(String... params) {
            int result;
            // Result codes are -1 when external storage is not mounted, 1 when cancelled during
            // the walk and 0 otherwise; only 0 updates the label.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                result = -1;
            } else {
                File externalCacheFile = CustomApplication.getContext().getExternalCacheDir();
                String apkCacheDir;
                try {
                    // The canonical path resolves symbolic links; if resolving fails, the plain
                    // path is used instead.
                    apkCacheDir = externalCacheFile.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    apkCacheDir = externalCacheFile.getPath();
                }

                FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                if (errorHolder.message == null) {
                    // Only the external cache directory is measured, so the Glide and VLC caches
                    // that ClearCacheTask also empties are not part of this total.
                    cacheBytes += cacheManager.totalSize(apkCacheDir, errorHolder);
                }

                if (isCancelled()) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCacheSizeComputed((Integer) result);
        }

        protected void onCacheSizeComputed(Integer result) {
            super.onPostExecute(result);

            // For -1 or 1 the label stays as onPause left it, empty.
            if (result == 0) {
                String size = FileUtils.formatSize(cacheBytes);
                cacheSizeView.setText(size);
            }
        }
    }

    /**
     * The task implements ProgressListener only so that it can pass itself to deleteFile;
     * onProgress ignores the callbacks.
     */
    private class ClearCacheTask extends AsyncTask implements ProgressListener {
        private FileManager cacheManager = new FileManager();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This replaces the shared progressDialog. Its Cancel button cancels the task and
            // nulls the field so that onClearCache can start a fresh task.
            SettingActivity.this.progressDialog = new ProgressDialog(SettingActivity.this);
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(SettingActivity.this, R.drawable.custom_progress_drawable));
            progressDialog.setCancelable(false);
            progressDialog.setTitle(SettingActivity.this.getResources().getString(R.string.info_message_clean_cache));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    SettingActivity.this.getResources().getString(R.string.button_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCacheTask.cancel(true);
                            clearCacheTask = null;
                            dialog.dismiss();
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return clearCacheInBackground((String[]) params);
        }

        protected Integer clearCacheInBackground(String... params) {
            // Clears all image cache.
            Glide.get(CustomApplication.getContext()).clearDiskCache();
            // Clears all audio and video cache.
            MediaDatabase.getInstance().clearSearchHistory();
            // These cache clears run before the storage check, so they happen even when external
            // storage is not mounted.
            MediaDatabase.getInstance().emptyDatabase();
            AudioUtil.clearCacheFolders();
            // Clears the external cache directory.
            int result;
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                result = -1;
            } else {
                File externalCacheFile = CustomApplication.getContext().getExternalCacheDir();
                String apkCacheDir;
                try {
                    apkCacheDir = externalCacheFile.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    apkCacheDir = externalCacheFile.getPath();
                }

                // Removes the content in the directory, but not itself.
                result = clearDirectory(apkCacheDir, false);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            onCacheCleared((Integer) result);
        }

        protected void onCacheCleared(Integer result) {
            super.onPostExecute(result);
            // A cancelled task never reaches this point, which is why the Cancel button dismisses
            // the dialog itself; otherwise the cache is measured again to refresh the label.
            progressDialog.dismiss();

            startCacheSizeCalc();
        }

        @Override
        public void onProgress(long total, long increment) {
        }

        /**
         * Returns 1 when the task is cancelled, -1 when deleteFile reports failure and 0 when the
         * entry was deleted.
         */
        private int deleteEntry(String path) {
            int result;

            if (isCancelled()) {
                result = 1;
            } else if (!cacheManager.deleteFile(this, path)) {
                result = -1;
            } else {
                result = 0;
            }

            return result;
        }

        /**
         * Files are removed with deleteEntry and subdirectories by recursing with deleteDirectory
         * true, so each directory is removed after its contents. Only cancellation, code 1, stops
         * the walk; a -1 from one entry lets the loop go on, and the call then returns 0. For
         * example, with cache/a.tmp and cache/img/b.jpg, a.tmp is deleted, then b.jpg, then img;
         * cache itself stays because the top-level call passes false.
         */
        private int clearDirectory(String path, boolean deleteDirectory) {
            int result;

            if (isCancelled()) {
                result = 1;
            } else {
                FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                ArrayList<FileItem> files = cacheManager.listFiles(path, false, errorHolder);
                for (int i = 0; i < files.size(); i++) {
                    FileItem fileItem = files.get(i);
                    String filePath = fileItem.getPath();

                    if (fileItem.isRegularFile()) {
                        result = deleteEntry(filePath);
                        if (result == 1) {
                            return 1;
                        }
                    } else {
                        result = clearDirectory(filePath, true);
                        if (result == 1) {
                            return 1;
                        }
                    }
                }

                if (deleteDirectory) {
                    cacheManager.deleteFile(this, path);
                }

                result = 0;
            }

            return result;
        }
    }
}
