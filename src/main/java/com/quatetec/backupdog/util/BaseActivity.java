/*
 * Base activity that keeps every created activity in a static list from onCreate until onDestroy,
 * so static code can find live instances such as MainActivity. It also tracks whether the activity
 * is currently resumed.
 */
package com.quatetec.backupdog.util;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.quatetec.backupdog.MainActivity;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    public static ArrayList<BaseActivity> activities = new ArrayList<>();
    /**
     * Not assigned here, so it stays null, and getHandler returns null, unless a subclass sets it.
     */
    protected Handler handler;
    protected boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending messages and callbacks so none of them runs against a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public static void register(BaseActivity activity) {
        activities.add(activity);
    }

    public static void unregister(BaseActivity activity) {
        activities.remove(activity);
    }

    /**
     * Returns the first registered MainActivity, or null when none is alive.
     */
    public static BaseActivity findMainActivity() {
        if (activities.size() > 0) {
            for (int i = 0; i < activities.size(); i++) {
                BaseActivity activity = activities.get(i);
                if (activity instanceof MainActivity) {
                    return activity;
                }
            }
        }
        return null;
    }

    public Handler getHandler() {
        return handler;
    }

}
