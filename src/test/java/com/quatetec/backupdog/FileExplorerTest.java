/*
 * Drives the file explorer the way a user would, against files under the Robolectric external
 * storage and against an SMB share of a DeviceStandIn. Tests write files straight to disk, open an
 * explorer on a path, then act through helpers that find rows by name, long-press them, pick
 * popup-menu items, type into dialogs and tap buttons by their text. Copy and move go through
 * chooseDestination, which walks the location chooser, the device list and a folder picker,
 * feeding each screen's result back by hand. The outcome is judged from the latest toast or from
 * the listed names, both waited on with TestSupport.idleUntil.
 */
package com.quatetec.backupdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quatetec.backupdog.service.PlayMediaFileService;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.view.TitleLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceStandIn;

/** The file explorer on the phone's storage and on the device's SMB shares, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    /**
     * Every activity opened through start, kept here so tearDown can take each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private DeviceStandIn device;
    private File phone;
    /**
     * The phone root in the form the explorer's path extra takes: the storage directory plus a
     * trailing slash.
     */
    private String root;

    @Before
    public void setUp() {
        TestSupport.grantAllPermissions();
        TestSupport.mountStorage();
        phone = Environment.getExternalStorageDirectory();
        root = phone.getPath() + "/";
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

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseFoldersGoBackAndRefresh() throws Exception {
        write(new File(phone, "docs/a.txt"), "a");
        FileExplorerActivity fe = explore(root);
        click(fe, "docs");
        awaitNames(fe, "a.txt");
        write(new File(phone, "docs/b.txt"), "b");
        TestSupport.pullToRefresh(fe.findViewById(R.id.swipeRefreshLayout_file_list));
        awaitNames(fe, "a.txt", "b.txt");
        // Back leaves docs for its parent, so the root listing, which holds only docs, must
        // return.
        fe.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitNames(fe, "docs");
    }

    @Test
    public void cancelledLoadKeepsTheShownFolderAndClosingTheScreenClosesItsDialog() throws Exception {
        write(new File(phone, "docs/a.txt"), "a");
        FileExplorerActivity fe = explore(root);
        awaitNames(fe, "docs");
        // The loads wait until the user has acted.
        List<Runnable> held = new ArrayList<>();
        // From here on every AsyncTask is queued into held instead of running, so the cancel below
        // lands while the load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(fe, "docs");
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Releasing the cancelled load afterwards shows that its late result does not replace the
        // folder already listed.
        held.forEach(Runnable::run);
        // The condition never holds, so the call only gives the released tasks time to idle
        // through; its result is not checked.
        TestSupport.idleUntil(() -> false, 200);
        // The path label must still name the root and not docs.
        assertEquals(String.format(fe.getString(R.string.text_current_path), root),
                ((TextView) fe.findViewById(R.id.textView_current_path)).getText().toString());
        awaitNames(fe, "docs");

        // This explorer is built outside start, so tearDown never sees it; it is destroyed right
        // here while its loading dialog is still up.
        ActivityController<FileExplorerActivity> closing = Robolectric.buildActivity(FileExplorerActivity.class,
                new Intent().putExtra("path", root)).setup();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        closing.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void shareRefusingTheLoginAsksForOneAndListsWithIt() throws Exception {
        startDevice();
        write(new File(device.getHddFolder(), "on-share.txt"), "x");
        CustomApplication.getConnectionSettings().username = "";   // nothing saved yet
        CustomApplication.getConnectionSettings().password = "";
        FileExplorerActivity fe = explore(hdd());
        // The refused login makes the explorer start the login screen for a result, so poll until
        // that has happened.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(fe).peekNextStartedActivityForResult() != null, 20000));
        IntentForResult auth = shadowOf(fe).getNextStartedActivityForResult();
        assertEquals(SambaAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        SambaAuthActivity login = start(SambaAuthActivity.class, auth.intent);
        ((EditText) login.findViewById(R.id.smb_username)).setText(DeviceStandIn.DEFAULT_SMB_USER);
        ((EditText) login.findViewById(R.id.smb_password)).setText(DeviceStandIn.DEFAULT_SMB_PASSWORD);
        tap(login, R.string.button_login);
        // The login screen's result is handed to the explorer by hand; with the new credentials
        // the explorer then lists the share.
        shadowOf(fe).receiveResult(auth.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        awaitNames(fe, "on-share.txt");
    }

    @Test
    public void imageOpensTheFolderImages() throws Exception {
        write(new File(phone, "a.jpg"), "not really");
        write(new File(phone, "b.png"), "not really");
        write(new File(phone, "c.txt"), "c");
        FileExplorerActivity fe = explore(root);
        click(fe, "b.png");
        Intent next = shadowOf(fe).getNextStartedActivity();
        assertEquals(ImageCollectionActivity.class.getName(), next.getComponent().getClassName());
        // Only the two images go into the list, in listed order, so b.png sits at index 1 and
        // c.txt is left out.
        assertEquals(1, next.getIntExtra("selected_index", -1));
        assertEquals(Arrays.asList(new File(phone, "a.jpg").getCanonicalPath(), new File(phone, "b.png").getCanonicalPath()),
                next.getStringArrayListExtra("image_path_list"));
    }

    @Test
    public void videoPlaysFromPhoneAndFromShareThroughTheStreamServer() throws Exception {
        startDevice();
        // Resetting the port to zero lets the wait below tell when the newly created service has
        // bound its stream server.
        FileUtils.serverPort = 0;
        Robolectric.buildService(PlayMediaFileService.class).create();
        assertTrue(TestSupport.idleUntil(() -> FileUtils.serverPort != 0, 10000));
        byte[] movie = new byte[100000];
        // A fixed seed gives 100000 repeatable bytes, which are compared byte for byte after
        // streaming.
        new java.util.Random(1).nextBytes(movie);
        Files.write(new File(device.getHddFolder(), "movie.mp4").toPath(), movie);
        write(new File(phone, "clip.mp4"), "clip");

        FileExplorerActivity local = explore(root);
        click(local, "clip.mp4");
        // A phone video opens directly by its file URI, without the stream server.
        assertEquals(Uri.fromFile(new File(phone, "clip.mp4").getCanonicalFile()), shadowOf(local).getNextStartedActivity().getData());

        FileExplorerActivity share = explore(hdd());
        click(share, "movie.mp4");
        Intent player = shadowOf(share).getNextStartedActivity();
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", player.getComponent().getClassName());
        // A video on the share is instead handed to the player as an http URL of the stream
        // server.
        assertTrue(player.getData().toString().startsWith("http://"));
        File served = new File(phone, "served");
        // Downloading that URL must return exactly the bytes stored on the share.
        Files.copy(new URL(player.getData().toString()).openStream(), served.toPath());
        assertArrayEquals(movie, Files.readAllBytes(served.toPath()));
    }

    @Test
    public void otherKindsOpenWithTheirTypeAndShareFilesThroughTheCache() throws Exception {
        startDevice();
        write(new File(phone, "guide.pdf"), "pdf");
        write(new File(device.getHddFolder(), "manual.pdf"), "remote-1");
        FileExplorerActivity local = explore(root);
        click(local, "guide.pdf");
        Intent view = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(phone, "guide.pdf").getCanonicalFile()), view.getData());

        FileExplorerActivity share = explore(hdd());
        // The first open downloads the share's file into a local cached copy, and the viewer
        // receives that copy's path.
        File cached = new File(openedFile(share, "manual.pdf"));
        assertEquals("remote-1", read(cached));
        // unchanged on the share: the cached copy opens at once, without a download
        write(cached, "cached-1");
        // With no download needed, the viewer starts straight from the click and the marker text
        // survives.
        click(share, "manual.pdf");
        assertEquals(cached.getPath(), shadowOf(share).getNextStartedActivity().getData().getPath());
        assertEquals("cached-1", read(cached));
        // changed on the share: downloaded again
        write(new File(device.getHddFolder(), "manual.pdf"), "remote-two");
        // The refresh makes the listing pick up the changed file before it is opened again.
        TestSupport.pullToRefresh(share.findViewById(R.id.swipeRefreshLayout_file_list));
        // The same cache path is reused, and its content is replaced by the new remote text.
        assertEquals(cached.getPath(), openedFile(share, "manual.pdf"));
        assertEquals("remote-two", read(cached));
    }

    @Test
    public void newFolderAndRenameOnThePhoneAndOnTheShare() throws Exception {
        startDevice();
        write(new File(phone, "old.txt"), "o");
        write(new File(device.getHddFolder(), "old.txt"), "o");
        createAndRename(explore(root), "Trips");
        createAndRename(explore(hdd()), "Trips/");   // the share names folders with their slash
        assertTrue(new File(device.getHddFolder(), "new.txt").isFile());
        assertTrue(new File(device.getHddFolder(), "Trips").isDirectory());
    }

    /**
     * Creates Trips from the title bar's edit menu, then renames old.txt to new.txt through its
     * long-press menu, waiting after each step for the exact listing.
     */
    private static void createAndRename(FileExplorerActivity fe, String folderShown) throws Exception {
        awaitNames(fe, "old.txt");
        ((TitleLayout) fe.findViewById(R.id.layout_title)).getButtonEdit().performClick();
        // The edit button opens a popup menu, and menu answers it by picking the new-folder item.
        menu(R.id.item_create_new_folder);
        typeAndConfirm("Trips");
        awaitNames(fe, folderShown, "old.txt");
        longPress(fe, "old.txt");
        menu(R.id.item_rename_file);
        typeAndConfirm("new.txt");
        awaitNames(fe, folderShown, "new.txt");
    }

    @Test
    public void copyAndMoveBetweenPhoneAndShare() throws Exception {
        startDevice();
        write(new File(phone, "pics/p1.jpg"), "p1");
        write(new File(phone, "note.txt"), "n");
        FileExplorerActivity fe = explore(root);
        // pics is selected by a long press, and note.txt is added by a click in selection mode.
        select(fe, "pics", "note.txt");
        tap(fe, R.string.button_copy);
        // Location 1 is the device; with no folders given, the copy lands in the root of its first
        // disk.
        chooseDestination(fe, 1);
        assertEquals("2 succeeded / 0 failed", awaitToast());
        assertEquals("p1", read(new File(device.getHddFolder(), "pics/p1.jpg")));
        assertEquals("n", read(new File(device.getHddFolder(), "note.txt")));

        FileExplorerActivity share = explore(hdd());
        // Creates back on the phone so the picker can open it as the move target.
        write(new File(phone, "back/keep.txt"), "k");
        select(share, "pics/", "note.txt");
        tap(share, R.string.button_move);
        chooseDestination(share, 0, "back");
        assertEquals("3 succeeded / 0 failed", awaitToast());
        // A move removes the source, so the pics folder must be gone from the share.
        assertFalse(new File(device.getHddFolder(), "pics").exists());
        assertEquals("p1", read(new File(phone, "back/pics/p1.jpg")));
        assertEquals("n", read(new File(phone, "back/note.txt")));
    }

    @Test
    public void copyAndMoveWithinThePhoneAndWithinTheShare() throws Exception {
        startDevice();
        write(new File(phone, "a.txt"), "a");
        write(new File(phone, "b.txt"), "b");
        new File(phone, "dest").mkdirs();
        FileExplorerActivity fe = explore(root);
        select(fe, "a.txt", "b.txt");
        new File(phone, "b.txt").delete();   // removed behind the app's back: its copy fails
        tap(fe, R.string.button_move);
        chooseDestination(fe, 0, "dest");
        // a.txt moves, while b.txt, already deleted, counts as the one failure.
        assertEquals("1 succeeded / 1 failed", awaitToast());
        assertFalse(new File(phone, "a.txt").exists());
        assertEquals("a", read(new File(phone, "dest/a.txt")));

        write(new File(device.getHddFolder(), "album/s.txt"), "s");
        new File(device.getHddFolder(), "copies").mkdirs();
        FileExplorerActivity share = explore(hdd());
        select(share, "album/");
        tap(share, R.string.button_copy);
        // Share folders carry their trailing slash in the picker too.
        chooseDestination(share, 1, "copies/");
        assertEquals("1 succeeded / 0 failed", awaitToast());
        assertEquals("s", read(new File(device.getHddFolder(), "copies/album/s.txt")));
        // A copy leaves its source in place.
        assertEquals("s", read(new File(device.getHddFolder(), "album/s.txt")));
    }

    @Test
    public void deleteAsksFirstAndCountsWhatFailed() throws Exception {
        startDevice();
        write(new File(device.getHddFolder(), "trash/t1.txt"), "1");
        write(new File(device.getHddFolder(), "trash/t2.txt"), "2");
        write(new File(device.getHddFolder(), "gone.txt"), "g");
        FileExplorerActivity share = explore(hdd());
        select(share, "trash/", "gone.txt");
        new File(device.getHddFolder(), "gone.txt").delete();   // removed behind the app's back
        tap(share, R.string.button_delete);
        // Delete asks first, and nothing is removed until the positive button is clicked.
        AlertDialog confirm = latestDialog();
        assertEquals(share.getString(R.string.info_message_confirm_to_delete), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // gone.txt was removed before the delete, so it is the only item that can fail.
        assertEquals("3 succeeded / 1 failed", awaitToast());
        assertFalse(new File(device.getHddFolder(), "trash").exists());
    }

    @Test
    public void copyToTheSameFolderOrIntoItsOwnSubfolderIsRefused() throws Exception {
        write(new File(phone, "trip/day1/x.txt"), "x");
        FileExplorerActivity fe = explore(root);
        select(fe, "trip");
        tap(fe, R.string.button_copy);
        // Location 0, first disk and no folders is the phone root, the very folder trip already
        // sits in, so the copy is refused.
        chooseDestination(fe, 0);
        assertEquals(fe.getString(R.string.info_message_same_path), message(latestDialog()));

        tap(fe, R.string.button_copy);
        // Copying trip into its own trip/day1 is refused as well.
        chooseDestination(fe, 0, "trip", "day1");
        assertEquals(fe.getString(R.string.info_message_to_subfolder), message(latestDialog()));
        // No toast means no copy ran, and day1 still holds only x.txt.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(Arrays.asList("x.txt"), Arrays.asList(new File(phone, "trip/day1").list()));
    }

    @Test
    public void shareSendsOneOrSeveralFilesAndNeedsASelection() throws Exception {
        write(new File(phone, "a.txt"), "a");
        write(new File(phone, "b.txt"), "b");
        FileExplorerActivity fe = explore(root);
        awaitNames(fe, "a.txt", "b.txt");
        ((TitleLayout) fe.findViewById(R.id.layout_title)).getButtonEdit().performClick();
        // Selection mode is on with nothing picked yet, so Share must refuse with a toast.
        menu(R.id.item_select_file);
        tap(fe, R.string.button_share);
        assertEquals(fe.getString(R.string.error_message_no_item_selected), ShadowToast.getTextOfLatestToast());
        click(fe, "a.txt");
        tap(fe, R.string.button_share);
        Intent one = shadowOf(fe).getNextStartedActivity();
        // A single selected file goes out as ACTION_SEND with its URI in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.fromFile(new File(phone, "a.txt").getCanonicalFile()), one.getParcelableExtra(Intent.EXTRA_STREAM));
        click(fe, "b.txt");
        tap(fe, R.string.button_share);
        Intent two = shadowOf(fe).getNextStartedActivity();
        // Once b.txt joins the selection, both files go out together as ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void losingTheWifiClosesTheExplorerOfTheShare() throws Exception {
        startDevice();
        write(new File(phone, "a.txt"), "a");
        start(MainActivity.class, new Intent());
        FileExplorerActivity local = explore(root);
        FileExplorerActivity share = explore(hdd());
        awaitNames(local, "a.txt");
        // A disconnected Wi-Fi network info, sent below as the system's network-state broadcast.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        // Only the explorer on the smb path closes; the phone explorer stays open.
        assertTrue(TestSupport.idleUntil(share::isFinishing, 10000));
        assertFalse(local.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private void startDevice() throws Exception {
        device = new DeviceStandIn(new File("target/fe-device/" + System.nanoTime())).start();
        device.startSmb();
        TestSupport.connect(device);
    }

    private static String hdd() {
        return "smb://" + DeviceStandIn.ADDRESS + "/" + DeviceStandIn.HDD_ID + "/";
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private FileExplorerActivity explore(String path) {
        return start(FileExplorerActivity.class, new Intent().putExtra("path", path));
    }

    /** Copy/move destination: the chooser's location (0 phone, 1 device), its first disk, then folders, OK. */
    private void chooseDestination(FileExplorerActivity fe, int location, String... folders) throws Exception {
        // Picking the location in the chooser dialog makes the explorer start the device list for
        // a result.
        latestDialog().getListView().performItemClick(null, location, location);
        IntentForResult toDevices = shadowOf(fe).getNextStartedActivityForResult();
        DeviceViewActivity devices = start(DeviceViewActivity.class, toDevices.intent);
        ListView disks = devices.findViewById(R.id.listView_device_list);
        // Waits for the disk rows to load before clicking the first disk.
        assertTrue(TestSupport.idleUntil(() -> disks.getAdapter().getCount() > 0, 20000));
        disks.performItemClick(null, 0, 0);
        IntentForResult toPicker = shadowOf(devices).getNextStartedActivityForResult();
        // The device list in turn starts an explorer as a folder picker, which is opened from that
        // intent.
        FileExplorerActivity picker = start(FileExplorerActivity.class, toPicker.intent);
        for (String folder : folders) {
            click(picker, folder);
        }
        tap(picker, R.string.button_confirm_ok);
        // Results are fed back by hand, innermost first: the picker's goes to the device list,
        // then the device list's goes to the explorer that started it.
        shadowOf(devices).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Toasts are cleared just before the operation starts, so awaitToast sees only its
        // outcome.
        ShadowToast.reset();
        shadowOf(fe).receiveResult(toDevices.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
    }

    /** Opens a file of the share that is downloaded first; returns the local file the viewer got. */
    private String openedFile(FileExplorerActivity fe, String name) throws Exception {
        click(fe, name);
        // The viewer starts only once the download has ended, so poll for the started activity.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(fe).peekNextStartedActivity() != null, 20000));
        return shadowOf(fe).getNextStartedActivity().getData().getPath();
    }

    private static void select(FileExplorerActivity fe, String... names) throws Exception {
        // A long press on the first name opens the row menu; choosing select marks that name and
        // enters selection mode, where each further click adds one name.
        longPress(fe, names[0]);
        menu(R.id.item_select_file);
        for (int i = 1; i < names.length; i++) {
            click(fe, names[i]);
        }
    }

    /** Clicks the button showing that text, as a user taps it. */
    private static void tap(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // The same text may also sit on hidden views or on labels, so only a shown Button is
            // clicked, and only the first one found.
            if (v instanceof Button && v.isShown()) {
                v.performClick();
                return;
            }
        }
        // Fails the test when no visible button carries the text.
        throw new AssertionError("no button " + a.getString(text));
    }

    private static void longPress(FileExplorerActivity fe, String name) throws Exception {
        int i = indexOf(fe, name);
        ListView lv = list(fe);
        // A row view exists only after layout, so wait until the list has a child at this index.
        assertTrue(TestSupport.idleUntil(() -> lv.getChildCount() > i, 5000));
        // The adapter position minus the first visible position gives the child's index on screen.
        assertTrue(lv.getChildAt(i - lv.getFirstVisiblePosition()).performLongClick());
    }

    private static void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static void typeAndConfirm(String text) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String awaitToast() throws Exception {
        // Copy, move and delete report through a toast once they finish, and up to 30 s is allowed
        // for that.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 30000));
        return ShadowToast.getTextOfLatestToast();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView_file_list);
    }

    private static List<String> names(Activity a) {
        ListView lv = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each adapter item is a FileItem, and its name is what the row shows.
            names.add(((FileItem) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void awaitNames(Activity a, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        // The names must match in number and in order; on failure the message shows what was
        // listed instead.
        assertTrue("shows " + want + ", not " + names(a), TestSupport.idleUntil(() -> names(a).equals(want), 20000));
    }

    private static int indexOf(Activity a, String name) throws Exception {
        // Waits until the name appears, so clicks also work on listings that are still loading.
        assertTrue(name + " not in " + names(a), TestSupport.idleUntil(() -> names(a).contains(name), 20000));
        return names(a).indexOf(name);
    }

    private static void click(Activity a, String name) throws Exception {
        int i = indexOf(a, name);
        list(a).performItemClick(null, i, i);
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, so a path such as docs/a.txt can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
