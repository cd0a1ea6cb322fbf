package com.quatetec.backupdog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quatetec.backupdog.R;

/**
 * Two tab buttons at the bottom of a screen; "enabled" marks the current tab, and both stay
 * clickable so the user can switch.
 */
public class BottomLayout extends LinearLayout {

    public BottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_bottom, this);
    }

    public void setOnButtonClickListeners(View.OnClickListener left, View.OnClickListener right) {
        findViewById(R.id.button_left).setOnClickListener(left);
        findViewById(R.id.button_right).setOnClickListener(right);
    }

    public void setLeftButtonEnabled(boolean enabled) {
        findViewById(R.id.button_left).setSelected(enabled);
    }

    public void setRightButtonEnabled(boolean enabled) {
        findViewById(R.id.button_right).setSelected(enabled);
    }
}
