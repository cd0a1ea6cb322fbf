/*
 * Follows the launch path a user takes. The application has already started the stream service,
 * SplashActivity hands over to MainActivity after its one-second delay, and MainActivity's search
 * fills the connection settings from the DeviceStandIn. The test then draws the main screen's
 * decor view into target/main-screen.png with native graphics and prints the storage labels and
 * the address found.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quatetec.backupdog.service.PlayMediaFileService;
import com.quatetec.backupdog.util.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import device.DeviceStandIn;

/**
 * The app starts from its launcher as a user opens it, with the device stand-in on the Wi-Fi;
 * also the README's start: it writes target/main-screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private DeviceStandIn device;

    @After
    public void tearDown() {
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void startsFromLauncherAndShowsMainScreen() throws Exception {
        device = new DeviceStandIn().start();
        TestSupport.setWifiConnected(true);
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
        File storage = Environment.getExternalStorageDirectory();
        // Registers the file system's sizes in 4096-byte blocks so the screen's StatFs reads
        // matching numbers. The int casts hold up to 2^31 blocks, about 8 TiB.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        Application app = RuntimeEnvironment.getApplication();

        // The service is started while the application is created, before any activity, so it is
        // the first service queued.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("CustomApplication.onCreate starts the stream service", service);
        assertEquals(PlayMediaFileService.class.getName(), service.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SplashActivity posts its hand-over with a 1000 ms delay, and idling the main looper for
        // exactly one second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // SplashActivity is not a BaseActivity, so MainActivity is the first tracked activity.
        assertEquals(main, BaseActivity.activities.get(0));
        assertTrue(TestSupport.idleUntil(() -> !CustomApplication.getConnectionSettings().isEmpty(), 15000));

        TextView available = main.findViewById(R.id.textView_available_storage_value);
        TextView total = main.findViewById(R.id.textView_total_storage_value);
        assertTrue(available.getText().toString().endsWith(" GB"));
        assertNotNull(main.findViewById(R.id.waveView_storage));

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing real pixels relies on the
        // NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath() + ": storage available "
                + available.getText() + " " + total.getText() + "; device found at "
                + CustomApplication.getConnectionSettings().host + ":" + CustomApplication.getConnectionSettings().port);
    }
}
