/*
 * Lists storage devices of two kinds, the phone's own volumes ("local") and drives reported by the
 * backup device ("dog"), and opens a file explorer on the tapped one. loadDevices switches the
 * list by type and acts only when the type differs from currentType, so every reload path first
 * sets currentType to "". The dog list is fetched on a worker thread by DeviceListTask, and a
 * Timer runs StatusPollTask every ten seconds. Both post Messages to DeviceHandler, which updates
 * the adapter, the dialogs and the backup progress on the main thread. A sync wait opened by
 * message 102 ends on message 100 or 101, or after twenty seconds, and reloads the dog list either
 * at once or on the next resume.
 */
package com.quatetec.backupdog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quatetec.backupdog.adapter.DeviceAdapter;
import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.StorageDevice;
import com.quatetec.backupdog.view.BottomLayout;
import com.quatetec.backupdog.view.TitleLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In selection mode a tapped device leads to a path being returned to the caller; otherwise
 * tapping a device just opens the explorer on it.
 */
public class DeviceViewActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The list handed to deviceAdapter; onItemClick reads it by the clicked position, so it must
     * hold the rows in the order they are displayed.
     */
    private ArrayList<StorageDevice> devices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    private View noDeviceLayout;
    private BottomLayout bottomLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    // a flag showing whether the click of item should return selection result or not
    private boolean selectionMode = false;

    private ProgressDialog backupDialog;
    /**
     * The last progress reported by the status poll, read as a percentage because backupDialog's
     * max is 100.
     */
    private int backupProgress;
    /**
     * Set by copystatus 2 and cleared by copystatus 1; it decides whether updateBackupProgress
     * shows the status row.
     */
    private boolean backupInProgress;

    private ProgressDialog loadingDialog;
    /**
     * The list on screen: "local", "dog", or "" for none. Because loadDevices skips a type equal
     * to this one, setting it to "" forces the next call to load.
     */
    private String currentType = "";

    /**
     * Non-null only while polling runs; startPolling checks it to avoid a second timer, and
     * onPause and onDestroy cancel it and set it back to null.
     */
    private Timer pollTimer;

    private ProgressDialog syncDialog;
    /**
     * Set by startSyncWait and cleared only when loadDevices starts a new dog fetch; the
     * twenty-second fallback checks it.
     */
    private boolean syncWaiting;
    /**
     * Records a dog reload that finishSyncWait could not do while the activity was not resumed;
     * onResume acts on it.
     */
    private boolean pendingRefresh;

    /**
     * A synthetic row of type 4 with no path, placed after the dog devices while a backup runs.
     */
    private StorageDevice backupItem;

    private DeviceListTask fetchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view);

        TitleLayout titleLayout = (TitleLayout)findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_device_view));
        bottomLayout = (BottomLayout)findViewById(R.id.layout_bottom);

        View.OnClickListener leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button shows the local list and the right button shows the dog list;
                // polling starts only for the dog list.
                loadDevices("local");
            }
        };

        View.OnClickListener rightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDevices("dog");
                startPolling();
            }
        };
        bottomLayout.setOnButtonClickListeners(leftListener, rightListener);
        // handler is assigned before loadDevices below, so a dog fetch started from the intent
        // already has a target for its reply.
        handler = new DeviceHandler(this);
        initViews();

        Intent intent = getIntent();
        // A selection_mode extra of 1 turns on selection mode; a missing extra reads as 0.
        this.selectionMode = intent.getIntExtra("selection_mode", 0) == 1;
        String defaultDeviceType = intent.getStringExtra("device_type");
        // currentType starts as "", so any non-empty device_type differs from it and is loaded
        // here.
        loadDevices(defaultDeviceType);

        if (selectionMode) {
            // INVISIBLE rather than GONE keeps the space of the bottom bar in the layout.
            bottomLayout.setVisibility(View.INVISIBLE);
            titleLayout.setTitleText(getResources().getString(R.string.text_device_view_selection));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps poll tasks from posting after destruction. syncDialog and
        // backupDialog always exist after initViews, while loadingDialog exists only once a dog
        // fetch has started.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        syncDialog.dismiss();
        backupDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sync that ended while the activity was paused leaves pendingRefresh set. The reload
        // happens only if the dog list is still shown, and the flag is cleared either way.
        if (pendingRefresh) {
            if (currentType.equals("dog")) {
                currentType = "";
                loadDevices("dog");
            }
            pendingRefresh = false;
        }

        // onPause cancelled the timer, so the dog list needs polling started again on each resume.
        if (currentType.equals("dog")) {
            startPolling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 reloads the current list on OK and closes this screen on cancel. currentType
        // is cleared first so that loadDevices does not skip the unchanged type.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String deviceType = currentType;
                currentType = "";
                loadDevices(deviceType);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 1) {
            // File explorer module sending selected device path back, go back to the upper level activity
            if (resultCode == Activity.RESULT_OK) {
                Intent backIntent = new Intent();
                // The explorer's chosen path is passed up to the caller under the same extra key.
                backIntent.putExtra("selected_path", data.getStringExtra("selected_path"));
                this.setResult(Activity.RESULT_OK, backIntent);
                this.finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorageDevice item = devices.get(position);
        // Type 4 is the backup status row, which has no path to browse.
        if (item.getType() != 4) {
            Intent intent = new Intent(this, FileExplorerActivity.class);
            intent.putExtra("path", item.getPath());
            if (!selectionMode) {
                // Just start file explorer module
                startActivity(intent);
            } else {
                // Start file explorer to do file/folder selection
                intent.putExtra("path_only", 1);
                // Request code 1 sends the explorer's result back through onActivityResult, which
                // forwards it and finishes this activity.
                startActivityForResult(intent, 1);
            }
        } else {
            // Indicating backup status
            if (backupDialog != null) {
                backupDialog.show();
                backupDialog.setProgress(backupProgress);
            }
        }
    }

    /**
     * Returns the mount paths reported by StorageManager, or null when any of the four caught
     * reflection errors occurs, so callers must check for null.
     */
    public static String[] getStoragePaths() {
        StorageManager manager = (StorageManager)CustomApplication.getContext().
                getSystemService(Context.STORAGE_SERVICE);

        // getVolumePaths is hidden, so it is called through reflection
        try {
            Method getVolumePathsMethod = StorageManager.class.getDeclaredMethod("getVolumePaths");
            getVolumePathsMethod.setAccessible(true);
            Object result = getVolumePathsMethod.invoke(manager);
            return (String[])result;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initViews() {
        noDeviceLayout = findViewById(R.id.layout_no_device);

        // The adapter is built on devices, so its add, remove and clear calls change the list that
        // onItemClick indexes.
        deviceAdapter = new DeviceAdapter(this, R.layout.device_item, devices);
        ListView deviceView = (ListView)findViewById(R.id.listView_device_list);

        deviceView.setAdapter(deviceAdapter);
        deviceView.setOnItemClickListener(this);

        // Built once and reused: tapping the status row shows it again, and updateBackupProgress
        // keeps its bar current even while it is hidden.
        backupDialog = new ProgressDialog(this);
        backupDialog.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.custom_progress_drawable));
        backupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        backupDialog.setTitle(getResources().getString(R.string.info_message_backup_in_progress));
        backupDialog.setMessage(getResources().getString(R.string.info_message_backup_warning));
        backupDialog.setMax(100);
        backupDialog.setProgress(0);
        // An empty number format leaves out the count text beside the bar, so only the percentage
        // bar shows.
        backupDialog.setProgressNumberFormat("");
        backupDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.button_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only hides the dialog; polling keeps going and the status row can
                        // open it again.
                        dialog.dismiss();
                    }
                });

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout_device_list);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The type is cleared so the unchanged list reloads. The spinner stops at once
                // because the dog fetch shows its own loading dialog and the local query runs
                // synchronously.
                String type = currentType;
                currentType = "";
                loadDevices(type);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // This is the only backupItem instance, so remove in updateBackupProgress finds the same
        // object that was added earlier.
        backupItem = new StorageDevice(null, null);
        backupItem.setType(4);
        backupItem.setTitle(getResources().getString(R.string.text_copy_status_device_item_display_name));

        syncDialog = new ProgressDialog(this);
        syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so only finishSyncWait dismisses it, which happens on
        // message 100 or 101 or when the fallback fires.
        syncDialog.setCancelable(false);
    }

    private void loadDevices(String type) {
        // Repeated taps on the button of the list already shown do nothing here. Every path that
        // wants a fresh load sets currentType to "" first.
        if (!currentType.equals(type)) {
            currentType = type;
            deviceAdapter.clear();
            noDeviceLayout.setVisibility(View.GONE);
            if (currentType.equals("local")) {
                bottomLayout.setLeftButtonEnabled(true);
                bottomLayout.setRightButtonEnabled(false);

                // Nothing is listed unless primary storage is mounted; the local list then stays
                // empty.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File path = Environment.getExternalStorageDirectory();
                    StatFs stat = new StatFs(path.getPath());

                    long capacity;
                    long available;
                    // Byte getters exist from API 18. Older devices multiply block size by block
                    // count in long arithmetic: 4096-byte blocks times 3,000,000 blocks gives
                    // 12,288,000,000 bytes, which is beyond the int range.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        capacity = stat.getTotalBytes();
                        available = stat.getAvailableBytes();
                    } else {
                        long blockSize = stat.getBlockSize();
                        capacity = blockSize * stat.getBlockCount();
                        available = blockSize * stat.getAvailableBlocks();
                    }
                    // Dividing by 1073741824 turns bytes into gigabytes: 34359738368 bytes formats
                    // as "32.00 GB". The used space is capacity minus available, formatted the
                    // same way.
                    float B_2_GB = 1024f * 1024 * 1024;
                    DecimalFormat df = new DecimalFormat("0.00");
                    String availStr = df.format(available / B_2_GB) + " GB";
                    String capStr = df.format(capacity / B_2_GB) + " GB";
                    String usedStr = df.format(((float) capacity - available) / B_2_GB) + " GB";

                    StorageDevice item = new StorageDevice(path.getPath(), "");
                    item.setType(0);

                    // The sizes are stored as display text: the capacity, the free space and the
                    // used space.
                    item.setTitle(item.getTypeName());
                    item.setPath(path.getPath() + "/");
                    item.setCapacity(capStr);
                    item.setAvailable(availStr);
                    item.setUsed(usedStr);
                    deviceAdapter.add(item);

                    // The other volumes are added after primary storage, so primary storage is
                    // always the first row of the local list.
                    String[] storagePaths = getStoragePaths();
                    if (storagePaths != null) {
                        // Query the other storage volumes
                        for (int i = 0; i < storagePaths.length; ++i) {
                            String volumePath = storagePaths[i];
                            // The primary path is skipped because it was added above. A volume is
                            // listed only when listFiles returns non-null, meaning its directory
                            // could be read.
                            if (!volumePath.equals(path.getPath())) {
                                File file = new File(volumePath);
                                if (file.listFiles() != null) {
                                    // Readable volume other than the primary storage
                                    StorageDevice volume = new StorageDevice(volumePath, "");
                                    // Paths containing "sdcard" become type 2 with a read-only
                                    // suffix, and paths containing "usbotg" become type 3. Any
                                    // other readable volume is still added, without setType or
                                    // setTitle being called here.
                                    if (volumePath.contains("sdcard")) {
                                        volume.setType(2);
                                        String readonly = getResources().getString(R.string.info_message_readonly);
                                        volume.setTitle(volume.getTypeName() + readonly);
                                    } else if (volumePath.contains("usbotg")) {
                                        volume.setType(3);
                                        volume.setTitle(volume.getTypeName());
                                    }
                                    volume.setPath(storagePaths[i] + "/");
                                    deviceAdapter.add(volume);
                                }
                            }
                        }
                    }
                }
            } else if (currentType.equals("dog")) {
                // Skip when a list query is already running or the loading dialog is showing
                if (!DeviceListTask.isRunning() && (loadingDialog == null || !loadingDialog.isShowing())) {
                    bottomLayout.setLeftButtonEnabled(false);
                    bottomLayout.setRightButtonEnabled(true);
                    deviceAdapter.clear();

                    // A new non-cancelable dialog is made for each fetch. Before a reply arrives,
                    // only its Cancel button can close it.
                    loadingDialog = new ProgressDialog(this);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setMessage(getResources().getString(R.string.info_message_loading));
                    loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getResources().getString(R.string.button_confirm_cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Mark the running list query as cancelled
                            DeviceListTask.cancel();
                            // Dropping the reference does not stop the thread; the static
                            // cancelled flag is what stops its reply. The type is cleared so the
                            // dog button loads the list again.
                            fetchTask = null;
                            currentType = "";
                            dialog.dismiss();
                        }
                    });
                    loadingDialog.show();

                    // The task replies with message 1 or -1. A new fetch replaces any sync refresh
                    // still waiting, so the twenty-second fallback will not reload again.
                    fetchTask = new DeviceListTask(this.handler);
                    new Thread(fetchTask, "GetBackupDogDeviceListRunnable").start();
                    syncWaiting = false;
                }
            }
        }
    }

    private void startPolling() {
        // The first poll runs at once and then every 10000 ms on the Timer's own thread.
        // StatusPollTask runs synchronously there, so a slow request delays the next poll.
        if (pollTimer == null) {
            TimerTask pollTask = new TimerTask() {
                @Override
                public void run() {
                    StatusPollTask task = new StatusPollTask(handler);
                    task.run();
                }
            };
            pollTimer = new Timer();
            pollTimer.schedule(pollTask, 0, 10000);
        }
    }

    private void updateBackupProgress() {
        // The status row is only added to a list of dog devices that already has devices, so it
        // never appears alone or in the local list.
        if (!deviceAdapter.isEmpty() && currentType.equals("dog")) {
            // Removing before adding keeps at most one status row and moves it to the end, after
            // devices appended since it was last placed.
            if (backupInProgress) {
                deviceAdapter.remove(backupItem);
                deviceAdapter.add(backupItem);
            } else {
                deviceAdapter.remove(backupItem);
            }
        }
        backupDialog.setProgress(backupProgress);
    }

    private void startSyncWait() {
        if (currentType.equals("dog")) {
            // Nothing happens unless the dog list is on screen.
            syncDialog.show();
            syncWaiting = true;

            // new Handler() binds to the looper of the calling thread, which is the main thread
            // here because DeviceHandler calls this method.
            new Handler().postDelayed(new Runnable() {
                // Fallback when the response is lost for doing refresh after 20 seconds.
                @Override
                public void run() {
                    // After 20000 ms this finishes the wait only if no dog fetch has cleared
                    // syncWaiting in the meantime.
                    if (syncWaiting) {
                        finishSyncWait();
                    }
                }
            }, 20000);
        }
    }

    private void finishSyncWait() {
        if (currentType.equals("dog")) {
            syncDialog.dismiss();
            // resumed is inherited from BaseActivity. When it is false, the reload is left to
            // onResume through pendingRefresh; otherwise currentType is cleared to force the load
            // now.
            if (resumed) {
                currentType = "";
                loadDevices("dog");
            } else {
                pendingRefresh = true;
            }
        }
    }

    /**
     * running and cancelled are static and shared by all instances, so isRunning and cancel refer
     * to the current fetch, not to one particular task object. Being a static class, it holds no
     * reference to the activity.
     */
    static class DeviceListTask implements Runnable {
        private Handler replyHandler;
        private DeviceApi api = new DeviceApi();
        private static boolean running = false;
        private static boolean cancelled = false;

        DeviceListTask(Handler handler) {
            this.replyHandler = handler;
        }

        @Override
        public void run() {
            // A task started while another is running returns without sending any message.
            if (!running) {
                running = true;
                cancelled = false;
                Message msg = new Message();
                // getDeviceList blocks this worker thread. cancel() cannot interrupt it; it can
                // only stop the reply after the call returns.
                DeviceApi.ApiResult result = this.api.getDeviceList();
                if (cancelled) {
                    // If the request is cancelled by the user, should not call callback to
                    // do update UI.
                    running = false;
                } else if (result != null && result.code != -1) {
                    // A result with code -1 or null, or a body that is not valid JSON, is treated
                    // as a connection failure and reported as message -1.
                    try {
                        JSONObject jsonObject = new JSONObject(result.body);
                        msg.what = 1;
                        msg.obj = jsonObject;
                        this.replyHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.what = -1;
                        this.replyHandler.sendMessage(msg);
                    }
                    running = false;
                } else {
                    msg.what = -1;
                    this.replyHandler.sendMessage(msg);
                    running = false;
                }
            }
        }

        public static boolean isRunning() {
            return running;
        }

        public static void cancel() {
            cancelled = true;
        }
    }

    /**
     * Run directly on the Timer thread. It sends message 14 only for a non-null result whose code
     * is not -1 and whose body is JSON; any failure sends nothing, and the next poll tries again.
     */
    private class StatusPollTask implements Runnable {
        private DeviceApi api;
        private Handler replyHandler;

        StatusPollTask(Handler handler) {
            this.api = new DeviceApi();
            this.replyHandler = handler;
        }

        @Override
        public void run() {
            Message msg = new Message();
            DeviceApi.ApiResult result = this.api.getCopyStatus();
            if (result != null) {
                if (result.code != -1) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.body);
                        msg.what = 14;
                        msg.obj = jsonObject;
                        this.replyHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static final class DeviceHandler extends Handler {
        /**
         * activityRef is static, so all DeviceHandler instances share it. The activity constructed
         * most recently receives every reply, including replies to tasks started by an earlier
         * instance.
         */
        private static WeakReference<DeviceViewActivity> activityRef;
        DeviceHandler(DeviceViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DeviceViewActivity activity = activityRef.get();
            // Replies that arrive after the activity was collected or began finishing are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    try {
                        // The "hdd" entries become type 1 and the "sd" entries type 2. A missing
                        // key or a bad entry ends only that array's loop, and devices added before
                        // the failing entry stay in the list.
                        JSONArray hddArray = jsonObject.getJSONArray("hdd");
                        for (int i = 0; i < hddArray.length(); ++i) {
                            JSONObject hddObj = hddArray.getJSONObject(i);
                            String deviceId = hddObj.getString("id");
                            String deviceName = hddObj.getString("name");
                            StorageDevice device = new StorageDevice(deviceId, deviceName);
                            device.setType(1);
                            String title = device.getTypeName();
                            // The number is added only when there are several entries. With two
                            // drives the titles end in "1" and "2"; a single drive keeps the bare
                            // type name.
                            if (hddArray.length() > 1) {
                                title += Integer.toString(i + 1);
                            }
                            device.setTitle(title);
                            device.setCapacity(hddObj.getString("capacity"));
                            device.setUsed(hddObj.getString("used"));
                            device.setAvailable(hddObj.getString("available"));
                            device.setFileSystemType(hddObj.getString("filesystype"));
                            device.setPath("smb://" + CustomApplication.getConnectionSettings().host + "/" + deviceId);
                            activity.deviceAdapter.add(device);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray sdArray = jsonObject.getJSONArray("sd");
                        for (int i = 0; i < sdArray.length(); ++i) {
                            JSONObject sdObj = sdArray.getJSONObject(i);
                            String deviceId = sdObj.getString("id");
                            String deviceName = sdObj.getString("name");
                            StorageDevice device = new StorageDevice(deviceId, deviceName);
                            device.setType(2);
                            String title = device.getTypeName();
                            if (sdArray.length() > 1) {
                                title += Integer.toString(i + 1);
                            }

                            device.setTitle(title);
                            device.setCapacity(sdObj.getString("capacity"));
                            device.setUsed(sdObj.getString("used"));
                            device.setAvailable(sdObj.getString("available"));
                            device.setFileSystemType(sdObj.getString("filesystype"));
                            device.setPath("smb://" + CustomApplication.getConnectionSettings().host + "/" + deviceId);
                            activity.deviceAdapter.add(device);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An empty result shows the no-device layout. Otherwise a running backup gets
                    // its status row appended after the new devices.
                    if (activity.deviceAdapter.isEmpty()) {
                        activity.noDeviceLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (activity.backupInProgress) {
                            activity.updateBackupProgress();
                        }
                    }

                    // This runs after every successful list load, whether or not any device was
                    // found.
                    MainActivity.checkDogTime(activity);
                    break;
                case -1:
                    // currentType stays "dog" after a failure, so only a path that clears it
                    // first, such as swipe refresh, can fetch again.
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    String error = activity.getResources().getString(R.string.error_message_failed_to_connect_backupdog);
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    CustomApplication.restartFindBackupDog(activity);
                    break;
                case 13:
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.info_message_succeeded_to_sync_time),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                    try {
                        JSONObject statusObject = (JSONObject)msg.obj;
                        // Only a resp_status of 200 is used. Copystatus 2 marks a running backup
                        // and 1 a finished one; any other value keeps the earlier state, while the
                        // progress is still updated.
                        if (statusObject.getInt("resp_status") == 200) {
                            int copyStatus = statusObject.getInt("copystatus");
                            activity.backupProgress = statusObject.getInt("progress");
                            if (copyStatus == 2) {
                                activity.backupInProgress = true;
                            } else if (copyStatus == 1) {
                                activity.backupInProgress = false;
                            }
                            activity.updateBackupProgress();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Messages 100 and 101 both end the sync wait, and 102 starts it.
                case 100:
                    activity.finishSyncWait();
                    break;
                case 101:
                    activity.finishSyncWait();
                    break;
                case 102:
                    activity.startSyncWait();
                    break;
            }
        }
    }
}
