/*
 * Shows the app and device firmware versions, lets the user query the device again, and runs a
 * firmware update in three stages. A worker thread asks the device for its firmware version and
 * posts the outcome as message -1 or 9 to UpdateHandler, which refreshes the version labels or
 * offers an update; the labels read flags held in CustomApplication.PlaybackState.
 * FirmwareUpdateTask checks storage on the device, copies a bundled firmware file to it over SMB,
 * then asks the device to install it while a timer drives the progress bar. A successful run lets
 * the user post message 103, which runs the version query again.
 */
package com.quatetec.backupdog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.ProgressListener;
import com.quatetec.backupdog.view.TitleLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    /**
     * Kept so startFirmwareUpdate can refuse to start a second task while this one is pending or
     * running.
     */
    private FirmwareUpdateTask updateTask;
    /**
     * Built once in onCreate and shown only by the version query; it is not cancelable, so it
     * stays up until UpdateHandler dismisses it on message -1 or 9.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Bitmap bitmap = SplashActivity.loadBitmap(this, R.drawable.logo);
        ImageView logoView = findViewById(R.id.imageView_logo);
        logoView.setImageBitmap(bitmap);

        TitleLayout titleLayout = findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_about));

        View buttonEdit = titleLayout.getButtonEdit();
        buttonEdit.setVisibility(View.INVISIBLE);

        // Must be set before any query runs, because the worker thread in checkAppUpdate posts its
        // result to this field.
        handler = new UpdateHandler(this);

        initProgressDialog();

        showAppVersion();
        showFirmwareVersion();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // For request code 0, OK runs the version query again and cancel closes this screen; any
        // other result code does nothing.
        if(requestCode == 0)
        {
            if(resultCode == RESULT_OK) {
                // Check for the updates.
                checkAppUpdate();
            }
            else if(resultCode == RESULT_CANCELED)
            {
                finish();
            }
        }
    }

    public void onClickUpdateApp(View v)
    {
        // Runs the device version query; the outcome arrives later in UpdateHandler, not here.
        checkAppUpdate();
    }

    public void onClickUpdateFirmware(View view)
    {
        // Only Yes starts the task; No just closes the confirmation dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(this.getResources().getString(R.string.info_message_firmware_update_available));
        builder.setMessage(this.getResources().getString(R.string.info_message_confirm_to_update));
        builder.setPositiveButton(this.getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startFirmwareUpdate();
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void onClickAppQRCode(View view)
    {
        Intent intent = new Intent(this, QRCodeActivity.class);
        startActivity(intent);
    }

    private void initProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    private void showAppVersion()
    {
        PackageManager pmManager = getPackageManager();

        try {
            TextView textView = findViewById(R.id.textView_app_version);
            // Looks up this app's own package; if the lookup failed, the label would keep its
            // layout text.
            PackageInfo info = pmManager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;

            // With the flag set, for example, "2.1" becomes "2.1 (<outdated note>) " in the accent
            // color.
            if(CustomApplication.PlaybackState.appOutdated) {
                // The app has a new version.
                version += (" (" + this.getResources().getString(R.string.info_message_app_is_outdated) + ") ");
                textView.setTextColor(ContextCompat.getColor(
                        CustomApplication.getContext(), R.color.colorAccent));
            }

            textView.setText(version);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void showFirmwareVersion()
    {
        TextView textView = findViewById(R.id.textView_firmware_version);
        Button buttonUpdate = findViewById(R.id.button_update);
        // Starts as the primary color; the not-connected and update-available cases switch it to
        // the accent color.
        int color = ContextCompat.getColor(
                CustomApplication.getContext(), R.color.colorPrimary);
        String version;

        // A major number of 0 is treated as having no connection, and in that case the update
        // button keeps whatever visibility it already had.
        if(CustomApplication.PlaybackState.firmwareMajor == 0)
        {
            // Not connecting to the backupdog.
            version = this.getResources().getString(R.string.info_message_no_connecting);
            color = ContextCompat.getColor(
                    CustomApplication.getContext(), R.color.colorAccent);
        }
        else {
            // Joins the three parts with dots, so major 1, minor 0 and patch 5 give "1.0.5".
            version = Integer.toString(CustomApplication.PlaybackState.firmwareMajor) + ".";
            version += Integer.toString(CustomApplication.PlaybackState.firmwareMinor) + ".";
            version += Integer.toString(CustomApplication.PlaybackState.firmwarePatch);

            if(CustomApplication.PlaybackState.firmwareUpdateAvailable) {
                // A new firmware version is available.
                version += (" (" + this.getResources().getString(R.string.info_message_update_available) + ")");

                color = ContextCompat.getColor(
                        CustomApplication.getContext(), R.color.colorAccent);
                buttonUpdate.setVisibility(View.VISIBLE);
            }
            else {
                buttonUpdate.setVisibility(View.INVISIBLE);
            }
        }

        textView.setText(version);
        textView.setTextColor(color);
    }

    private void startFirmwareUpdate()
    {
        // A task that is pending or running blocks a new one, and an AsyncTask can run only once,
        // so each new run needs a fresh instance.
        if(updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Created with silent set to false, so its first dialog offers a cancel button.
            updateTask = new FirmwareUpdateTask(this, false);
            updateTask.execute();
        }
    }

    private void checkAppUpdate()
    {
        // Shown before the thread starts and dismissed only by the handler, so every path in run()
        // must send either -1 or 9.
        progressDialog.show();

        // The device query runs off the UI thread, and results come back through handler.
        new Thread(new Runnable() {
            DeviceApi deviceApi = new DeviceApi();

            @Override
            public void run() {
                // A fresh Message for each run; obj carries the parsed JSON only with code 9.
                Message message = new Message();
                DeviceApi.ApiResult result = deviceApi.getFwVersion();

                // A null result or code -1 means the device could not be reached. This, like a body
                // that is not valid JSON, is reported as message -1 so the progress dialog gets
                // closed.
                if(result == null || result.code == -1) {
                    message.what = -1;
                    handler.sendMessage(message);

                    return;
                }

                try {
                    // Parsing on the worker thread means the handler receives a ready JSONObject.
                    JSONObject jsonObject = new JSONObject(result.body);
                    message.what = 9;
                    message.obj = jsonObject;

                    handler.sendMessage(message);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }

        }).start();
    }

    /**
     * Created in onCreate, so it runs on the UI thread's looper and reaches the activity only
     * through a weak reference, which lets a queued message find no activity once the screen has
     * been collected.
     */
    private static final class UpdateHandler extends Handler
    {
        private static WeakReference<AboutActivity> activityRef;

        UpdateHandler(AboutActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);

            AboutActivity act = activityRef.get();
            // Messages that arrive after the screen is gone or closing are dropped without any UI
            // work.
            if(act == null || act.isFinishing()) {
                return;
            }

            switch(message.what) {
                case -1:
                    // Failed to connect to the BackupDog.
                    if(act.progressDialog != null) {
                        act.progressDialog.dismiss();
                    }

                    // After a failed connection the user is told and the find screen is started
                    // again; its result comes back to onActivityResult with request code 0.
                    Toast.makeText(act, act.getResources().getString(R.string.error_message_failed_to_connect_backupdog), Toast.LENGTH_SHORT).show();
                    CustomApplication.restartFindBackupDog(act);
                    break;

                case 9:
                    // Finished checking for device information.
                    if(act.progressDialog != null) {
                        act.progressDialog.dismiss();
                    }

                    JSONObject jsonObject = (JSONObject)message.obj;
                    try {
                        // Only status 200 is acted on; any other status just leaves the dialog
                        // closed.
                        int result = jsonObject.getInt("resp_status");
                        if(result == 200) {

                            // Compare the firmware version with the latest version.
                            String strFWVersion = jsonObject.getString("fwversion");
                            // A flag of -2 opens the update prompt; any other value refreshes both
                            // labels, which re-read the state in CustomApplication.PlaybackState.
                            int updateFlag = MainActivity.applyFirmwareVersion(strFWVersion);
                            if(updateFlag == -2)
                            {
                                // The version of firmware is outdated. Show the confirm dialog.
                                MainActivity.showFirmwareUpdateDialog(act, true);
                            }
                            else {
                                // Refresh the version info.
                                act.showAppVersion();
                                act.showFirmwareVersion();
                            }
                        }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                        // A missing resp_status or fwversion key lands here as well as malformed
                        // values.
                        Toast.makeText(act, act.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 11:
                    // Result of the firmware update.
                    JSONObject object = (JSONObject) message.obj;

                    try {
                        int result = object.getInt("resp_status");
                        if (result == 200) {
                            Toast.makeText(act, act.getResources().getString(R.string.info_message_succeeded_to_update_firmware), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(act, act.getResources().getString(R.string.error_message_failed_to_update_firmware), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(act, act.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Posted by FirmwareUpdateTask's OK button after a successful run; querying again
                // either refreshes the labels or, on failure, restarts the connection flow.
                case 103: // Firmware is updated.
                    // Check again.
                    act.checkAppUpdate();
                    break;

            }
        }
    }

    /**
     * Describes one storage area on the device: path has the form "/<id>/" for the SMB upload,
     * folderName has the form "<name>/", and freeBytes is compared against the 50 MiB minimum.
     */
    public static class StorageVolume
    {
        String path;
        String folderName;
        long freeBytes;

        StorageVolume(String path, String folder, long freeBytes)
        {
            this.path = path;
            this.folderName = folder;
            this.freeBytes = freeBytes;
        }
    }

    /**
     * Each stage returns 0 to continue, 1 when cancelled or interrupted, and -1 on failure;
     * doInBackground stops at the first non-zero code and hands it to onPostExecute, which picks
     * the alert from that code and errorMessage.
     */
    public static final class FirmwareUpdateTask extends AsyncTask<Void, Long, Integer> implements ProgressListener
    {
        private BaseActivity activity;
        private ProgressDialog progressDialog;
        private FileManager firmwareUploader;
        private DeviceApi backupDogApi;

        /**
         * When true, the first dialog gets no cancel button.
         */
        private boolean silent;
        /**
         * Holds the current stage, 0, 1 or 2; it is written on the worker thread before each
         * publishProgress(-1, …) and read in onProgressUpdate to pick the dialog.
         */
        private int step;
        /**
         * Compared by equals against the cached strings in onPostExecute to choose the alert
         * title; it stays empty when no stage has failed.
         */
        private String errorMessage;
        /**
         * Filled by checkDevice in order: the "sd" entry first, then the "hdd" entry.
         */
        private ArrayList<StorageVolume> volumes;
        /**
         * Holds the chosen volume, set only when checkDevice returns 0; the upload uses the path
         * and the install uses the name.
         */
        private String volumePath;
        private String volumeName;

        /**
         * Resolved in onPreExecute on the UI thread, so the background stages only assign these
         * references.
         */
        private String noDeviceMessage;
        private String noCapacityMessage;
        private String uploadFailedMessage;
        private String updateFailedMessage;

        // Polled by a busy-wait loop in updateFirmware(), so it must be visible across threads.
        private volatile Timer progressTimer;

        public FirmwareUpdateTask(BaseActivity activity, boolean silentMode)
        {
            firmwareUploader = new FileManager();
            backupDogApi = new DeviceApi();

            this.activity = activity;
            this.silent = silentMode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The four strings double as markers, because onPostExecute tells the no-device and
            // no-capacity failures apart by comparing errorMessage with them.
            noDeviceMessage = activity.getResources().getString(R.string.error_message_failed_to_check_device);
            noCapacityMessage = activity.getResources().getString(R.string.error_message_failed_to_check_capacity);
            uploadFailedMessage = activity.getResources().getString(R.string.error_message_failed_to_upload_firmware_file);
            updateFailedMessage = activity.getResources().getString(R.string.error_message_failed_to_update_firmware);

            volumes = new ArrayList<>();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            if(!silent) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) interrupts the worker thread, so a sleep or join in
                        // progress ends with InterruptedException; once cancelled, AsyncTask calls
                        // onCancelled instead of onPostExecute, so no result alert appears.
                        cancel(true);
                        dialog.dismiss();
                    }
                });
            }

            progressDialog.show();

            // Starts with no failure; a stage or doInBackground sets this only when that stage
            // fails.
            errorMessage = "";
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;

            // checkDevice sets its own errorMessage; the later stages have theirs assigned below
            // when they fail.
            result = checkDevice();

            // Cancellation takes precedence over the stage's own result, so a cancelled run always
            // returns 1.
            if(isCancelled()) {
                return 1;
            }

            if(result != 0) {
                return result;
            }

            result = uploadFirmware();

            if(isCancelled()) {
                return 1;
            }

            if(result != 0) {
                errorMessage = uploadFailedMessage;
                return result;
            }

            result = updateFirmware();

            if(isCancelled()) {
                return 1;
            }

            if(result != 0) {
                errorMessage = updateFailedMessage;
                return result;
            }

            return 0;
        }

        @Override
        public void onProgress(long total, long increment) {
            // Called by the uploader with byte counts on its own thread; publishProgress hands
            // them to onProgressUpdate on the UI thread.
            this.publishProgress(total, increment);
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            long max, increment;

            // A first value of -1 marks a stage change; the second value is not read, and the
            // dialog is chosen from step.
            if(values[0] == -1) {

                // Steps.

                switch (step) {
                    case 0:
                        progressDialog.setMessage(activity.getResources().getString(R.string.info_message_check_device));
                        break;
                    // A new horizontal dialog, titled for the upload and with no cancel button,
                    // replaces the previous one; the number format prints progress and max as KB.
                    case 1:
                        // Restart the progress dialog.
                        progressDialog.dismiss();
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.custom_progress_drawable));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(activity.getResources().getString(R.string.info_message_upload_firmware_file));
                        progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
                        progressDialog.show();
                        break;
                    // Makes the same replacement for the install stage; the empty number format
                    // leaves only the bar visible.
                    case 2:
                        // Restart the progress dialog.
                        progressDialog.dismiss();
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.custom_progress_drawable));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(activity.getResources().getString(R.string.info_message_update_firmware));
                        progressDialog.setProgressNumberFormat("");
                        progressDialog.show();
                        break;
                }
            }
            else {
                // Upload values arrive in bytes and are shown as KB: a 3,145,728-byte total gives
                // max 3072 and an 8192-byte chunk adds 8; integer division makes any chunk under
                // 1024 bytes add 0.
                if(step == 1) {
                    max = values[0] / 1024;
                    increment = values[1] / 1024;
                }
                else if(step == 2){
                    // Timer ticks publish (100, 1), so the bar reaches 100 after 100 ticks.
                    max = values[0];
                    increment = values[1];
                }
                else {
                    max = 0;
                    increment = 0;
                }

                // setMax is applied on every update, so the max follows the latest total.
                progressDialog.setMax((int)max);
                progressDialog.incrementProgressBy((int)increment);
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

            // The title follows which cached message errorMessage holds: no device, no capacity,
            // or a generic hint for upload and install failures and for result 1.
            if (errorMessage.equals(noDeviceMessage)) {
                builder.setTitle(this.activity.getResources().getString(R.string.error_message_no_device));
            } else if (errorMessage.equals(noCapacityMessage)) {
                builder.setTitle(this.activity.getResources().getString(R.string.error_message_no_enough_capacity));
            } else {
                builder.setTitle(this.activity.getResources().getString(R.string.info_message_hint));
            }

            // On success, the OK button posts 103 to the activity's handler, which UpdateHandler
            // treats as a request to query again; after a failure it only closes the alert.
            builder.setPositiveButton(this.activity.getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Refresh the version information of the BackupDog.
                    if (result == 0) {
                        Handler handler = activity.getHandler();
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 103;
                            handler.sendMessage(msg);
                        }
                    }
                }
            });

            // Success replaces the title chosen above and clears the stored connection settings.
            if (result == 0) {
                // Succeeded to update firmware.
                builder.setTitle(this.activity.getResources().getString(R.string.info_message_succeeded_to_update_firmware));

                // Clear settings.
                CustomApplication.getConnectionSettings().clearSettings();

                // Hide the update button, when the task runs on the About screen.
                if (activity instanceof AboutActivity) {
                    // These lookups run only when the task was started from AboutActivity, whose
                    // layout holds these views.
                    TextView textView = activity.findViewById(R.id.textView_firmware_version);
                    textView.setTextColor(ContextCompat.getColor(
                            CustomApplication.getContext(), R.color.colorPrimary));

                    Button buttonUpdate = activity.findViewById(R.id.button_update);
                    buttonUpdate.setVisibility(View.INVISIBLE);
                }
            }
            else {
                // Result 1, an interrupted run, shows the alert with a title but no message.
                if (result != 1) {
                    // Failed to update firmware.
                    builder.setMessage(errorMessage);
                }
            }

            builder.show();
        }

        private int checkDevice()
        {
            // Step is set before publishing, so onProgressUpdate shows the device-check message.
            step = 0;
            publishProgress(-1L, 0L);

            DeviceApi.ApiResult result = backupDogApi.getDeviceList();
            if(result == null || result.code == -1)
            {
                // Cannot connect to the device.
                errorMessage = noDeviceMessage;
                return -1;
            }

            // Wait 500ms for state of the BackupDog.
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt here counts as cancellation, not failure, so errorMessage stays
                // empty.
                return 1;
            }

            // The body is parsed separately for "sd" and "hdd", so a missing "sd" key does not
            // stop the "hdd" check; only the first entry of each array is used.
            try {
                JSONObject jsonObject = new JSONObject(result.body);
                JSONArray array = jsonObject.getJSONArray("sd");
                if(array.length() != 0)
                {
                    JSONObject item = array.getJSONObject(0);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    // An id "a" and name "Disk" give path "/a/" and folder "Disk/".
                    String path = "/" + id + "/";
                    String folderName = name + "/";
                    long free = FileUtils.parseSize(item.getString("available"));

                    StorageVolume volume = new StorageVolume(path, folderName, free);
                    volumes.add(volume);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jsonObject = new JSONObject(result.body);
                JSONArray array = jsonObject.getJSONArray("hdd");
                if(array.length() != 0)
                {
                    JSONObject item = array.getJSONObject(0);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String path = "/" + id + "/";
                    String folderName = name + "/";
                    long free = FileUtils.parseSize(item.getString("available"));

                    StorageVolume volume = new StorageVolume(path, folderName, free);
                    volumes.add(volume);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // A reachable device with neither array filled is still reported as no device.
            if(volumes.size() == 0)
            {
                // No device.
                errorMessage = noDeviceMessage;
                return -1;
            }

            // Pick the one with enough capacity.
            for(StorageVolume volume : volumes)
            {
                // The threshold is 52,428,800 bytes, and volumes are tried in list order, so with
                // the sd entry at 10 MiB free and the hdd entry at 2 GiB, the hdd is chosen.
                if(volume.freeBytes >= (50 * 1024 * 1024))
                {
                    // OK.
                    volumePath = volume.path;
                    volumeName = volume.folderName;

                    return 0;
                }
            }

            // Not enough capacity.
            errorMessage = noCapacityMessage;

            return -1;
        }

        private int uploadFirmware()
        {
            int result = -1;
            step = 1;
            publishProgress(-1L, 1L);

            try {
                BufferedInputStream inputStream = new BufferedInputStream(activity.getResources().getAssets().open("FIRMWARE_660R.bin"));
                String fullPath = "smb://" + CustomApplication.getConnectionSettings().host + volumePath;
                FileItem newFile = firmwareUploader.writeStream(this, inputStream, "FIRMWARE_660R.bin", fullPath);

                // Only a non-null FileItem counts as uploaded; an IOException or a null return
                // leaves the result at -1.
                if (newFile != null) {
                    result = 0;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        private int updateFirmware()
        {
            step = 2;
            publishProgress(-1L, 2L);

            // The timer fires every 800 ms, with the first tick 800 ms after scheduling.
            progressTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                long elapsed = 0;

                @Override
                public void run() {
                    // Ticks 1 to 100 each add one step; tick 101, at about 80.8 s, cancels the
                    // timer and nulls the field, which ends the wait loop below, so the bar shows
                    // elapsed time rather than device progress.
                    if(elapsed < 100) {
                        elapsed++;
                        publishProgress(100L, 1L);
                    }
                    else {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                }
            };

            progressTimer.schedule(timerTask, 800, 800);

            // The device's answer, kept for the check after the wait.
            final DeviceApi.ApiResult[] upgradeResult = new DeviceApi.ApiResult[1];
            Thread upgradeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Drops the trailing "/" added in checkDevice, so "Disk/" becomes "Disk".
                    String localPath = volumeName.substring(0, volumeName.length() - 1);
                    // Connect, read and write timeouts are each 300 seconds, so the install
                    // request can wait that long in any of those phases.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder().
                            connectTimeout(300, TimeUnit.SECONDS).
                            readTimeout(300, TimeUnit.SECONDS).
                            writeTimeout(300, TimeUnit.SECONDS);


                    // Sends the fixed firmware identifier and the volume name to the device; the
                    // reply is written to the shared array slot for the check after the join.
                    upgradeResult[0] = backupDogApi.upgradeFirmwareLocal(
                            builder.build(), "BKD0_1_20171127_1.0.1.5.112_CN_1001", localPath
                    );
                }

            });
            upgradeThread.start();

            // Wait until the progress timer stops.
            while(progressTimer != null) {}

            // Then wait for the device's answer: only resp_status 200 is a done upgrade.
            try {
                upgradeThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted join returns 1, the same as a cancel.
                return 1;
            }
            // A slot still null, because the call returned nothing or the thread ended early,
            // counts as failure just like a reply that is not accepted.
            return (upgradeResult[0] != null && upgradeResult[0].isAccepted()) ? 0 : -1;
        }
    }

}
