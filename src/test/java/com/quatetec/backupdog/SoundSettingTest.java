/*
 * Drives the sound settings screen against a DeviceStandIn that each test sets up itself. It
 * checks that the hint-tone switch and language radio buttons show the device's values and that
 * changing them writes to the device. There is no setUp: each test builds a device with the
 * starting tone and language it needs and may put a TestSupport.answering proxy in front for an
 * error status or unreadable JSON. tearDown clears app state and then stops whichever device or
 * proxy the test created.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import device.DeviceStandIn;

/** The sound settings screen against the device stand-in: hint tone and language. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingTest {

    private DeviceStandIn device;
    /**
     * Set only by tests that need canned replies; null otherwise, hence the check in tearDown.
     */
    private HttpServer refusingDevice;

    @After
    public void tearDown() {
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
        if (refusingDevice != null) {
            refusingDevice.stop(0);
        }
    }

    @Test
    public void showsAndSetsDeviceHintToneAndLanguage() throws Exception {
        // Starting values 1 and 0 show as the switch on and Chinese checked, as the assertions
        // below expect.
        device = new DeviceStandIn().setHintTone(1).setLanguage(0).start();
        TestSupport.useDevice(device);
        SoundSettingActivity sound = open();
        Switch hintTone = sound.findViewById(R.id.switch_sound_status);
        RadioButton chinese = sound.findViewById(R.id.radioButton_language_chinese);
        RadioButton english = sound.findViewById(R.id.radioButton_language_english);
        // Wait until the English button is visible before comparing checked states.
        assertTrue(TestSupport.idleUntil(() -> english.getVisibility() == View.VISIBLE, 10000));
        assertTrue(hintTone.isChecked());
        assertTrue(chinese.isChecked());
        assertFalse(english.isChecked());

        // The switch is toggled by touch events; the device's tone of 0 and the closed spinner are
        // awaited together.
        tap(hintTone);
        assertTrue(TestSupport.idleUntil(() -> device.getHintTone() == 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(hintTone.isChecked());
        // Selecting English writes language 1 and must leave Chinese unchecked.
        english.performClick();
        assertTrue(TestSupport.idleUntil(() -> device.getLanguage() == 1 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(english.isChecked());
        assertFalse(chinese.isChecked());
    }

    @Test
    public void refusedSetFlipsSwitchBack() throws Exception {
        device = new DeviceStandIn().setHintTone(1).start();
        // Only setHintTone gets status 500, while reads pass through. answering also points the
        // app at the proxy, so no useDevice call is needed.
        refusingDevice = TestSupport.answering(device, Collections.singletonMap("/v1/setHintTone", "{\"resp_status\":500}"));
        Switch hintTone = open().findViewById(R.id.switch_sound_status);
        assertTrue(hintTone.isChecked());

        tap(hintTone);
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_set_sound)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A refused write puts the switch back to how it was before the tap.
        assertTrue(hintTone.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableDeviceShowsToastAndOpensFindScreen() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.useDevice(device);
        SoundSettingActivity sound = open();
        // Stopped after the screen loaded, so only the write fails.
        device.stop();

        tap(sound.findViewById(R.id.switch_sound_status));
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult find = shadowOf(sound).getNextStartedActivityForResult();
        assertEquals(FindBackupDogActivity.class.getName(), find.intent.getComponent().getClassName());
        // A cancelled result from the find screen must end the sound screen.
        shadowOf(sound).receiveResult(find.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sound.isFinishing());
    }

    @Test
    public void failedReadsShowToastAndOpenFindScreen() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.useDevice(device);
        // Stopped before the screen opens, so the first reads fail; the activity is built directly
        // rather than through open, which waits for a loaded switch.
        device.stop();
        SoundSettingActivity sound = Robolectric.buildActivity(SoundSettingActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> text(R.string.error_message_failed_to_connect_backupdog)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        ShadowActivity.IntentForResult find = shadowOf(sound).getNextStartedActivityForResult();
        assertEquals(FindBackupDogActivity.class.getName(), find.intent.getComponent().getClassName());
    }

    @Test
    public void unreadableWriteRepliesCloseProgressDialog() throws Exception {
        device = new DeviceStandIn().setHintTone(1).setLanguage(0).start();
        Map<String, String> answers = new HashMap<>();
        // Both writes get unreadable JSON while reads pass through, so the screen still loads
        // normally.
        answers.put("/v1/setHintTone", "not json");
        answers.put("/v1/setLanguage", "not json");
        refusingDevice = TestSupport.answering(device, answers);
        SoundSettingActivity sound = open();
        RadioButton english = sound.findViewById(R.id.radioButton_language_english);
        assertTrue(TestSupport.idleUntil(() -> english.getVisibility() == View.VISIBLE, 10000));

        tap(sound.findViewById(R.id.switch_sound_status));
        // Each write must close its spinner even though its reply cannot be parsed; the
        // connection-error toast is checked once at the end.
        assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        english.performClick();
        assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(text(R.string.error_message_failed_to_connect_backupdog), ShadowToast.getTextOfLatestToast());
    }

    private static SoundSettingActivity open() throws Exception {
        SoundSettingActivity sound = Robolectric.buildActivity(SoundSettingActivity.class).setup().get();
        View hintTone = sound.findViewById(R.id.switch_sound_status);
        // A visible switch means the screen's first read has finished.
        assertTrue(TestSupport.idleUntil(() -> hintTone.getVisibility() == View.VISIBLE, 10000));
        return sound;
    }

    /** A finger's tap: down and up on the view. */
    private static void tap(View view) {
        // Down and up share one timestamp and the point 5,5 inside the view, with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
