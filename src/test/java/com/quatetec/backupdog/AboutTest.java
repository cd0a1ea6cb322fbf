/*
 * Drives the About screen through Robolectric against a DeviceStandIn that answers HTTP and, once
 * startSmb is called, SMB. Each test stores connection settings either through MainActivity's
 * search or directly in openConnectedAbout. It then taps buttons found by their text and waits
 * with TestSupport.idleUntil for labels, toasts or the latest dialog to change. startUpdate leaves
 * the update's ProgressDialog showing, and later assertions read it through
 * ShadowDialog.getLatestDialog. tearDown resets the app and stops whichever servers a test
 * started.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

import device.DeviceStandIn;

/** The About screen: versions, the update checks, the firmware update over SMB, the app's QR code. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Version strings the device reports. The tests expect the firmware label to show the part
     * after "1.0.", so OLDER reads "1.4.100", counts as older, and brings up the update button.
     */
    private static final String OLDER = "BKD0_1_20171127_1.0.1.4.100_CN_1001";
    /**
     * The tests expect this version to raise the have-to-update dialog, both from About's check
     * and after MainActivity's search.
     */
    private static final String MAJOR_ZERO = "BKD0_1_20171127_1.0.0.4.1_CN_1001";
    /**
     * The asset that is uploaded as firmware; the successful update test compares the device's
     * copy byte for byte with the file of this name in src/main/assets.
     */
    private static final String FIRMWARE = "FIRMWARE_660R.bin";

    /**
     * Set only by tests that need a device; when it is null, tearDown has nothing to stop.
     */
    private DeviceStandIn device;
    /**
     * An extra HTTP server from TestSupport.answering, used by tests that replace one reply of the
     * device; tearDown stops it with no delay.
     */
    private HttpServer answering;

    @After
    public void tearDown() {
        // Runs before the servers stop and whether or not a device was started, so every test
        // begins from the state resetApp gives.
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
        if (answering != null) {
            answering.stop(0);
        }
    }

    @Test
    public void showsAppVersionAndFirmwareStoredBySearch() throws Exception {
        // First pass with nothing stored: the firmware label must show the not-connecting text.
        // This activity is then destroyed so that a fresh one reads what the search stores.
        ActivityController<AboutActivity> first = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = first.get();
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                text(about, R.id.textView_app_version));
        assertEquals(about.getString(R.string.info_message_no_connecting), text(about, R.id.textView_firmware_version));
        first.pause().stop().destroy();

        // The search needs Wi-Fi, permissions and mounted storage. MainActivity runs it, and the
        // wait ends once the connection settings are filled, within 15 seconds.
        device = new DeviceStandIn().setFwVersion(OLDER).start();
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> !CustomApplication.getConnectionSettings().isEmpty(), 15000));

        // An About built after the search shows OLDER's label with the update-available suffix and
        // the update button, with no tap needed.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.4.100 (" + about.getString(R.string.info_message_update_available) + ")",
                text(about, R.id.textView_firmware_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.button_update).getVisibility());
    }

    @Test
    public void checkRefreshesLabelsForOlderEqualNewerAndForcesUpdateForMajorZero() throws Exception {
        device = new DeviceStandIn().start();
        AboutActivity about = openConnectedAbout();
        String appVersion = text(about, R.id.textView_app_version);
        String outdated = appVersion + " (" + about.getString(R.string.info_message_app_is_outdated) + ") ";
        // Each row holds the version sent, the expected firmware label and the expected
        // app-version label. Against the default 1.5.112, an older firmware gets the suffix, an
        // equal one shows plain, and a newer one marks the app outdated (note the trailing space).
        String[][] cases = {
                {"1.4.100", "1.4.100 (" + about.getString(R.string.info_message_update_available) + ")", appVersion},
                {"1.5.112", "1.5.112", appVersion},
                {"1.6.0", "1.6.0", outdated}};
        for (String[] c : cases) {
            // Each tap of the check button asks the device again, so changing the reported version
            // between taps is enough to drive all three rows.
            device.setFwVersion("BKD0_1_20171127_1.0." + c[0] + "_CN_1001");
            click(about, R.string.button_update_app);
            assertTrue(c[0], TestSupport.idleUntil(() -> text(about, R.id.textView_firmware_version).equals(c[1]), 5000));
            assertEquals(c[2], text(about, R.id.textView_app_version));
            // Only the first row, the older firmware, shows the update button; for the others it
            // becomes invisible, not gone.
            assertEquals(c == cases[0] ? View.VISIBLE : View.INVISIBLE, about.findViewById(R.id.button_update).getVisibility());
        }

        // After the loop, MAJOR_ZERO turns the same check into the have-to-update dialog.
        device.setFwVersion(MAJOR_ZERO);
        click(about, R.string.button_update_app);
        assertTrue(TestSupport.idleUntil(() -> dialogText(android.R.id.message)
                .equals(about.getString(R.string.info_message_have_to_update_firmware)), 5000));
    }

    @Test
    public void failedCheckOpensFindScreenAndItsResultChecksAgain() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
        // Nothing is stored here, so the check cannot reach the device. The test expects a
        // connection-error toast and FindBackupDogActivity started for a result.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        click(about, R.string.button_update_app);
        assertTrue(TestSupport.idleUntil(() -> about.getString(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        ShadowActivity.IntentForResult started = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(FindBackupDogActivity.class.getName(), started.intent.getComponent().getClassName());

        // The find screen is built from the very intent About started; it scans again and finishes
        // once it has found the device.
        FindBackupDogActivity find = Robolectric.buildActivity(FindBackupDogActivity.class, started.intent).setup().get();
        click(find, R.string.button_scan_again);
        assertTrue(TestSupport.idleUntil(find::isFinishing, 15000));
        // Robolectric does not deliver results by itself, so the find screen's result code and
        // intent are passed back to About. About then checks again and shows the default 1.5.112.
        shadowOf(about).receiveResult(started.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertTrue(TestSupport.idleUntil(() -> text(about, R.id.textView_firmware_version).equals("1.5.112"), 5000));
    }

    @Test
    public void updateFirmwareUploadsOverSmbAndSucceeds() throws Exception {
        // The SD card has less than 50 MB free, so the update goes to the HDD.
        device = new DeviceStandIn().setSdCapacity(49L << 20).setHddCapacity(1L << 30).start().startSmb();
        // The upload target is deleted first, so the later comparison proves that this run wrote
        // it.
        File uploaded = new File(device.getHddFolder(), FIRMWARE);
        uploaded.delete();
        AboutActivity about = startUpdate();

        // Uploading the asset over SMB can be slow, so the wait allows 300000 ms, which is five
        // minutes.
        assertTrue(TestSupport.idleUntil(() -> dialogText(R.id.alertTitle)
                .equals(about.getString(R.string.info_message_succeeded_to_update_firmware)), 300000));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets", FIRMWARE).toPath()),
                Files.readAllBytes(uploaded.toPath()));
        // The device must have been given the HDD as the upgrade folder and the uploaded file as
        // the upgrade source.
        assertEquals(DeviceStandIn.HDD_NAME, device.getUpgradeFwDirectory());
        assertEquals(uploaded.getAbsoluteFile(), device.getUpgradeFirmwareFile());
        // A successful update clears the stored settings and hides the update button.
        assertTrue(CustomApplication.getConnectionSettings().isEmpty());
        assertEquals(View.INVISIBLE, about.findViewById(R.id.button_update).getVisibility());

        // OK checks again (message 103); the settings are cleared, so the find screen opens.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Uses peek rather than get, so the started find screen stays queued.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(about).peekNextStartedActivityForResult() != null, 5000));
    }

    @Test
    public void unreadableVersionReplyClosesProgressAndShowsConnectionError() throws Exception {
        device = new DeviceStandIn().start();
        AboutActivity about = openConnectedAbout();
        // The map pairs the version path with a body that is not JSON. The test expects the check
        // to close its progress dialog and toast the connection error, just as for an unreachable
        // device.
        answering = TestSupport.answering(device, Collections.singletonMap("/v1/fwVersion", "not json"));
        click(about, R.string.button_update_app);
        assertTrue(TestSupport.idleUntil(() -> about.getString(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateRefusedByDeviceShowsFailureAndKeepsSettings() throws Exception {
        // Same disks as in the successful update, so the refusal comes only from the resp_status
        // 500 given for the upgrade call.
        device = new DeviceStandIn().setSdCapacity(49L << 20).setHddCapacity(1L << 30).setFwVersion(OLDER).start().startSmb();
        AboutActivity about = openConnectedAbout();
        answering = TestSupport.answering(device, Collections.singletonMap("/v1/fwLocalUpgrade", "{\"resp_status\":500}"));
        click(about, R.string.button_update_app);
        View update = about.findViewById(R.id.button_update);
        assertTrue(TestSupport.idleUntil(() -> update.getVisibility() == View.VISIBLE, 5000));
        update.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(TestSupport.idleUntil(() -> dialogText(android.R.id.message)
                .equals(about.getString(R.string.error_message_failed_to_update_firmware)), 300000));
        // A refusal shows the failure message under the hint title. Unlike a success, it keeps the
        // settings and the update button.
        assertEquals(about.getString(R.string.info_message_hint), dialogText(R.id.alertTitle));
        assertFalse(CustomApplication.getConnectionSettings().isEmpty());
        assertEquals(View.VISIBLE, update.getVisibility());
    }

    @Test
    public void cancelStopsUpdateQuietly() throws Exception {
        device = new DeviceStandIn().start();
        startUpdate();
        // The update's ProgressDialog that startUpdate left showing; its negative button cancels.
        Dialog progress = ShadowDialog.getLatestDialog();
        ((ProgressDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A condition that never holds turns idleUntil into a two-second wait. This gives the
        // update time to take any step it would still take after the cancel.
        TestSupport.idleUntil(() -> false, 2000);
        // No dialog may follow the cancel: the latest is still the closed progress dialog, and the
        // device never received the upgrade call.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(device.getCalls().contains("/v1/fwLocalUpgrade"));
    }

    @Test
    public void deviceWithoutDisksGivesNoDeviceDialog() throws Exception {
        // With both disk folders null the device reports no disks, and the update stops at the
        // no-device dialog before any upload.
        device = new DeviceStandIn().setHddFolder(null).setSdFolder(null).start();
        AboutActivity about = startUpdate();
        assertTrue(TestSupport.idleUntil(() -> dialogText(R.id.alertTitle)
                .equals(about.getString(R.string.error_message_no_device)), 5000));
    }

    @Test
    public void disksWithLessThan50MbFreeGiveCapacityDialog() throws Exception {
        // 49L << 20 is 51,380,224 bytes, just under 50 MB on each disk. Neither disk can take the
        // firmware, so the capacity dialog is shown.
        device = new DeviceStandIn().setSdCapacity(49L << 20).setHddCapacity(49L << 20).start();
        AboutActivity about = startUpdate();
        assertTrue(TestSupport.idleUntil(() -> dialogText(R.id.alertTitle)
                .equals(about.getString(R.string.error_message_no_enough_capacity)), 5000));
    }

    @Test
    public void forcedUpdateAfterSearchEndsInSuccessDialogOnMainScreen() throws Exception {
        device = new DeviceStandIn().setFwVersion(MAJOR_ZERO).start().startSmb();
        // Deleted first so the final check proves this run wrote the firmware into the SD folder.
        new File(device.getSdFolder(), FIRMWARE).delete();
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
        setSmbLogon();
        // Opening MainActivity alone runs the search. With MAJOR_ZERO, the main screen itself
        // raises the have-to-update dialog, and Yes runs the whole update.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(TestSupport.idleUntil(() -> dialogText(android.R.id.message)
                .equals(main.getString(R.string.info_message_have_to_update_firmware)), 15000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.idleUntil(() -> dialogText(R.id.alertTitle)
                .equals(main.getString(R.string.info_message_succeeded_to_update_firmware)), 300000));
        // With the default disk sizes the firmware lands in the SD folder, whereas the 49 MB SD
        // card in the HDD test sends it to the HDD.
        assertTrue(new File(device.getSdFolder(), FIRMWARE).isFile());
    }

    @Test
    public void qrCodeSharesImageOfCurrentLanguage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, R.string.button_app_qr_code);
        Intent next = shadowOf(about).getNextStartedActivity();
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, next).setup().get();

        // The default locale is saved and restored in finally, so a failed assertion cannot leave
        // another locale for later tests.
        Locale before = Locale.getDefault();
        try {
            // The share intent's stream URI names a drawable chosen by the current default locale:
            // UK gives the "en" image and Traditional Chinese gives "zhcn".
            for (Locale locale : new Locale[] {Locale.UK, Locale.TRADITIONAL_CHINESE}) {
                Locale.setDefault(locale);
                click(qr, R.string.button_share);
                Intent send = shadowOf(qr).getNextStartedActivity();
                assertEquals(Intent.ACTION_SEND, send.getAction());
                Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
                assertEquals("android.resource://com.quatetec.backupdog/drawable/qr_code_for_share_"
                        + (locale == Locale.UK ? "en" : "zhcn"), image.toString());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The SMB logon the user gave. */
    private void setSmbLogon() {
        // Written into the same settings object the app reads; the host and port fields are left
        // as they are.
        CustomApplication.getConnectionSettings().username = DeviceStandIn.DEFAULT_SMB_USER;
        CustomApplication.getConnectionSettings().password = DeviceStandIn.DEFAULT_SMB_PASSWORD;
    }

    /** About, with the device's addresses stored as the search stores them. */
    private AboutActivity openConnectedAbout() {
        // Fills what the search would store, the HTTP and FTP addresses plus the ports the
        // DeviceStandIn bound, before the activity is built.
        CustomApplication.ConnectionSettings settings = CustomApplication.getConnectionSettings();
        settings.host = DeviceStandIn.ADDRESS;
        settings.port = String.valueOf(device.getHttpPort());
        settings.ftpIp = DeviceStandIn.ADDRESS;
        settings.ftpPort = String.valueOf(device.getFtpPort());
        setSmbLogon();
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** About's check finds an older firmware; the user taps the update button and Yes. */
    private AboutActivity startUpdate() throws Exception {
        // OLDER must be reported before the check so that the update button appears; the check has
        // up to five seconds.
        device.setFwVersion(OLDER);
        AboutActivity about = openConnectedAbout();
        click(about, R.string.button_update_app);
        View update = about.findViewById(R.id.button_update);
        assertTrue(TestSupport.idleUntil(() -> update.getVisibility() == View.VISIBLE, 5000));
        update.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Yes must open a ProgressDialog; callers then read it as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return about;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects views whose text contains the string and taps the first clickable one, because
     * labels can carry the same text. Fails the test if none of them is clickable.
     */
    private static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isClickable()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(textId));
    }

    /**
     * Returns "" when there is no dialog or the view is missing, so idleUntil conditions can call
     * equals before the dialog exists.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Taps a button of the latest support AlertDialog, then idles the main looper so the work the
     * click posted has run before the next assertion. A ProgressDialog is not this type, which is
     * why the cancel test clicks its button directly.
     */
    private static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
