/*
 * Runs backups from MainActivity to a DeviceStandIn rooted at target/backup-device, with the
 * phone's storage and IMEI prepared in setUp. Tests write DCIM files with fixed contents and times
 * and let the search fill the connection settings. fillSettings then overwrites the addresses and
 * the SMB logon before the first disk is chosen in the back-up dialog. Results are checked on the
 * device's folders, on notification 0, on the main screen's labels and on BackupListActivity's
 * lists. tearDown clears FileManager's pause flag and resets the app.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.gelitenight.waveview.library.WaveView;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.TransferFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import device.DeviceStandIn;

/** Backing up the phone's DCIM folder to the device, the backup list, and the storage gauge. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The IMEI reported through the TelephonyManager shadow; the phone's destination folder name
     * ends with it.
     */
    private static final String IMEI = "356938035643809";
    /**
     * A fixed modification time in milliseconds. Copies must carry it unchanged, and the skip test
     * offsets it by two seconds.
     */
    private static final long TIME = 1500000000000L;

    private DeviceStandIn device;
    private MainActivity main;
    private File dcim;

    @Before
    public void setUp() throws Exception {
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Both folders are emptied before each test. Walking the paths in reverse order deletes
        // children before their parent folders, because File.delete fails on a folder that is not
        // empty.
        for (File dir : new File[] {new File("target/backup-device"), new File("target/skip")}) {
            if (dir.exists()) {
                Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @After
    public void tearDown() {
        // Clears a pause that a list test may leave set, before the app is reset.
        FileManager.setPaused(false);
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
    }

    /** Also the destination rule: <disk>/BackupDog/<phone name>-<IMEI>/ plus the subfolders below DCIM. */
    @Test
    public void backsUpDcimIntoPhoneFolderOfChosenDisk() throws Exception {
        // A 100000-byte file in a nested folder and a 10-byte file at DCIM's root, so both the
        // subfolder path and a different time are checked.
        File photo = write(new File(dcim, "2017/Camera/a.jpg"), 100000, TIME);
        File note = write(new File(dcim, "b.txt"), 10, TIME + 5000);
        startDeviceAndMain(true);

        backUpToFirstDisk();
        assertTrue(TestSupport.idleUntil(() -> "Backup completed.".equals(notificationText()), 30000));

        // The default device here has no SD folder, so the first disk is the HDD; Build.MODEL and
        // the IMEI name the phone's folder.
        File dest = new File(device.getHddFolder(), "BackupDog/" + Build.MODEL + "-" + IMEI);
        for (String[] pair : new String[][] {{"2017/Camera/a.jpg", photo.getPath()}, {"b.txt", note.getPath()}}) {
            File copy = new File(dest, pair[0]);
            File src = new File(pair[1]);
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
            // Copies keep the source's modification time, not the time they were written.
            assertEquals(src.lastModified(), copy.lastModified());
        }
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_backup_task).getVisibility());
        assertEquals("0 files left to back up", text(main, R.id.textView_backup_info));
    }

    @Test
    public void backupListPausesContinuesAndClears() throws Exception {
        // 1 << 20 bytes (1 MiB) keeps the copy pending long enough for the pause tap.
        File photo = write(new File(dcim, "big.jpg"), 1 << 20, TIME);
        startDeviceAndMain(true);
        main.findViewById(R.id.button_backup_list).performClick();
        BackupListActivity list = Robolectric.buildActivity(BackupListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // pause right after choosing the disk: the copy waits for the photo's thumbnail on the
        // main looper, so no byte is written before the tap
        backUpToFirstDisk();
        list.findViewById(R.id.button_pause_or_continue).performClick();
        File dest = new File(device.getHddFolder(), "BackupDog/" + Build.MODEL + "-" + IMEI);
        // While paused, the device holds only the .tmp file and the main screen still counts one
        // file left.
        assertTrue(TestSupport.idleUntil(() -> new File(dest, "big.jpg.tmp").exists()
                && "1 files left to back up".equals(text(main, R.id.textView_backup_info)), 20000));
        // The half-second sleep checks that the pause holds: the final file must still be missing
        // afterwards.
        Thread.sleep(500);
        assertFalse(new File(dest, "big.jpg").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_backup_task).getVisibility());
        assertEquals("Backing up phone files…", notificationText());

        // the list opened from settings shows the paused file in progress
        main.findViewById(R.id.button_settings).performClick();
        Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A second list is opened through settings to show that a new BackupListActivity reads the
        // same queue.
        clickText(settings, "Backup list");
        list = Robolectric.buildActivity(BackupListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("In progress (1)", text(list, R.id.textView_in_progress_count));
        ListView inProgress = list.findViewById(R.id.listView_in_progress_list);
        View row = inProgress.getAdapter().getView(0, null, inProgress);
        assertEquals("big.jpg", ((TextView) row.findViewById(R.id.textView_file_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar_file_progress).getVisibility());

        list.findViewById(R.id.button_pause_or_continue).performClick();
        // A new effectively final name for the lambda, since list was reassigned above.
        BackupListActivity shown = list;
        assertTrue(TestSupport.idleUntil(() -> "Completed (1)".equals(text(shown, R.id.textView_completed_count)), 20000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(dest, "big.jpg").toPath()));
        assertEquals("In progress (0)", text(list, R.id.textView_in_progress_count));

        // Clearing the completed files also empties MainActivity's backup file list.
        clickText(list, "Clear completed");
        assertEquals("Completed (0)", text(list, R.id.textView_completed_count));
        assertTrue(main.getBackupFiles().isEmpty());
    }

    @Test
    public void skipsFileWhoseCopyIsNotOlder() throws Exception {
        // Both sources are 10 bytes with equal contents, because write seeds Random with the size.
        File same = write(new File("target/skip/same.txt"), 10, TIME);
        File older = write(new File("target/skip/older.txt"), 10, TIME);
        device = new DeviceStandIn(new File("target/backup-device")).start().startSmb();
        File dir = new File(device.getHddFolder(), "skip");
        // same.txt's copy has the same time and only 3 bytes, so if it keeps 3 bytes it was
        // skipped. older.txt's copy is 2000 ms older and must be overwritten.
        File sameCopy = write(new File(dir, "same.txt"), 3, TIME);
        write(new File(dir, "older.txt"), 3, TIME - 2000);
        fillSettings();

        for (File src : new File[] {same, older}) {
            assertNotNull(new TransferFile(new FileItem(src)).copy(src.getPath(), "smb://127.0.0.1/sda1/skip/"));
        }
        assertEquals(3, sameCopy.length());
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(new File(dir, "older.txt").toPath()));
    }

    @Test
    public void deviceWithoutDisksShowsNoDeviceMessage() throws Exception {
        // Created here so that startDeviceAndMain keeps this diskless device instead of building
        // its default one.
        device = new DeviceStandIn(new File("target/backup-device")).setHddFolder(null).setSdFolder(null);
        startDeviceAndMain(false);
        main.findViewById(R.id.button_back_up).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_message_1) != null, 10000));
        assertEquals("No storage device is attached to the BackupDog.", text(ShadowDialog.getLatestDialog(), R.id.textView_message_1));
    }

    @Test
    public void noDeviceFailsToConnectAndOpensFindScreen() throws Exception {
        // No device is started and nothing is stored, so the tap fails to connect, shows a toast
        // and opens the find screen within ten seconds.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_back_up).performClick();
        assertTrue(TestSupport.idleUntil(() -> "Failed to connect to the BackupDog.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FindBackupDogActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsStorageSizesAndWaveLevel() {
        File root = Environment.getExternalStorageDirectory();
        long total = root.getTotalSpace();
        long available = root.getUsableSpace();
        ShadowStatFs.registerStats(root, (int) (total / 4096), (int) (root.getFreeSpace() / 4096), (int) (available / 4096));
        // Stats were registered in whole 4096-byte blocks, so the expected sizes are rounded down
        // the same way: 10,000,000 bytes gives 2441 blocks, which is 9,998,336 bytes.
        total = total / 4096 * 4096;
        available = available / 4096 * 4096;

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DecimalFormat df = new DecimalFormat("0.00");
        // GB means 1 << 30 bytes, shown with two decimals.
        assertEquals(df.format((float) available / (1 << 30)) + " GB", text(main, R.id.textView_available_storage_value));
        assertEquals("[ Total:" + df.format((float) total / (1 << 30)) + " GB ]", text(main, R.id.textView_total_storage_value));
        WaveView wave = main.findViewById(R.id.waveView_storage);
        // The wave level is the used share of the total; for 40 GB total and 10 GB available it is
        // 0.75. waterLevelRatio is read by reflection.
        assertEquals((float) (total - available) / total, (float) ReflectionHelpers.getField(wave, "waterLevelRatio"), 1e-6);
    }

    private void startDeviceAndMain(boolean smb) throws Exception {
        // Only builds the default device, with no SD folder, when the test has not supplied one;
        // tests that stop at the disk dialog leave SMB off.
        if (device == null) {
            device = new DeviceStandIn(new File("target/backup-device")).setSdFolder(null);
        }
        device.start();
        if (smb) {
            device.startSmb();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> !CustomApplication.getConnectionSettings().isEmpty(), 15000));
        // Runs after the search, so its values replace the discovered addresses while the
        // discovered port stays.
        fillSettings();
    }

    /** The device as discovery fills it, and the SMB logon the user saved in SambaAuthActivity. */
    private void fillSettings() {
        CustomApplication.ConnectionSettings settings = CustomApplication.getConnectionSettings();
        settings.host = "127.0.0.1";
        settings.ftpIp = "127.0.0.1";
        settings.username = DeviceStandIn.DEFAULT_SMB_USER;
        settings.password = DeviceStandIn.DEFAULT_SMB_PASSWORD;
    }

    private void backUpToFirstDisk() throws Exception {
        main.findViewById(R.id.button_back_up).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000));
        ListView disks = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Taps the first row of the disk list through a view from the adapter, which starts the
        // backup to that disk.
        disks.performItemClick(disks.getAdapter().getView(0, null, disks), 0, 0);
    }

    private static File write(File file, int size, long time) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes files of equal size byte-identical, run after run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        file.setLastModified(time);
        return file;
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The backup's notification is read under id 0; the result is null until one is posted.
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first view whose text contains the string, whether or not it is clickable; if
        // there is no match, get throws IndexOutOfBoundsException.
        views.get(0).performClick();
    }
}
