package com.quatetec.backupdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.DeviceStandIn;

/** The device view: the phone's storage on the left tab, the device's disks on the right one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {

    /**
     * Every controller that start builds; tearDown walks this list in start order to take each
     * activity down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private DeviceStandIn device;

    @Before
    public void setUp() {
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void mainScreenOpensThePhoneStorageWithItsSizes() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        // The usage shown is total minus free: 8 GB minus 3 GB gives the 5.00 GB that must appear
        // before the 8.00 GB total.
        ShadowStatFs.registerStats(phone, 2097152, 786432, 786432);   // 8 GB, 3 GB free (4 KB blocks)
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.button_device_view).performClick();
        // The intent that MainActivity asked Robolectric to start is built into a live activity,
        // so the screen opens exactly as the button requested.
        DeviceViewActivity view = start(DeviceViewActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Local | 5.00 GB / 8.00 GB", row(view, 0));
        click(view, 0);
        Intent explorer = shadowOf(view).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        // The explorer's path is the storage directory with a trailing slash added.
        assertEquals(phone.getPath() + "/", explorer.getStringExtra("path"));
    }

    @Test
    public void deviceTabListsTheDisksRefreshesAndShowsTheCopyInProgress() throws Exception {
        device = new DeviceStandIn(new File("target/dv-device/" + System.nanoTime()))
                .setHddCapacity(10L << 30).setSdCapacity(2L << 30).setCopyStatus(2, 40).start();
        TestSupport.connect(device);
        DeviceViewActivity view = start(DeviceViewActivity.class, new Intent().putExtra("device_type", "local"));
        view.findViewById(R.id.button_right).performClick();
        // Three rows means both disks plus the copy status row.
        assertTrue(TestSupport.idleUntil(() -> count(view) == 3, 20000));
        assertEquals("Hard disk | 0B / 10.00G", row(view, 0));
        assertEquals("SD card | 0B / 2.00G", row(view, 1));
        // The status row has an empty usage, so splitting on " |" leaves just its name.
        assertEquals(view.getString(R.string.text_copy_status_device_item_display_name), row(view, 2).split(" \\|")[0]);
        // The status row shows no usage, also on a row view that showed a disk before.
        ListAdapter adapter = list(view).getAdapter();
        // Row 0's view is passed back in as the convert view, the way a scrolling list recycles
        // rows.
        View reused = adapter.getView(2, adapter.getView(0, null, list(view)), list(view));
        assertEquals("", ((TextView) reused.findViewById(R.id.text_device_usage)).getText().toString());
        click(view, 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(40, progress.getProgress());

        // 1 << 20 bytes is 1 MiB, which the refreshed hard-disk row must show as 1.00M used.
        java.nio.file.Files.write(new File(device.getHddFolder(), "big.bin").toPath(), new byte[1 << 20]);
        TestSupport.pullToRefresh(view.findViewById(R.id.swipeRefreshLayout_device_list));
        // The wait checks the used size and not only the count, because the old rows already
        // number three before the refresh lands.
        assertTrue(TestSupport.idleUntil(() -> count(view) == 3 && row(view, 0).endsWith("1.00M / 10.00G"), 20000));
        click(view, 0);
        assertEquals("smb://" + DeviceStandIn.ADDRESS + "/" + DeviceStandIn.HDD_ID + "/", shadowOf(view).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void deviceWithoutDisksShowsTheNoDeviceView() throws Exception {
        // Null folders give a device that reports neither a hard disk nor an SD card.
        device = new DeviceStandIn(new File("target/dv-device/" + System.nanoTime()))
                .setHddFolder(null).setSdFolder(null).start();
        TestSupport.connect(device);
        DeviceViewActivity view = start(DeviceViewActivity.class, new Intent().putExtra("device_type", "dog"));
        View noDevice = view.findViewById(R.id.layout_no_device);
        // The no-device layout appears only once loading has finished, so the test waits for it
        // instead of checking at once.
        assertTrue(TestSupport.idleUntil(() -> noDevice.getVisibility() == View.VISIBLE, 20000));
        assertEquals(0, count(view));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views are laid out
        // before the test touches them.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView_device_list);
    }

    private static int count(Activity a) {
        return list(a).getAdapter().getCount();
    }

    /** A row as the user reads it: "name | usage". */
    private static String row(Activity a, int position) {
        // A null convert view makes the adapter build a fresh row.
        View row = list(a).getAdapter().getView(position, null, list(a));
        return ((TextView) row.findViewById(R.id.text_device_name)).getText() + " | "
                + ((TextView) row.findViewById(R.id.text_device_usage)).getText();
    }

    private static void click(Activity a, int position) {
        // No row view is passed, and the position also serves as the item id.
        list(a).performItemClick(null, position, position);
    }
}
