/*
 * Exercises how the app finds the device on Wi-Fi and how it reacts to what it learns, against a
 * DeviceStandIn answering on 127.0.0.1. Tests start MainActivity, which begins the search, and
 * most open the find screen through CustomApplication.restartFindBackupDog. A successful search
 * fills the shared connection settings and finishes that screen with RESULT_OK. Other tests cover
 * a device clock that is off, Wi-Fi turning on and off through network-state broadcasts, rescue
 * mode's firmware upload and upgrade, a firmware that forces an update, and a reply missing a key.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatetec.backupdog.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import device.DeviceStandIn;

/** Finding the device: search on start, the find screen, time sync, Wi-Fi change, rescue mode, old firmware. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceTest {

    /**
     * One minute in milliseconds, the unit used for the clock offsets and the sync check.
     */
    private static final long MINUTE = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's connection-settings object, read after a search to see what it stored and cleared
     * when Wi-Fi drops.
     */
    private final CustomApplication.ConnectionSettings settings = CustomApplication.getConnectionSettings();
    private DeviceStandIn device;
    /**
     * An HTTP stub built by TestSupport.answering, stopped in tearDown if a test made one.
     */
    private HttpServer answering;

    @Before
    public void setUp() {
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
        if (answering != null) {
            answering.stop(0);
        }
    }

    @Test
    public void searchOnStartFillsSettingsAndTellsOtherScreens() throws Exception {
        // Four minutes off stays within the five-minute window, so the clock is queried but not
        // set.
        device = new DeviceStandIn().setClockOffsetMillis(-4 * MINUTE).start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindBackupDogActivity find = openFindScreen(main);

        assertTrue(TestSupport.idleUntil(find::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        assertEquals("127.0.0.1", settings.host);
        assertEquals(Integer.toString(device.getHttpPort()), settings.port);
        assertEquals("127.0.0.1", settings.ftpIp);
        assertEquals(Integer.toString(device.getFtpPort()), settings.ftpPort);
        assertEquals(112, CustomApplication.PlaybackState.firmwarePatch);
        assertTrue(TestSupport.idleUntil(() -> device.getCalls().contains("/v1/time"), 5000));
        // An unchanged search count over 2.5 s shows that the search ended once the device had
        // answered.
        int searches = device.getSearchCount();
        Thread.sleep(2500);
        assertEquals("search stopped", searches, device.getSearchCount());
        assertFalse("within five minutes nothing is sent", device.getCalls().contains("/v1/synctime"));
    }

    @Test
    public void noAnswerTellsScreensThenScanAgainFindsDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindBackupDogActivity find = openFindScreen(main);
        String failed = app.getString(R.string.error_message_failed_to_find_backupdog);
        assertTrue(TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30000));

        device = new DeviceStandIn().start();
        click(find, R.string.button_scan_again);
        // Scan again shows a progress dialog while it searches.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.idleUntil(find::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        assertEquals(Integer.toString(device.getHttpPort()), settings.port);
    }

    @Test
    public void wifiOffSaysSoWithoutSearchingAndGoesToSettings() throws Exception {
        TestSupport.setWifiConnected(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindBackupDogActivity find = openFindScreen(main);

        // With Wi-Fi off, Scan again answers at once with the failure toast and opens no dialog.
        click(find, R.string.button_scan_again);
        assertEquals(app.getString(R.string.error_message_failed_to_find_backupdog), ShadowToast.getTextOfLatestToast());
        assertNull("no search dialog", ShadowDialog.getLatestDialog());

        click(find, R.string.button_goto_setting);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(find).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceClockMoreThanFiveMinutesOffIsSynchronized() throws Exception {
        // Six minutes is past the five-minute window, so the app sends the time.
        device = new DeviceStandIn().setClockOffsetMillis(6 * MINUTE).start();
        Robolectric.buildActivity(MainActivity.class).setup();

        String synced = app.getString(R.string.info_message_succeeded_to_sync_time);
        assertTrue(TestSupport.idleUntil(() -> synced.equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertNotNull(device.getSyncTime());
        assertTrue(Math.abs(device.getClockOffsetMillis()) < MINUTE);
    }

    @Test
    public void wifiChangeSearchesOnConnectAndClearsOnDisconnect() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.setWifiConnected(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A video player is kept open so the test can see it close when Wi-Fi drops.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();

        TestSupport.setWifiConnected(true);
        app.sendBroadcast(wifiStateChange(NetworkInfo.DetailedState.CONNECTED));
        // The connected broadcast starts a search that fills the settings and starts the stream
        // server.
        assertTrue(TestSupport.idleUntil(() -> !settings.isEmpty(), 30000));
        assertTrue(TestSupport.idleUntil(() -> accepts(FileUtils.serverPort), 5000));
        FindBackupDogActivity find = openFindScreen(main);

        TestSupport.setWifiConnected(false);
        app.sendBroadcast(wifiStateChange(NetworkInfo.DetailedState.DISCONNECTED));
        // Runs a single main-looper task, so later messages such as the find screen's are still
        // queued when hasMessages checks them.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The disconnect clears the settings, finishes the player and closes the stream server's
        // port.
        assertTrue(settings.isEmpty());
        assertTrue(find.getHandler().hasMessages(102));
        assertTrue(player.isFinishing());
        assertFalse(accepts(FileUtils.serverPort));
    }

    @Test
    public void rescueModeUploadsFirmwareOverFtpAndUpgrades() throws Exception {
        // The task's simulated progress keeps it busy for 80 s after the upgrade call: run it
        // beside, not in, the serial executor that other tasks share.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r, "rescue").start());
        // Rescue mode is set before start, and the upload target is deleted in between so the
        // check below sees a fresh upload.
        device = new DeviceStandIn().setRescueMode(true);
        File uploaded = new File(device.getFtpFolder(), "FIRMWARE_660R.bin");
        uploaded.delete();
        device.start();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_message_rescue_mode), messageOf(dialog));
        // Accepting the rescue dialog uploads the bundled firmware by FTP and asks the device to
        // upgrade.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(TestSupport.idleUntil(() -> device.getUpgradeFirmwareFile() != null, 20000));
        assertEquals(uploaded.getAbsoluteFile(), device.getUpgradeFirmwareFile().getAbsoluteFile());
        // The uploaded file must match the bundled asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/FIRMWARE_660R.bin").toPath()),
                Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void rescueUpgradeRefusedByDeviceShowsFailure() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r, "rescue").start());
        device = new DeviceStandIn().setRescueMode(true).start();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
        // The stub is set to answer the upgrade call with resp_status 500 after the rescue dialog
        // is up and before it is accepted.
        answering = TestSupport.answering(device, Collections.singletonMap("/v1/fwLocalUpgrade", "{\"resp_status\":500}"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Up to 300 s allows for the simulated progress to run before the failure message appears
        // in the dialog.
        assertTrue(TestSupport.idleUntil(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textView_message_1);
            return message != null && app.getString(R.string.error_message_failed_to_update_firmware).equals(message.getText().toString());
        }, 300000));
    }

    @Test
    public void firmwareWithMajorZeroEndsInHaveToUpdateDialog() throws Exception {
        device = new DeviceStandIn().setFwVersion("BKD0_1_20171127_1.0.0.9.200_CN_1001").start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindBackupDogActivity find = openFindScreen(main);

        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
        // The search stops at the must-update dialog instead of finishing the find screen.
        assertEquals(app.getString(R.string.info_message_have_to_update_firmware), messageOf(ShadowDialog.getLatestDialog()));
        assertFalse("screens are not told", find.isFinishing());
    }

    @Test
    public void replyWithMissingKeyIsSkippedAndSearchGoesOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindBackupDogActivity find = openFindScreen(main);
        // A reply shaped like the device's but lacking the FTP port key.
        JSONObject noFtpPort = new JSONObject()
                .put("backupdog_ip", "127.0.0.1").put("backupdog_port", "1").put("backupdog_ftp_ip", "127.0.0.1")
                .put("resp_status", 200).put("fwversion", DeviceStandIn.DEFAULT_FW_VERSION);
        // Posted to MainActivity's handler as a search reply would be; idling the main looper then
        // gets it handled.
        main.getHandler().obtainMessage(100, noFtpPort).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("screens are not told", find.isFinishing());

        device = new DeviceStandIn().start();
        assertTrue(TestSupport.idleUntil(find::isFinishing, 30000));
        assertEquals(Integer.toString(device.getFtpPort()), settings.ftpPort);
    }

    /**
     * restartFindBackupDog makes main start the find screen for a result, and that intent is built
     * into a live activity.
     */
    private static FindBackupDogActivity openFindScreen(MainActivity main) {
        CustomApplication.restartFindBackupDog(main);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FindBackupDogActivity.class, intent).setup().get();
    }

    /**
     * Clicks every Button that carries the given text, whether shown or not.
     */
    private static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent wifiStateChange(NetworkInfo.DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // As newer Android versions send it: the network info has no extra info.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private static boolean accepts(int port) {
        // A TCP connect to the stream server's address; any exception, a refusal or otherwise,
        // counts as not accepting.
        try (Socket socket = new Socket(FileUtils.serverAddress, port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
