/*
 * Shows and changes a device's hint-tone switch and its language (0 or 1) through DeviceApi.
 * onResume starts two background threads that read the current values; each posts a JSONObject to
 * MessageHandler on the main thread as what 4 or 6, which makes the matching controls visible and
 * checked. A user tap first shows a non-cancelable progress dialog, then starts a write thread
 * whose result comes back as what 5 or 7, while what -1 reports a connection failure. The controls
 * stay hidden from onPause until a successful read reveals them again, so stale values are not
 * shown.
 */
package com.quatetec.backupdog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import com.quatetec.backupdog.module.DeviceApi;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.view.TitleLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundSettingActivity extends BaseActivity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    private Switch soundSwitch;
    private RadioButton chineseButton;
    private RadioButton englishButton;
    /**
     * Replaced each time a write starts; the handler dismisses whichever dialog is current when a
     * write result or a failure arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Language code last read from the device or just requested: 0 goes with the Chinese button, 1
     * with the English one. It is set in the click handlers before the request and from the read
     * result in case 6.
     */
    private int language;
    /**
     * Shared by all four runnables, which call it from their own worker threads.
     */
    private DeviceApi soundApi;

    public SoundSettingActivity() {
        soundApi = new DeviceApi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);

        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_sound));
        titleLayout.getButtonEdit().setVisibility(View.INVISIBLE);

        // Built here on the main thread, so the Handler binds to the main looper and every view
        // update in handleMessage runs there; the worker runnables send through this inherited
        // field.
        handler = new MessageHandler(this);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read each time the screen comes forward, pairing with onPause, which hides the
        // controls.
        loadStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden until the status is loaded again in onResume.
        soundSwitch.setVisibility(View.INVISIBLE);
        chineseButton.setVisibility(View.INVISIBLE);
        englishButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled: a cancelled result closes this screen, and other non-OK
        // codes are ignored.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK) {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
            }
        }
    }

    private void initViews() {

        soundSwitch = (Switch) findViewById(R.id.switch_sound_status);
        soundSwitch.setOnCheckedChangeListener(this);
        soundSwitch.setOnTouchListener(this);

        chineseButton = (RadioButton) findViewById(R.id.radioButton_language_chinese);
        chineseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the already-selected language sends nothing. The field is updated
                // before the request so that case 7 can check the buttons from it.
                if (language != 0) {
                    language = 0;
                    setLanguage(language);
                }
            }
        });

        englishButton = (RadioButton) findViewById(R.id.radioButton_language_english);
        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (language != 1) {
                    language = 1;
                    setLanguage(language);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only user-pressed changes reach the device. The setChecked calls made by the handler
        // (applying a read result, reverting after a failed write) leave isPressed false, so they
        // do not start another write.
        if (!button.isPressed()) {
            return;
        }

        switch (button.getId()) {
            case R.id.switch_sound_status:
                setSoundStatus(isChecked ? 1 : 0);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // On API 21 and above the touch is left entirely to Switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        switch (view.getId()) {
            case R.id.switch_sound_status:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Below API 21, on finger-up the private getTargetCheckedState of Switch
                        // is read by reflection. If it differs from the current state, the switch
                        // is set to it and the event is consumed; otherwise, or if reflection
                        // throws, the touch falls through to default handling.
                        Method getTargetCheckedState = Switch.class.getDeclaredMethod("getTargetCheckedState");
                        getTargetCheckedState.setAccessible(true);
                        boolean targetCheckedState = (boolean) getTargetCheckedState.invoke(soundSwitch);

                        if (targetCheckedState != soundSwitch.isChecked()) {
                            soundSwitch.setChecked(targetCheckedState);
                            return true;
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
        return false;
    }

    private void loadStatus() {
        // The two reads run on separate threads, so their results may arrive in either order; each
        // handler case touches only its own controls.
        GetStatusRunnable getStatus = new GetStatusRunnable();
        new Thread(getStatus, "GetSoundStatus").start();

        GetLanguageRunnable getLanguage = new GetLanguageRunnable();
        new Thread(getLanguage, "GetSoundLanguageRunnable").start();
    }

    private void setSoundStatus(int status) {
        // The dialog cannot be cancelled and stays up until case 5 or -1 dismisses it, blocking
        // further input while the write is pending.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SetStatusRunnable setStatus = new SetStatusRunnable(status);
        new Thread(setStatus, "SetSoundStatusRunnable").start();
    }

    private void setLanguage(int code) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SetLanguageRunnable setLanguage = new SetLanguageRunnable(code);
        new Thread(setLanguage, "SetSoundLanguageRunnable").start();
    }

    /**
     * Hides and unchecks the switch, then re-reads both values; run from handler message 100.
     */
    private void resetSoundSwitch() {
        soundSwitch.setVisibility(View.INVISIBLE);
        soundSwitch.setChecked(false);

        loadStatus();
    }

    private class GetStatusRunnable implements Runnable {

        public GetStatusRunnable() {
        }

        @Override
        public void run() {
            Message message = new Message();
            // Called off the main thread. A null result, code -1 or a body that is not valid JSON
            // is sent as what -1; otherwise the parsed body is posted as what 4.
            DeviceApi.ApiResult result = soundApi.getHintTone();

            if (null == result || -1 == result.code) {
                message.what = -1;
                handler.sendMessage(message);
            } else {
                try {
                    JSONObject json = new JSONObject(result.body);
                    message.what = 4;
                    message.obj = json;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        }
    }

    private class SetStatusRunnable implements Runnable {
        private int status;

        public SetStatusRunnable(int status) {
            this.status = status;
        }

        @Override
        public void run() {
            Message message = new Message();
            // A null result or code -1 is sent as what -1 so the handler can dismiss the progress
            // dialog; otherwise the parsed body goes out as what 5.
            DeviceApi.ApiResult result = soundApi.setHintTone(status);

            if (null == result || -1 == result.code) {
                message.what = -1;
                handler.sendMessage(message);
            } else {
                try {
                    JSONObject json = new JSONObject(result.body);
                    message.what = 5;
                    message.obj = json;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        }
    }

    private class GetLanguageRunnable implements Runnable {

        public GetLanguageRunnable() {
        }

        @Override
        public void run() {
            Message message = new Message();
            // Same pattern as the hint-tone read: a parsed body is posted as what 6, and a failure
            // as what -1.
            DeviceApi.ApiResult result = soundApi.getLanguage();

            if (null == result || -1 == result.code) {
                message.what = -1;
                handler.sendMessage(message);
            } else {
                try {
                    JSONObject json = new JSONObject(result.body);
                    message.what = 6;
                    message.obj = json;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        }
    }

    private class SetLanguageRunnable implements Runnable {
        private int language;

        public SetLanguageRunnable(int code) {
            this.language = code;
        }

        @Override
        public void run() {
            Message message = new Message();
            // A failure is sent as what -1 so the dialog gets dismissed; a parsed body is posted
            // as what 7.
            DeviceApi.ApiResult result = soundApi.setLanguage(language);

            if (null == result || -1 == result.code) {
                message.what = -1;
                handler.sendMessage(message);
            } else {
                try {
                    JSONObject json = new JSONObject(result.body);
                    message.what = 7;
                    message.obj = json;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a closed screen alive; messages
     * arriving after the activity is gone or finishing are dropped.
     */
    private static final class MessageHandler extends Handler {
        private static WeakReference<SoundSettingActivity> activityRef;

        MessageHandler(SoundSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            SoundSettingActivity activity = activityRef.get();

            if (null == activity || activity.isFinishing()) {
                return;
            }

            // The what codes are: 4 and 6 for read results, 5 and 7 for write results, -1 for a
            // failed request, and 100 and 102 to reset the switch.
            switch (message.what) {
                // On any failed request, a pending dialog is dismissed if one exists, a connection
                // error is shown, and the find screen is opened (its result comes back with code 0).
                case -1:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_connect_backupdog), Toast.LENGTH_SHORT).show();
                    CustomApplication.restartFindBackupDog(activity);
                    break;

                case 100:
                    activity.resetSoundSwitch();
                    break;

                case 102:
                    // Unlike 100, this hides and unchecks the switch without reloading anything.
                    activity.soundSwitch.setVisibility(View.INVISIBLE);
                    activity.soundSwitch.setChecked(false);
                    break;

                case 4: {
                    JSONObject obj = (JSONObject) message.obj;
                    try {
                        // A resp_status other than 200 leaves the switch hidden. hinttonestatus 0
                        // means off and any other value means on; for example, 2 checks the
                        // switch.
                        int respStatus = obj.getInt("resp_status");
                        if (respStatus == 200) {
                            int status = obj.getInt("hinttonestatus");
                            activity.soundSwitch.setVisibility(View.VISIBLE);
                            activity.soundSwitch.setChecked(status != 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 5: {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    JSONObject obj = (JSONObject) message.obj;
                    try {
                        int respStatus = obj.getInt("resp_status");
                        // A non-200 reply flips the switch back, because the user's tap had
                        // already changed it. isPressed is false here, so the revert sends no new
                        // write.
                        if (respStatus != 200) {
                            activity.soundSwitch.setChecked(!activity.soundSwitch.isChecked());
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_set_sound), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 6: {
                    JSONObject obj = (JSONObject) message.obj;
                    try {
                        int respStatus = obj.getInt("resp_status");
                        if (respStatus == 200) {
                            // Any language other than 0 counts as English; for example, 1 checks
                            // the English button and unchecks Chinese.
                            activity.language = obj.getInt("language");
                            boolean isEnglish = (activity.language != 0);

                            activity.chineseButton.setVisibility(View.VISIBLE);
                            activity.chineseButton.setChecked(!isEnglish);
                            activity.englishButton.setVisibility(View.VISIBLE);
                            activity.englishButton.setChecked(isEnglish);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 7: {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    JSONObject obj = (JSONObject) message.obj;
                    try {
                        int respStatus = obj.getInt("resp_status");
                        if (respStatus == 200) {
                            // On success the buttons are checked from the language stored by the
                            // click handler, which is the value that was sent to the device.
                            boolean isEnglish = (activity.language != 0);

                            activity.chineseButton.setChecked(!isEnglish);
                            activity.englishButton.setChecked(isEnglish);
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_set_sound), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_message_failed_to_parse_json), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
