package com.quatetec.backupdog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Launcher screen: shows the logo, then hands over to MainActivity. It is not a BaseActivity, so
 * MainActivity stays the first entry of BaseActivity.activities.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logoView = new ImageView(this);
        logoView.setImageBitmap(loadBitmap(this, R.drawable.logo));
        setContentView(logoView);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 1000);
    }

    /**
     * Decodes a drawable resource to a bitmap; safe to call from worker threads.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
