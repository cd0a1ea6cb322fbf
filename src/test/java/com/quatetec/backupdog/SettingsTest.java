/*
 * Drives the settings screen and the SMB login screen by clicks against a DeviceStandIn started
 * for each test. It then checks what the device recorded (SSID, passwords, SMB user, reboot count,
 * called paths) and what the app shows in toasts and dialogs. setUp gives every test a running
 * device, Wi-Fi marked connected and storage mounted. tearDown clears app-wide static state
 * through TestSupport.resetApp, stops the device and stops the answering proxy if one was made.
 * Nine of the ten tests enter through openSettings, and asynchronous work is awaited with
 * TestSupport.idleUntil, which pumps the main looper until a condition holds or the timeout
 * passes.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetec.backupdog.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.gui.helpers.AudioUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import device.DeviceStandIn;

/** The settings screen and the SMB account screen against the device stand-in, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private DeviceStandIn device;
    /**
     * Proxy from TestSupport.answering, set only by the unreadable-replies test; it stays null
     * otherwise, hence the null check in tearDown.
     */
    private HttpServer answering;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.setWifiConnected(true);
        TestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        // Connection settings written by useDevice and logIn are static, so they would otherwise
        // carry into the next test.
        TestSupport.resetApp();
        device.stop();
        if (answering != null) {
            answering.stop(0);
        }
    }

    @Test
    public void opensFromMainScreenAndShowsDeviceData() throws Exception {
        // The test later expects the update-available text for this firmware string.
        device.setFwVersion("BKD0_1_20171127_1.0.1.4.100_CN_1001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With permissions not yet granted, the first click only toasts and fires the runtime
        // permission request, so no settings screen opens.
        main.findViewById(R.id.button_settings).performClick();
        assertEquals(text(R.string.info_message_need_permission_storage), ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        TestSupport.grantAllPermissions();
        // Granting alone does not fill the connection settings; the app fills them later, so wait
        // up to 15 s before clicking again.
        assertTrue(TestSupport.idleUntil(() -> !CustomApplication.getConnectionSettings().isEmpty(), 15000));
        main.findViewById(R.id.button_settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent, so the settings activity is built by hand
        // from that same intent.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        TextView wifiName = settings.findViewById(R.id.textView_wifi_name);
        TextView updateFlag = settings.findViewById(R.id.textView_update_flag);
        TextView cacheSize = settings.findViewById(R.id.textView_cache_size);
        // Wi-Fi name, update flag and cache size arrive asynchronously; all three must be showing
        // before their texts are read.
        assertTrue(TestSupport.idleUntil(() -> wifiName.getVisibility() == View.VISIBLE
                && updateFlag.getVisibility() == View.VISIBLE && cacheSize.length() > 0, 10000));
        assertEquals("BackupDog", wifiName.getText().toString());
        assertEquals(text(R.string.info_message_update_available), updateFlag.getText().toString());
        // Only the unit suffix is checked, so the test holds whatever the cache currently
        // contains.
        assertTrue(cacheSize.getText().toString().endsWith("B"));
    }

    @Test
    public void wifiDataIsReadAndSetThenDeviceReboots() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.button_wifi_data).performClick();
        // The dialog's fields are filled from the device's read reply, so they show its default
        // SSID and password.
        AlertDialog wifi = waitForDialog();
        EditText ssid = wifi.findViewById(R.id.editText_username);
        EditText password = wifi.findViewById(R.id.editText_password);
        assertEquals("BackupDog", ssid.getText().toString());
        assertEquals("12345678", password.getText().toString());

        ssid.setText("HomeBox");
        password.setText("secret99");
        // Confirming sends both values; the device must already hold them when the reboot prompt
        // shows, before any reboot is asked for.
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog reboot = waitForDialog();
        assertEquals("HomeBox", device.getSsid());
        assertEquals("secret99", device.getApPassword());
        reboot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reboot request is answered asynchronously; wait for exactly one reboot call together
        // with the reboot toast.
        assertTrue(TestSupport.idleUntil(() -> device.getRebootCount() == 1
                && text(R.string.info_message_start_to_reboot).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void shortWifiPasswordIsRefusedAndNothingSent() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.button_wifi_data).performClick();
        AlertDialog wifi = waitForDialog();
        ((EditText) wifi.findViewById(R.id.editText_password)).setText("1234567");
        // A seven-character password is refused locally: the dialog stays open for a retry and the
        // device never sees the set path.
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.error_message_short_password), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isShowing());
        assertFalse(device.getCalls().contains("/v1/setApSsidPwd"));
    }

    @Test
    public void smbAccountIsSentToDevice() throws Exception {
        SettingActivity settings = openSettings();
        // The write to the device starts only after the SMB screen's result reaches
        // SettingActivity, so the success toast is awaited.
        logIn(settings, "alice", "wonder", false, R.id.button_login);
        assertTrue(TestSupport.idleUntil(() -> text(R.string.info_message_succeeded_to_set_samba_auth)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("alice", device.getSmbUser());
        assertEquals("wonder", device.getSmbPassword());
        // Success also leaves a non-spinner dialog showing, which waitForDialog finds.
        assertTrue(waitForDialog().isShowing());
    }

    @Test
    public void smbCancelSendsNothing() throws Exception {
        SettingActivity settings = openSettings();
        // Cancel is pressed even with save ticked; no dialog of any kind, not even a spinner, may
        // appear.
        logIn(settings, "alice", "wonder", true, R.id.button_cancel_login);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(device.getCalls().contains("/v1/setSmbUserInfo"));
        // The device keeps its default SMB user, so no write reached it.
        assertEquals(DeviceStandIn.DEFAULT_SMB_USER, device.getSmbUser());
    }

    @Test
    public void refusedSmbAccountShowsFailureWithoutReboot() throws Exception {
        SettingActivity settings = openSettings();
        // An empty user name draws the failure toast after a request. The newest dialog is the
        // spinner, now closed, so no further prompt followed.
        logIn(settings, "", "wonder", false, R.id.button_login);
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_set_samba_auth)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(last instanceof ProgressDialog);
        assertFalse(last.isShowing());
    }

    @Test
    public void loginSavedOnlyWhenTickedIsReadBackAtNextStart() throws Exception {
        SettingActivity settings = openSettings();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        logIn(settings, "carol", "notsaved", false, R.id.button_login);
        // Calling onCreate again acts as the next app start, reading whatever login was saved.
        app.onCreate();
        assertEquals("", CustomApplication.getConnectionSettings().username);

        logIn(settings, "bob", "builder", true, R.id.button_login);
        // Clearing the in-memory settings first means the values read back can only come from
        // saved storage, not from this login.
        CustomApplication.getConnectionSettings().clearSettings();
        app.onCreate();
        assertEquals("bob", CustomApplication.getConnectionSettings().username);
        assertEquals("builder", CustomApplication.getConnectionSettings().password);
    }

    @Test
    public void clearCacheEmptiesCachesAndShowsNewSize() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // 2048 bytes go into the image cache and 10 into the audio cover cache. The shown size
        // must read as formatSize(2048), the image file's size.
        File image = write(new File(cacheDir, "img/a.jpg"), 2048);
        File cover = write(new File(AudioUtil.coverCacheDir(), "c.png"), 10);
        SettingActivity settings = openSettings();
        TextView cacheSize = settings.findViewById(R.id.textView_cache_size);
        assertTrue(TestSupport.idleUntil(() -> FileUtils.formatSize(2048).equals(cacheSize.getText().toString()), 10000));

        settings.findViewById(R.id.button_clear_cache).performClick();
        // The spinner must be showing right after the click, before any looper idling.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(TestSupport.idleUntil(() -> !progress.isShowing()
                && FileUtils.formatSize(0).equals(cacheSize.getText().toString()), 10000));
        // The image's folder itself is removed, not only the file, and the cover file goes too.
        assertFalse(image.getParentFile().exists());
        assertFalse(cover.exists());
    }

    @Test
    public void buttonsOpenSoundSettingsBackupListAndAbout() throws Exception {
        SettingActivity settings = openSettings();
        // ShadowActivity queues started intents in order, so each click is matched against the
        // next one taken.
        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.button_sound_setting).performClick();
        assertEquals(SoundSettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.button_backup_list).performClick();
        assertEquals(BackupListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.button_firmware_and_app).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableDeviceShowsToastAndOpensFindScreen() throws Exception {
        SettingActivity settings = openSettings();
        // Stopping the device after the screen loaded makes only the next request fail to connect.
        device.stop();
        settings.findViewById(R.id.button_wifi_data).performClick();
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The app opens the find screen for a result; feeding back a cancelled result must finish
        // the settings screen.
        ShadowActivity.IntentForResult find = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FindBackupDogActivity.class.getName(), find.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(find.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void unreadableRepliesCloseSpinnerAndShowConnectionError() throws Exception {
        SettingActivity settings = openSettings();
        // A concurrent map, because the proxy's handler thread reads it while the test thread
        // changes it between steps.
        Map<String, String> answers = new ConcurrentHashMap<>();
        // answering points the app at a proxy that forwards every path to the device except the
        // keys of answers.
        answering = TestSupport.answering(device, answers);

        // A broken reply to the read call fails before the Wi-Fi dialog can open.
        answers.put("/v1/apSsidPwd", "not json");
        settings.findViewById(R.id.button_wifi_data).performClick();
        waitForConnectionError();

        // Reads pass through again, so the dialog opens with device values; only the write reply
        // is broken.
        answers.clear();
        answers.put("/v1/setApSsidPwd", "not json");
        settings.findViewById(R.id.button_wifi_data).performClick();
        AlertDialog wifi = waitForDialog();
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForConnectionError();

        // The Wi-Fi write override stays, but only the SMB write path matters for this step.
        answers.put("/v1/setSmbUserInfo", "not json");
        logIn(settings, "alice", "wonder", false, R.id.button_login);
        waitForConnectionError();
    }

    /** The spinner closes and the connection error shows; the toast is then cleared for the next step. */
    private static void waitForConnectionError() throws Exception {
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The newest dialog must be the spinner and must be closed, so a failure does not leave it
        // running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Without this reset, the next idleUntil would pass at once on the toast that was just
        // checked.
        ShadowToast.reset();
    }

    private SettingActivity openSettings() throws Exception {
        TestSupport.grantAllPermissions();
        // Set before the activity is built, so its first requests go to this device.
        TestSupport.useDevice(device);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView wifiName = settings.findViewById(R.id.textView_wifi_name);
        // A visible Wi-Fi name means the first device read has finished, so each test starts on a
        // loaded screen.
        assertTrue(TestSupport.idleUntil(() -> wifiName.getVisibility() == View.VISIBLE, 10000));
        return settings;
    }

    /** Opens the SMB account screen from the settings, types a login, presses a button, hands the result back. */
    private static void logIn(SettingActivity settings, String user, String password, boolean save, int button) {
        settings.findViewById(R.id.button_samba_auth).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // SettingActivity starts the SMB screen for a result; building it from that intent keeps
        // the extras the screen was given.
        SambaAuthActivity auth = Robolectric.buildActivity(SambaAuthActivity.class, started.intent).setup().get();
        ((EditText) auth.findViewById(R.id.smb_username)).setText(user);
        ((EditText) auth.findViewById(R.id.smb_password)).setText(password);
        if (save) {
            auth.findViewById(R.id.checkBox_save_login_data).performClick();
        }
        auth.findViewById(button).performClick();
        // Both Login and Cancel must finish the SMB screen. Its result code and data are then
        // handed back through receiveResult, as the system would on return.
        assertTrue(auth.isFinishing());
        shadowOf(settings).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /** Waits for the newest dialog that is shown and is not a spinner. */
    private static AlertDialog waitForDialog() throws Exception {
        // A ProgressDialog is also an AlertDialog, so it is excluded to skip the spinner shown
        // while requests run.
        assertTrue(TestSupport.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static File write(File file, int size) throws Exception {
        // Creates missing folders first, such as img under the cache directory, then writes size
        // zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Resolves the string resource, so assertions follow the app's current texts.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
