package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatetec.backupdog.module.ExifThumbnailLoader;
import com.quatetec.backupdog.util.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceStandIn;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/** The photos and videos screens: the classified explorer, the image viewer, the player, thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaExplorerTest {

    /**
     * DCIM under the mounted external storage; every fixture is written here, and the explorer is
     * opened on this path with a trailing slash, as open() asserts the main screen does.
     */
    private File dcim;
    /**
     * Set only by the copy test, which is why tearDown checks it for null before stopping it.
     */
    private DeviceStandIn device;
    /**
     * Every controller made by start(), kept so tearDown can destroy each screen and end its
     * workers.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the app is reset and the device stopped, so no screen's
        // worker is still running against them.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        TestSupport.resetApp();
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void photoAndVideoButtonsOpenTheirTabOnDcim() throws Exception {
        // Two images are expected from these: a.jpg and Camera/b.JPG. Subfolders are scanned and
        // an upper-case ending counts, while the file under .thumbnails is left out. v.mp4 is the
        // one video, and notes.txt is neither.
        jpeg("a.jpg");
        jpeg("Camera/b.JPG");
        jpeg(".thumbnails/c.jpg");
        file("Camera/v.mp4");
        file("notes.txt");
        MainActivity main = start(MainActivity.class, null);
        // Storage permission is not granted yet, so the click must only ask for it and show a
        // toast.
        main.findViewById(R.id.button_explore_photos).performClick();
        // Drains every intent the click fired; none may name a component, so the explorer never
        // opened.
        for (Intent asked; (asked = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull("only the permission dialog opens", asked.getComponent());
        }
        assertEquals(main.getString(R.string.info_message_need_permission_storage), ShadowToast.getTextOfLatestToast());

        TestSupport.grantAllPermissions();
        main.findViewById(R.id.button_explore_photos).performClick();
        ClassifiedFileExplorerActivity photos = open(main);
        GridView images = photos.findViewById(R.id.gridView_image_list);
        assertTrue(TestSupport.idleUntil(() -> images.getCount() == 2, 10000));

        TabHost tabs = photos.findViewById(R.id.tabHost_media_type);
        // Robolectric's TabHost keeps no tab views to tap: the tab is chosen as a tap on it does.
        tabs.setCurrentTabByTag("video");
        GridView videos = photos.findViewById(R.id.gridView_video_list);
        assertTrue(TestSupport.idleUntil(() -> videos.getCount() == 1, 10000));

        // d.jpg is added after the first scan, so the image grid goes from 2 to 3 only once the
        // pull-to-refresh rescans.
        jpeg("d.jpg");
        tabs.setCurrentTabByTag("image");
        pullDown(photos.findViewById(R.id.swipeRefreshLayout_image));
        assertTrue(TestSupport.idleUntil(() -> images.getCount() == 3, 10000));

        // The videos button opens the same explorer class; only the tab it lands on differs.
        main.findViewById(R.id.button_explore_videos).performClick();
        ClassifiedFileExplorerActivity movies = open(main);
        assertEquals("video", ((TabHost) movies.findViewById(R.id.tabHost_media_type)).getCurrentTabTag());
        GridView videoGrid = movies.findViewById(R.id.gridView_video_list);
        assertTrue(TestSupport.idleUntil(() -> videoGrid.getCount() == 1, 10000));
    }

    @Test
    public void tappedPhotoOpensInViewerAndSwipeShowsTheNext() throws Exception {
        jpeg("a.jpg");
        jpeg("b.jpg");
        jpeg("c.jpg");
        ClassifiedFileExplorerActivity screen = explorer(0);
        GridView images = screen.findViewById(R.id.gridView_image_list);
        // Waits on child views, not on the item count, because performItemClick needs the laid-out
        // cell at position 1.
        assertTrue(TestSupport.idleUntil(() -> images.getChildCount() == 3, 10000));
        images.performItemClick(images.getChildAt(1), 1, 1);

        ImageCollectionActivity viewer = start(ImageCollectionActivity.class, shadowOf(screen).getNextStartedActivity());
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Tapping the second cell opens the viewer on index 1, shown one-based as "2 / 3".
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, "2 / 3");
        assertEquals(((FileItem) images.getItemAtPosition(1)).getPath(),
                ((TextView) page.findViewById(R.id.textView_image_name)).getText().toString());
        assertTrue(TestSupport.idleUntil(() -> page.findViewById(R.id.progressBar_loading_image).getVisibility() == View.GONE, 10000));
        // 64 is the width jpegBytes gave every fixture, so the page shows the full image, not a
        // thumbnail.
        assertEquals(64, ((ImageView) page.findViewById(R.id.photoView)).getDrawable().getIntrinsicWidth());

        pager.beginFakeDrag();
        // Dragging 200 pixels to the left moves the pager forward one page, from index 1 to 2.
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(((FileItem) images.getItemAtPosition(2)).getPath(),
                ((TextView) page(pager, "3 / 3").findViewById(R.id.textView_image_name)).getText().toString());
    }

    @Test
    public void tappedVideoStartsThePlayerWithItsUri() throws Exception {
        File video = file("Camera/v.mp4");
        ClassifiedFileExplorerActivity screen = explorer(1);
        GridView videos = screen.findViewById(R.id.gridView_video_list);
        assertTrue(TestSupport.idleUntil(() -> videos.getChildCount() == 1, 10000));
        videos.performItemClick(videos.getChildAt(0), 0, 0);

        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The expected URI is built from the canonical file, so the player must receive the
        // resolved path.
        assertEquals(Uri.fromFile(video.getCanonicalFile()), player.getData());
    }

    @Test
    public void longPressSelectsAndCopyToTheDeviceShareArrivesThere() throws Exception {
        device = new DeviceStandIn(Files.createTempDirectory(new File("target").toPath(), "device").toFile()).start().startSmb();
        TestSupport.useDevice(device);
        CustomApplication.getConnectionSettings().username = DeviceStandIn.DEFAULT_SMB_USER;
        CustomApplication.getConnectionSettings().password = DeviceStandIn.DEFAULT_SMB_PASSWORD;
        File a = jpeg("a.jpg");
        File b = jpeg("b.jpg");
        ClassifiedFileExplorerActivity screen = explorer(0);
        GridView images = screen.findViewById(R.id.gridView_image_list);
        assertTrue(TestSupport.idleUntil(() -> images.getChildCount() == 2, 10000));

        // The long press enters selection mode with cell 0 selected, and the tap then adds cell 1:
        // two files in all.
        longPress(images, 0);
        images.performItemClick(images.getChildAt(1), 1, 1);
        // Button 0 is copy; item 1 of the dialog that follows sends a picker for the "dog" device.
        operationButton(screen, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals("dog", pick.getStringExtra("device_type"));
        // Answers the picker as if the share root was chosen, which starts the copy of both files.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("selected_path", "smb://127.0.0.1/" + DeviceStandIn.HDD_ID + "/"));

        // The toast reports both results together, so a single copy failing would show a different
        // count.
        assertTrue(TestSupport.idleUntil(() -> "2 succeeded / 0 failed".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(device.getHddFolder(), "a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(device.getHddFolder(), "b.jpg").toPath()));
    }

    @Test
    public void selectionIsMovedDeletedAndShared() throws Exception {
        File a = jpeg("a.jpg");
        jpeg("b.jpg");
        File album = new File(dcim.getParentFile(), "Pictures");
        ClassifiedFileExplorerActivity screen = explorer(0);
        GridView images = screen.findViewById(R.id.gridView_image_list);
        assertTrue(TestSupport.idleUntil(() -> images.getChildCount() == 2, 10000));
        // A second long press on the same cell leaves selection mode, which hides the operation
        // buttons.
        longPress(images, 0);
        longPress(images, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_file_operation_buttons).getVisibility());
        longPress(images, 0);
        // The third long press re-enters selection with cell 0 selected, and the tap deselects it.
        // Share then finds nothing selected, and a toast says so.
        images.performItemClick(images.getChildAt(0), 0, 0);
        operationButton(screen, 3).performClick();
        assertEquals(screen.getString(R.string.error_message_no_item_selected), ShadowToast.getTextOfLatestToast());

        images.performItemClick(images.getChildAt(1), 1, 1);
        operationButton(screen, 3).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file's path is kept to find it after the move, since the grid's order decides
        // which file cell 1 is.
        String shared = ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();

        // Button 1 is move; item 0 of its dialog sends a picker for the "local" device.
        operationButton(screen, 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals("local", pick.getStringExtra("device_type"));
        // The destination folder must exist before the picker's answer arrives.
        album.mkdirs();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_path", album.getPath() + "/"));
        File moved = new File(album, new File(shared).getName());
        // A move passes only when the file is in the album, gone from DCIM and dropped from the
        // grid.
        assertTrue(TestSupport.idleUntil(() -> moved.exists() && !new File(shared).exists() && images.getChildCount() == 1, 20000));

        longPress(images, 0);
        // Button 2 is delete; its confirmation dialog's positive button carries it out.
        operationButton(screen, 2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> images.getCount() == 0, 20000));
        // Both fixtures have left DCIM by now: one was moved and the other deleted.
        assertEquals(0, dcim.list().length);
    }

    @Test
    public void closingDuringTheScanClosesItsDialogAndAScreenMadeAnewTakesThePickQuietly() throws Exception {
        ClassifiedFileExplorerActivity screen = explorer(0);
        // The first scan's dialog must be closed before it is remembered below.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog before = ShadowDialog.getLatestDialog();
        // A pick delivered straight to the screen must not open a new dialog, so the latest dialog
        // stays the same one.
        shadowOf(screen).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("selected_path", dcim.getPath() + "/"));
        assertEquals(before, ShadowDialog.getLatestDialog());

        // The scan waits until the screen is closed.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held and never run, so the second screen's scan dialog stays
        // open until the screen closes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifiedFileExplorerActivity.class)
                .putExtra("path", dcim.getPath() + "/");
        ActivityController<ClassifiedFileExplorerActivity> closing = Robolectric.buildActivity(ClassifiedFileExplorerActivity.class, intent).setup();
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        // Going through pause, stop and destroy must dismiss the dialog its scan left open.
        closing.pause().stop().destroy();
        assertFalse(scanning.isShowing());
    }

    @Test
    public void rowsAndCellsGetThumbnailsFromExifOrGlideCachedAndReused() throws Exception {
        // exif.jpg carries a 16 by 12 EXIF thumbnail. plain.jpg has none, so its thumbnail comes
        // from the full 64-pixel image.
        Files.write(new File(dcim, "exif.jpg").toPath(), exifJpeg(jpegBytes(64, 48), jpegBytes(16, 12), true));
        jpeg("plain.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        ListView rows = start(FileExplorerActivity.class, intent.putExtra("path", dcim.getPath() + "/"))
                .findViewById(R.id.listView_file_list);
        // The && order means item() runs only once both rows are laid out, so it does not throw
        // while the list is still filling.
        assertTrue(TestSupport.idleUntil(() -> rows.getChildCount() == 2
                && item(rows, "exif.jpg").getThumbnail() != null && item(rows, "plain.jpg").getThumbnail() != null, 20000));
        assertEquals(16, item(rows, "exif.jpg").getThumbnail().getWidth());
        assertEquals(64, item(rows, "plain.jpg").getThumbnail().getWidth());
        ImageView icon = rows.getChildAt(0).findViewById(R.id.imageView_file_icon);
        // The row's icon shows the very Bitmap held by the FileItem.
        assertEquals(((FileItem) rows.getItemAtPosition(0)).getThumbnail(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
        File cached = new File(item(rows, "plain.jpg").getThumbnailPath());
        assertTrue(cached.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir().getPath()));
        // Marks the cached thumbnail with a set modification time; if the grid screen rewrote the
        // cache file instead of reusing it, the check below would fail.
        assertTrue(cached.setLastModified(1000000L));

        GridView cells = explorer(0).findViewById(R.id.gridView_image_list);
        assertTrue(TestSupport.idleUntil(() -> cells.getChildCount() == 2
                && item(cells, "exif.jpg").getThumbnail() != null && item(cells, "plain.jpg").getThumbnail() != null, 20000));
        assertEquals(1000000L, cached.lastModified());
        // The EXIF-sourced thumbnail is also written to a file on disk.
        assertTrue(new File(item(cells, "exif.jpg").getThumbnailPath()).exists());
        ImageView cell = cells.getChildAt(0).findViewById(R.id.imageView_image_item);
        assertEquals(((FileItem) cells.getItemAtPosition(0)).getThumbnail(), ((BitmapDrawable) cell.getDrawable()).getBitmap());
    }

    /**
     * Linear search by name; an AssertionError when no item matches makes a missing file fail the
     * test at once.
     */
    private static FileItem item(AdapterView<?> list, String name) {
        for (int position = 0; position < list.getCount(); position++) {
            FileItem item = (FileItem) list.getItemAtPosition(position);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void exifThumbnailIsFoundInEitherByteOrder() throws Exception {
        // The same EXIF layout is written in II (little-endian) and MM (big-endian) order;
        // loadThumbnail returns 0 for both, with the 12-pixel-high thumbnail.
        for (boolean intel : new boolean[] {true, false}) {
            File photo = new File(dcim, "exif.jpg");
            Files.write(photo.toPath(), exifJpeg(jpegBytes(64, 48), jpegBytes(16, 12), intel));
            FileItem item = new FileItem(photo);
            assertEquals(0, new ExifThumbnailLoader(item).loadThumbnail());
            assertEquals(12, item.getThumbnail().getHeight());
        }
    }

    @Test
    public void noExifThumbnailWithoutExifOrWithoutItsIfd() throws Exception {
        FileItem plain = new FileItem(jpeg("plain.jpg"));
        // A plain JPEG returns -1. An EXIF block whose IFD0 links to no IFD1 returns -11, and
        // neither call sets a thumbnail.
        assertEquals(-1, new ExifThumbnailLoader(plain).loadThumbnail());
        File bare = new File(dcim, "bare.jpg");
        Files.write(bare.toPath(), exifJpeg(jpegBytes(64, 48), null, true));
        FileItem exifOnly = new FileItem(bare);
        assertEquals(-11, new ExifThumbnailLoader(exifOnly).loadThumbnail());
        assertNull(plain.getThumbnail());
        assertNull(exifOnly.getThumbnail());
    }

    @Test
    public void exifThumbnailLoaderCopesWithALargeValueArrayAndWithDataCutShort() throws Exception {
        // IFD0 holds a 9000 byte XMP packet in a 40000 byte segment, IFD1 the thumbnail behind it
        byte[] thumbnail = jpegBytes(16, 12);
        // ByteBuffer is big-endian by default, which matches the MM header. IFD0 sits at offset 8.
        ByteBuffer tiff = ByteBuffer.allocate(40000).put(new byte[] {'M', 'M'}).putShort((short) 42).putInt(8);
        // IFD0 spans 8 to 26 (2 + 12 + 4 bytes). Its one entry has a 9000-byte array at offset 56,
        // and its next-IFD link points at 26.
        tiff.putShort((short) 1).putShort((short) 0x02BC).putShort((short) 1).putInt(9000).putInt(56).putInt(26);
        // IFD1 at 26 spans 28 + 24 + 4 bytes, so it ends at 56, exactly where the array starts.
        // The array ends at 56 + 9000 = 9056, where IFD1 points the thumbnail.
        tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(9056)
                .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length).putInt(0);
        tiff.position(9056);
        tiff.put(thumbnail);
        File photo = new File(dcim, "exif.jpg");
        // The segment length is 8 + 40000 = 40008. Cast to short it wraps negative, but its 16
        // bits still read as 40008 when taken unsigned.
        Files.write(photo.toPath(), withExif(jpegBytes(64, 48), tiff.array()));
        FileItem large = new FileItem(photo);
        assertEquals(0, new ExifThumbnailLoader(large).loadThumbnail());
        assertEquals(12, large.getThumbnail().getHeight());

        // a copy cut off inside IFD0's PrintIM data, before the Exif IFD that follows it
        tiff = ByteBuffer.allocate(102).put(new byte[] {'M', 'M'}).putShort((short) 42).putInt(8);
        // IFD0 spans 8 to 38, the 32-byte entry's data runs 38 to 70, and the other entry points
        // at an IFD at 70.
        tiff.putShort((short) 2).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(70)
                .putShort((short) 0xC4A5).putShort((short) 7).putInt(32).putInt(38).putInt(0);
        // withExif puts 12 bytes before the TIFF block, so keeping 60 bytes leaves TIFF bytes 0 to
        // 47. That cuts inside the data at 38 to 70, before the IFD at 70, and loadThumbnail
        // returns -6.
        Files.write(photo.toPath(), Arrays.copyOf(withExif(jpegBytes(64, 48), tiff.array()), 60));
        FileItem cut = new FileItem(photo);
        assertEquals(-6, new ExifThumbnailLoader(cut).loadThumbnail());
        assertNull(cut.getThumbnail());
    }

    @Test
    public void kindOfAFileComesFromItsNameEnding() {
        // Case is ignored (IMG_1.JPG, clip.MOV), and "a.jpeg" is expected as "other": kinds follow
        // only the listed endings.
        String[][] kinds = {{"IMG_1.JPG", "image"}, {"b.gif", "image"}, {"a.jpeg", "other"}, {"clip.MOV", "video"},
                {"film.wmv", "video"}, {"song.wma", "audio"}, {"notes.log", "text"}, {"a.7z", "compressed"},
                {"a.pdf", "pdf"}, {"a.docx", "ms-doc"}, {"a.xlsx", "ms-xls"}, {"a.ppsx", "ms-ppt"}};
        for (String[] kind : kinds) {
            assertEquals(kind[0], kind[1], new FileItem(kind[0], "/sdcard/" + kind[0], true).getKind());
        }
        // With the third argument false, the kind is " directory" with its leading space, whatever
        // the name ends in.
        assertEquals(" directory", new FileItem("DCIM.jpg", "/sdcard/DCIM.jpg", false).getKind());
    }

    /** A finger rests on a grid cell until the long press fires, then lifts. */
    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // Touches the centre of the cell, in the grid's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second on the paused main looper, past the platform's long-press timeout, so the
        // long press fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Copy, move, delete, share: the buttons shown in selection mode. */
    private static View operationButton(Activity screen, int index) {
        // Indexes follow the child order copy 0, move 1, delete 2, share 3.
        return ((ViewGroup) screen.findViewById(R.id.layout_file_operation_buttons)).getChildAt(index);
    }

    /** The explorer as the main screen's photos (0) or videos (1) button opens it. */
    private ClassifiedFileExplorerActivity explorer(int showType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifiedFileExplorerActivity.class);
        // The trailing slash matches what the main screen sends, as open() asserts.
        intent.putExtra("path", dcim.getPath() + "/");
        intent.putExtra("show_type", showType);
        return start(ClassifiedFileExplorerActivity.class, intent);
    }

    /** The viewer's page whose indicator shows the given text. */
    private static View page(ViewPager pager, String indicator) {
        // Pages are matched by their indicator text, because the pager's child order need not
        // follow page order.
        for (int index = 0; index < pager.getChildCount(); index++) {
            View page = pager.getChildAt(index);
            if (indicator.equals(((TextView) page.findViewById(R.id.textView_indicator)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page " + indicator);
    }

    private ClassifiedFileExplorerActivity open(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen must target DCIM with a trailing slash. The intent it sent is then
        // started as a real screen.
        assertEquals(dcim.getPath() + "/", intent.getStringExtra("path"));
        return start(ClassifiedFileExplorerActivity.class, intent);
    }

    /** Opens a screen as the system does; it is destroyed after the test, which ends its workers. */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so its views exist and its
        // first scan has begun.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * A finger pulls the list down from its top and lets go. Robolectric draws no frames, so the
     * spinner's end of animation, which fires the refresh, is delivered here.
     */
    private static void pullDown(SwipeRefreshLayout view) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Sixteen moves go from y 20 to 620 in steps of 40, pulling 610 pixels from the touch-down
        // at 10.
        for (int y = 20; y <= 620; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 620, 0));
        // The layout must already count as refreshing on release; the refresh itself fires only
        // from the animation end below.
        assertTrue(view.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Every child except the GridView gets the call, which reaches the spinner whatever its
        // position.
        for (int child = 0; child < view.getChildCount(); child++) {
            if (!(view.getChildAt(child) instanceof GridView)) {
                animationEnd.invoke(view.getChildAt(child));
            }
        }
    }

    private File jpeg(String name) throws Exception {
        // Name may hold a subfolder, as in "Camera/b.JPG", so parents are created first.
        File out = new File(dcim, name);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), jpegBytes(64, 48));
        return out;
    }

    static byte[] jpegBytes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The class runs in native graphics mode, so compress writes a real JPEG that the loaders
        // can decode.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The image with an EXIF block put in front (byte order II or MM): IFD0 holds an orientation
     * and, when a thumbnail is given, links to IFD1, which points at the thumbnail's JPEG bytes.
     */
    static byte[] exifJpeg(byte[] image, byte[] thumbnail, boolean intel) {
        // Without a thumbnail, 26 bytes: the 8-byte header and the 18-byte IFD0. With one, IFD1
        // takes 26 to 56 and the thumbnail follows.
        ByteBuffer tiff = ByteBuffer.allocate(thumbnail == null ? 26 : 56 + thumbnail.length)
                .order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        tiff.put(intel ? new byte[] {'I', 'I'} : new byte[] {'M', 'M'}).putShort((short) 42).putInt(8);
        // The entry's 4-byte value slot is bytes 18 to 21, filled with zeros here.
        tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(0);
        // The absolute putShort writes 1 into the first 2 bytes of that slot without moving the
        // position. The next putInt then lands at 22 as IFD0's link: 26 to reach IFD1, or 0 for
        // none.
        tiff.putShort(18, (short) 1).putInt(thumbnail == null ? 0 : 26);
        if (thumbnail != null) {
            // IFD1 has two entries: the thumbnail's offset, 56, and its byte length. After the 0
            // link, the thumbnail bytes start at 56.
            tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56)
                    .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length).putInt(0).put(thumbnail);
        }
        return withExif(image, tiff.array());
    }

    /** The image with the given TIFF block put in front as its Exif segment. */
    static byte[] withExif(byte[] image, byte[] tiff) {
        // 12 bytes of markers, length and the Exif header, plus the image without its own 2-byte
        // start marker, give image.length + 10 + tiff.length.
        ByteBuffer jpeg = ByteBuffer.allocate(image.length + 10 + tiff.length);
        // Start-of-image, then the APP1 marker. The length counts its own 2 bytes, the 6-byte Exif
        // header and the TIFF block.
        jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) (8 + tiff.length));
        // The image is copied from offset 2, so the result holds a single start-of-image marker.
        jpeg.put(new byte[] {'E', 'x', 'i', 'f', 0, 0}).put(tiff).put(image, 2, image.length - 2);
        return jpeg.array();
    }

    private File file(String name) throws Exception {
        File out = new File(dcim, name);
        out.getParentFile().mkdirs();
        // The kind comes from the name ending, so the content is only a few bytes; the video test
        // checks only the URI the tap sends.
        Files.write(out.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return out;
    }
}
