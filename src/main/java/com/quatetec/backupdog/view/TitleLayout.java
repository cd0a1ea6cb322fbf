package com.quatetec.backupdog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetec.backupdog.R;

/**
 * The title bar of every screen: a title text and an edit button on the right.
 */
public class TitleLayout extends LinearLayout {

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.textView_title)).setText(title);
    }

    public ImageButton getButtonEdit() {
        return (ImageButton) findViewById(R.id.button_edit);
    }
}
