/*
 * Runs an Android file browser over local folders and SMB shares, listing each folder on a
 * background task through FileManager and filling the list adapter from the result. Users open
 * files, create and rename entries, and select several items to copy, move, delete or share, each
 * operation running in FileOperationTask with progress and a Cancel button. pathHistory is a stack
 * of visited folders whose top is the current folder: loadFolder pushes onto it and Back pops it.
 * Each task kind runs one at a time and shares one progress dialog. In path-only mode the screen
 * instead returns the current folder to its caller as "selected_path".
 */
package com.quatetec.backupdog;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetec.backupdog.adapter.FileListAdapter;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.ProgressListener;
import com.quatetec.backupdog.view.TitleLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class FileExplorerActivity extends BaseActivity
    implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Message code handled by ActivityHandler; when it arrives while the first folder in the
     * history is an SMB path, the screen finishes.
     */
    private static final int MESSAGE_DISK_EVENT = 102;
    /**
     * Request codes that tell onActivityResult apart: 1 is the destination chooser for copy or
     * move, 2 is the Samba login screen.
     */
    private static final int DESTINATION_REQUEST_CODE = 1;
    private static final int AUTHENTICATION_REQUEST_CODE = 2;

    /**
     * Besides the confirm buttons, this flag removes the select item from the top menu, disables
     * the long-press menu and is passed to listFiles for every load.
     */
    private boolean pathOnlyMode = false;   // true if user select a path only, false if user select a file
    /**
     * While true, taps toggle an item's selected flag instead of opening it, the operation buttons
     * are shown, and Back leaves the mode before it pops any folder.
     */
    private boolean selectionMode = false;

    private FileManager fileManager = new FileManager();
    /**
     * Backs fileAdapter, which is built on this same list, so adapter.clear and add change it and
     * list positions index straight into it.
     */
    private ArrayList<FileItem> fileItems = new ArrayList<>();
    /**
     * Rebuilt from the items' selected flags by hasSelectedItems before each operation;
     * FileOperationTask then walks it on its worker thread.
     */
    private ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * Stack of visited folder paths, last entry current; index 0 is the folder the screen opened
     * with, which ActivityHandler checks.
     */
    private ArrayList<String> pathHistory = new ArrayList<>();
    // The history as it was when the shown list was loaded; a cancelled load goes back to it.
    private ArrayList<String> loadedHistory = new ArrayList<>();
    /**
     * First visible row from the previous onScroll call; starting at -1 makes the first call with
     * row 0 count as a scroll down (-1 < 0).
     */
    private int lastFirstVisible = -1;

    private FileListAdapter fileAdapter;
    private ListView listView;

    /**
     * Each task reference is either null or a task whose status tells whether a new one may start;
     * the Cancel buttons set it back to null.
     */
    private LoadFolderTask loadTask;
    private FileOperationTask operationTask;
    private DownloadTask downloadTask;
    /**
     * Shared by all three tasks; each onPreExecute replaces it, so only the latest dialog is
     * reachable for dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds one of the FileOperationTask operation names; the click handlers and dialogs set it
     * before runOperation, which branches on it and passes it to the new task.
     */
    private String operation;
    /**
     * Name of the folder just created; the next completed load scrolls to the entry with this
     * exact name and then clears it.
     */
    private String pendingFolderName;

    private ImageButton menuButton;
    private PopupMenu topMenu;
    private PopupMenu itemMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_explorer);

        // Initialize title bar
        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_file_explorer));
        // The title bar's edit button is reused to open the top menu.
        menuButton = titleLayout.getButtonEdit();

        menuButton.setImageResource(R.drawable.button_edit);
        // Created before initViews because initViews attaches the click listener to this popup.
        topMenu = new PopupMenu(this, menuButton);

        // Initialize ActivityHandler object
        handler = new ActivityHandler(this);

        // Set views
        initViews();

        // Get intent data
        Intent intent = getIntent();
        // An extra "path_only" of 1 selects path-only mode; a missing extra reads as 0, normal
        // browsing.
        pathOnlyMode = (intent.getIntExtra("path_only", 0) == 1);

        // Initialize
        if (pathOnlyMode){
            // Confirm buttons let the caller receive the folder; in normal mode the thumbnail
            // thread is started instead.
            showConfirmButtons();
        } else {
            // Start a thumbnail thread to load the preview
            fileAdapter.startThumbnailThread();
        }

        // The first load also pushes the starting path as entry 0 of the history.
        loadFolder(intent.getStringExtra("path"));

        // Initialize top menu
        Menu menu = topMenu.getMenu();
        MenuInflater menuInflater = topMenu.getMenuInflater();
        // In path-only mode the select item is removed since items cannot be selected there, and
        // the title changes.
        menuInflater.inflate(R.menu.file_explorer_option, menu);
        if (pathOnlyMode){
            menu.removeItem(R.id.item_select_file);
            titleLayout.setTitleText(getResources().getString(R.string.text_file_explorer_selection));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's thumbnail thread before the tasks are cancelled and the dialog
        // closed.
        fileAdapter.stopThumbnailThread();

        // A task still running is cancelled, as its Cancel button does, and its dialog closes
        // with the screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (operationTask != null) {
            operationTask.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser's folder becomes the target and the current folder the source; operation
        // still holds Copy or Move from the button that opened the chooser. A result other than OK
        // does nothing and keeps the selection.
        if (requestCode == DESTINATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("selected_path");
                runOperation(pathHistory.get(pathHistory.size()-1), path);
            }
        } else if (requestCode == AUTHENTICATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String username = data.getStringExtra("username");
                String password = data.getStringExtra("password");

                // New credentials go into the shared connection settings, and loadCredentials is
                // called so fileManager uses them for the reload below.
                CustomApplication.getConnectionSettings().username = username;
                CustomApplication.getConnectionSettings().password = password;
                fileManager.loadCredentials();

                // Reloads the folder whose listing failed; loadFolder does not push it again since
                // it equals the top of the history.
                if (pathHistory.size() > 0){
                    // Reload the current folder again so the user can see it
                    loadFolder(pathHistory.get(pathHistory.size()-1));
                }

            } else if (resultCode == RESULT_CANCELED) {
                // Without credentials the share cannot be listed, so a cancelled login closes the
                // screen.
                finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only ACTION_DOWN of Back is handled here; the key-up and all other keys go to default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_DOWN){

                if (selectionMode){
                    this.setSelectionMode(false);
                    return true;
                } else {
                    int count = pathHistory.size();
                    // With history [/a, /a/b], Back removes /a/b and loads /a, which is already on
                    // top so it is not pushed twice; with one entry Back falls through to default
                    // handling.
                    if (count > 1) {
                        // Back to parent folder
                        pathHistory.remove(count - 1);
                        String path = pathHistory.get(pathHistory.size() - 1);
                        loadFolder(path);
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes fileItems directly because the adapter wraps that same list.
        FileItem fileItem = fileItems.get(position);

        if (selectionMode){
            toggleItemSelection(fileItem);
        } else {
            // Regular files open; anything else is treated as a folder and navigated into, which
            // pushes it onto the history.
            if (fileItem.isRegularFile()){
                openItem(fileItem);
            } else {
                loadFolder(fileItem.getPath());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item menu exists only in normal mode; in path-only mode the long press is still
        // consumed, so no click follows it.
        if (!pathOnlyMode) {
            final FileItem fileItem = fileItems.get(position);

            // A new popup is anchored to the pressed row each time, and the listener captures that
            // row's item.
            itemMenu = new PopupMenu(this, view);

            Menu menu = itemMenu.getMenu();
            MenuInflater menuInflater = itemMenu.getMenuInflater();
            menuInflater.inflate(R.menu.file_explorer_option_of_file, menu);

            itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_rename_file:
                            showRenameDialog(fileItem);
                            break;

                        case R.id.item_select_file:
                            // Enters selection mode and marks the pressed item; when selection
                            // mode is already on, this menu entry changes nothing.
                            if (!selectionMode) {
                                setSelectionMode(true);
                                toggleItemSelection(fileItem);
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });

            itemMenu.show();
        }
        // Returning true consumes the long press so onItemClick is not also fired.
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {

        // Thumbnail prefetch driven by scrolling: nothing runs for an empty list.
        if (totalCount != 0){
            FileListAdapter adapter = (FileListAdapter) view.getAdapter();

            if (adapter != null){
                // Comparing the previous first visible row with the current one tells the scroll
                // direction.
                int lastVisible = lastFirstVisible;
                int itemCount = adapter.getCount();
                int lastPos;

                // Enqueue current visible items to thumbnail task
                for (int i = firstVisible + visibleCount; i >= firstVisible; i--) {
                    if (i >= 0 && i < itemCount) {
                        FileItem fileItem = adapter.getItem(i);
                        // Load thumbnail from network will be very slow, so we can't let UI wait for them.
                        if (!fileItem.getKind().equals("video") || !FileManager.isSmbPath(fileItem.getPath())){
                            adapter.queueThumbnail(fileItem, true);
                        }
                    }
                }

                // Scrolling down with firstVisible 60, visibleCount 8 and 100 items queues rows 68
                // to 99 (68+50 capped at 99) and drops row 10's thumbnail.
                if (lastVisible < firstVisible) {
                    // Scroll down

                    // Enqueue the next 50 items to thumbnail task
                    lastPos = firstVisible + visibleCount + 50;
                    // Caps the prefetch window at the last index so getItem stays in range.
                    if (lastPos >= itemCount) lastPos = itemCount - 1;

                    for (int i = firstVisible + visibleCount; i <= lastPos; i++) {
                        FileItem fileItem = adapter.getItem(i);
                        if (!fileItem.getKind().equals("video") || !FileManager.isSmbPath(fileItem.getPath())) {
                            adapter.queueThumbnail(fileItem, false);
                        }
                    }

                    // Drops the thumbnail of one row 50 above the first visible row and removes it
                    // from the pending queue; with firstVisible below 50 the index is negative and
                    // nothing is dropped.
                    lastPos = firstVisible - 50;
                    if (lastPos >= 0){
                        FileItem fileItem = adapter.getItem(lastPos);
                        if (!fileItem.getKind().equals("video") || !FileManager.isSmbPath(fileItem.getPath())){
                            fileItem.setThumbnail(null);
                            adapter.removePending(fileItem);
                        }
                    }

                } else if (lastVisible > firstVisible) {
                    // Scroll up

                    // Enqueue the previous 50 items to thumbnail task
                    lastPos = firstVisible - 50;
                    // Scrolling up with firstVisible 30 floors the window at 0 and queues rows 30
                    // down to 0.
                    if (lastPos < 0) lastPos = 0;

                    for (int i = firstVisible; i >= lastPos; i--) {
                        FileItem fileItem = adapter.getItem(i);
                        if (!fileItem.getKind().equals("video") || !FileManager.isSmbPath(fileItem.getPath())) {
                            adapter.queueThumbnail(fileItem, false);
                        }
                    }

                    // Drops one row 50 past the visible end when it exists; firstVisible 30 with 8
                    // visible gives row 88.
                    lastPos = firstVisible + visibleCount + 50;
                    if (lastPos < itemCount) {
                        FileItem fileItem = adapter.getItem(lastPos);
                        if (!fileItem.getKind().equals("video") || !FileManager.isSmbPath(fileItem.getPath())) {
                            fileItem.setThumbnail(null);
                            adapter.removePending(fileItem);
                        }
                    }
                }

                // Stored for the next call; when the first row is unchanged only the visible rows
                // are queued.
                lastFirstVisible = firstVisible;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While the list is touched or flung the adapter is told to suspend notifications; on idle
        // they resume and one notifyDataSetChanged redraws the rows.
        FileListAdapter adapter = (FileListAdapter) view.getAdapter();

        if (adapter != null) {

            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setSuspendNotify(true);
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.setSuspendNotify(false);
                    adapter.notifyDataSetChanged();
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setSuspendNotify(true);
                    break;
            }
        }
    }

    /**
     * hasSelectedItems also rebuilds selectedItems, which the task reads later; operation is set
     * before the chooser so onActivityResult can run the copy.
     */
    public void onClickCopy(View view) {
        if (!hasSelectedItems()) {
            // No item been selected
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            operation = FileOperationTask.OPERATION_COPY;
            showDestinationChooser();
        }
    }

    /**
     * Same flow as copy, with the move operation read back in onActivityResult.
     */
    public void onClickMove(View view) {
        if (!hasSelectedItems()) {
            // No item been selected
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            operation = FileOperationTask.OPERATION_MOVE;
            showDestinationChooser();
        }
    }

    public void onClickDelete(View view) {
        if (!hasSelectedItems()) {
            // No item been selected
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            // Delete uses the current folder as both source and target, so the same folder is
            // reloaded afterwards; runOperation asks for confirmation first.
            if (pathHistory.size() > 0) {
                String path = pathHistory.get(pathHistory.size() - 1);
                operation = FileOperationTask.OPERATION_DELETE;
                runOperation(path, path);
            }
        }
    }

    public void onClickShare(View view) {
        if (!hasSelectedItems()) {
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            // Shares the list just rebuilt by hasSelectedItems.
            FileUtils.shareFiles(this, selectedItems);
        }
    }

    /**
     * Returns the current folder as "selected_path"; with an empty history the result intent
     * carries no extra.
     */
    public void onClickConfirmOK(View view) {

        Intent intent = new Intent();

        if (pathHistory.size() > 0){
            intent.putExtra("selected_path", pathHistory.get(pathHistory.size()-1));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns RESULT_CANCELED with an empty intent so the caller gets no path.
     */
    public void onClickConfirmCancel(View view) {

        Intent intent = new Intent();

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void initViews(){
        // Initialize the list view
        fileAdapter = new FileListAdapter(this, R.layout.file_item, fileItems);
        listView = (ListView) findViewById(R.id.listView_file_list);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The activity is its own scroll listener, driving thumbnail prefetch in onScroll.
        listView.setOnScrollListener(this);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenu.show();
            }
        });

        topMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.item_create_new_folder:
                        showCreateFolderDialog();
                        break;

                    case R.id.item_select_file:
                        setSelectionMode(true);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        
        // Initialize Swipe to refresh layout
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout_file_list);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh reloads the top folder and hides the swipe indicator at once, since the
        // load shows its own dialog.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (pathHistory.size() > 0){
                    // Reload current folder
                    loadFolder(pathHistory.get(pathHistory.size() - 1));
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadFolder(String path){
        // Starts a load only when none exists or the last one finished; otherwise the call is
        // ignored entirely, label and history included.
        if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)){
            loadTask = new LoadFolderTask();
            loadTask.execute(path);

            TextView textView = (TextView) findViewById(R.id.textView_current_path);
            // The label and history change before the load completes; the dialog's Cancel restores
            // both from loadedHistory.
            textView.setText(String.format(getResources().getString(R.string.text_current_path), path));

            // Pushes only when the path differs from the top: with top /a, loading /a adds nothing
            // and loading /a/b adds /a/b.
            if (pathHistory.size() == 0 || !path.equals(pathHistory.get(pathHistory.size() - 1))) {
                pathHistory.add(path);
            }
        }
    }

    /**
     * A null path means LoadFolderTask finished filling the list; a non-null path means a file
     * operation finished and names the folder to show next.
     */
    private void onFolderLoaded(String path){
        if (path == null){

            // Clearing loadTask lets the next loadFolder start a load straight away.
            loadTask = null;
            // Snapshots the history that matches the list now shown; a cancelled later load goes
            // back to this copy.
            loadedHistory = new ArrayList<>(pathHistory);

            // After a create, scrolls to the entry whose name equals the new folder's name;
            // otherwise returns to the top of the list.
            if (pendingFolderName != null){
                for (int i=0; i<fileItems.size(); i++){
                    if (fileItems.get(i).getName().equals(pendingFolderName)) {
                        // Select the folder we just created
                        listView.setSelection(i);
                        break;
                    }
                }
                pendingFolderName = null;

            } else {
                listView.setSelection(0);
            }

        } else {
            // Go to the destination folder

            operationTask = null;
            // Leaving selection mode clears every selected flag before the destination folder is
            // loaded and pushed onto the history.
            setSelectionMode(false);
            // After a copy to /x/, /x/ is loaded and pushed if it differs from the top, so Back
            // returns to the folder the copy started from.
            loadFolder(path);
        }
    }

    private void openItem(FileItem fileItem){

        // Local paths become file URIs; SMB paths are turned by toProxyUrl into a URL, and a null
        // result opens nothing.
        Uri uri = null;
        String path = fileItem.getPath();

        if (!FileManager.isSmbPath(path)){
            try {
                uri = Uri.fromFile(new File(fileItem.getPath()));
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return;
            }

        } else {
            // Replace the SMB path to stream server link
            path = fileManager.toProxyUrl(path);
            if (path == null){
                return;
            }

            uri = Uri.parse(path);
        }

        // Images open the image viewer with every image in the current folder and the tapped one's
        // index; an unmatched path leaves the index at 0.
        if (fileItem.getKind().equals("image")) {
            ArrayList<String> imagePathList = collectImagePaths();

            // To find out the index of the image
            int index = 0;
            for (int i = 0; i < imagePathList.size(); i++) {
                if (fileItem.getPath().equals(imagePathList.get(i))) {
                    index = i;
                    break;
                }
            }

            Intent intent = new Intent(this, ImageCollectionActivity.class);
            intent.putExtra("selected_index", index);
            intent.putStringArrayListExtra("image_path_list", imagePathList);
            startActivity(intent);

        } else if (fileItem.getKind().equals("video")) {
            // Videos get the file URI or the proxied URL directly, with no download.
            if (uri != null) {
                // Open video file with VLC player
                VideoPlayerActivity.start(this, uri, fileItem.getName());
            }

        } else if (fileItem.getKind().equals("other")) {
            // Other files are not opened

        } else {

            // Other kinds reached through an http URL are downloaded into the cache first; local
            // files go straight to a viewer.
            if (uri.toString().startsWith("http://")) {
                // Download the file and then open it

                String localRootPath = CustomApplication.getContext().getExternalCacheDir() + File.separator + "files/";
                String localPath = localRootPath + fileItem.getPath().replace(fileItem.getName(), "").replace("smb://", "");
                File localFile = new File(localPath + fileItem.getName());

                // A cached copy is reused when its size matches and it is no older than the remote
                // file; opening it takes the local file-URI branch.
                if (localFile.exists() && localFile.length() == fileItem.getSize() && localFile.lastModified() >= fileItem.getLastModified()) {
                    // There is a local cache file, so we open it directly
                    openItem(new FileItem(localFile));

                } else {
                    // Download the remote file
                    if (downloadTask == null || downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // One download at a time; a second tap while one runs is ignored.
                        downloadTask = new DownloadTask(fileItem);
                        downloadTask.execute(localPath);
                    }
                }

            } else {
                // Open other type file with other intent activity
                try {
                    // Asks any app that handles this MIME type to view the URI with read
                    // permission; with no such app the exception is logged and nothing opens.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, fileItem.getMimeType());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);

                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void showCreateFolderDialog(){

        // Prefills the default folder name; an empty name closes the dialog with no action.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.info_message_create_new_folder));
        dialog.setView(dialogView);

        final EditText input = (EditText) dialogView.findViewById(R.id.editText_input);
        input.setText(getResources().getString(R.string.value_new_folder));
        dialog.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if (!name.isEmpty()) {
                    operation = FileOperationTask.OPERATION_CREATE;
                    pendingFolderName = name;

                    // Name goes first and the current folder second, matching how the create
                    // branch reads its params; the task joins them with no separator added.
                    String path = pathHistory.get(pathHistory.size() - 1);
                    runOperation(name, path);
                }
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showRenameDialog(final FileItem fileItem){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.info_message_rename_file));
        dialog.setView(dialogView);
        final EditText input = (EditText) dialogView.findViewById(R.id.editText_input);
        // Prefilled with the current name; the old path and the new name are passed in that order
        // to the rename branch.
        input.setText(fileItem.getName());
        dialog.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if (!name.isEmpty()) {
                    operation = FileOperationTask.OPERATION_RENAME;
                    runOperation(fileItem.getPath(), name);
                }
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Move and copy are checked for a same-path or into-subfolder target, delete is confirmed
     * first, and create or rename go straight to the task; each refusal dialog's OK reopens the
     * chooser.
     */
    private void runOperation(final String source, final String target){
        if (operation.equals(FileOperationTask.OPERATION_MOVE) ||
            operation.equals(FileOperationTask.OPERATION_COPY)) {
            
            if (source.equals(target)) {
                // To prevent that source path equals to destination path

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.info_message_hint));
                dialog.setMessage(getResources().getString(R.string.info_message_same_path));
                dialog.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDestinationChooser();
                    }
                });

                dialog.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return;
            }

            // The contains test is only a first screen; the loop below refuses when the target
            // contains a selected folder's path, so from /a/ to /a/b/ a selected folder /a/b/ is
            // refused while a selected file /a/x is allowed.
            if (target.contains(source)) {
                // To prevent that destination path is a sub-folder of source path

                boolean hasSub = false;
                for (int i = 0; i < selectedItems.size(); i++) {
                    FileItem fileItem = selectedItems.get(i);
                    if (!fileItem.isRegularFile()) {
                        if (target.contains(fileItem.getPath())){
                            hasSub = true;
                            break;
                        }
                    }
                }
                if (hasSub){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getResources().getString(R.string.info_message_hint));
                    dialog.setMessage(getResources().getString(R.string.info_message_to_subfolder));
                    dialog.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDestinationChooser();
                        }
                    });

                    dialog.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    return;
                }
            }

        } else if (operation.equals(FileOperationTask.OPERATION_DELETE)){
            // Ask user whether to delete selected file(s)

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.info_message_hint));
            dialog.setMessage(getResources().getString(R.string.info_message_confirm_to_delete));
            dialog.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The task is created only on confirmation and uses the operation field as it
                    // is at that moment.
                    if (operationTask == null || operationTask.getStatus().equals(AsyncTask.Status.FINISHED)){
                        operationTask = new FileOperationTask(operation);
                        operationTask.execute(source, target);
                    }
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();
            return;
        }

        // One file operation at a time; a request while one runs is silently ignored.
        if (operationTask == null || operationTask.getStatus().equals(AsyncTask.Status.FINISHED)){
            operationTask = new FileOperationTask(operation);
            operationTask.execute(source, target);
        }
    }

    /**
     * The two locations map to device_type "local" and "dog"; DeviceViewActivity opens in
     * selection mode and its pick arrives in onActivityResult under DESTINATION_REQUEST_CODE.
     */
    private void showDestinationChooser(){

        // Show the location list
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.info_message_choose_path));
        String[] locations = {
                getResources().getString(R.string.value_location_local),
                getResources().getString(R.string.value_location_dog)};

        dialog.setItems(locations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(FileExplorerActivity.this, DeviceViewActivity.class);
                intent.putExtra("selection_mode", 1);

                if (which == 0){
                    intent.putExtra("device_type", "local");

                } else if (which == 1) {
                    intent.putExtra("device_type", "dog");
                }

                startActivityForResult(intent, DESTINATION_REQUEST_CODE);
            }
        });

        dialog.show();
    }

    /**
     * Collects image paths in list order so the index found in openItem matches this list.
     */
    private ArrayList<String> collectImagePaths() {

        ArrayList<String> imagePathList = new ArrayList<>();

        for (int i = 0; i < fileItems.size(); i++){
            FileItem fileItem = fileItems.get(i);
            if (fileItem.isRegularFile() && fileItem.getKind().equals("image")){
                imagePathList.add(fileItem.getPath());
            }
        }
        return imagePathList;
    }

    /**
     * Shows or hides the operation buttons, empties selectedItems and sets each item's checked
     * flag to the mode; leaving the mode also clears every selected flag.
     */
    private void setSelectionMode(boolean enable) {
        selectionMode = enable;
        int visibility = enable ? View.VISIBLE : View.GONE;

        findViewById(R.id.layout_file_operation_buttons).setVisibility(visibility);
        selectedItems.clear();

        for (int i = 0; i < fileItems.size(); i++) {
            FileItem fileItem = fileItems.get(i);
            fileItem.setChecked(enable);
            if (!enable){
                fileItem.setSelected(false);
            }
        }

        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Flips only the item's flag; selectedItems is rebuilt later by hasSelectedItems.
     */
    private void toggleItemSelection(FileItem fileItem) {
        fileItem.setSelected(!fileItem.isSelected());
        fileAdapter.notifyDataSetChanged();
    }

    private void showConfirmButtons() {
        findViewById(R.id.layout_confirm_buttons).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds selectedItems from the flags on every call, so each operation acts on the current
     * selection.
     */
    private boolean hasSelectedItems() {
        selectedItems.clear();

        for (FileItem fileItem : fileItems){
            if (fileItem.isSelected()) {
                selectedItems.add(fileItem);
            }
        }
        return selectedItems.size() > 0;
    }

    /**
     * Result 0 means the list may be shown, 1 that the load was cancelled, and -1 that a Samba
     * login was requested; only 0 replaces the list.
     */
    private class LoadFolderTask extends AsyncTask<String, Void, Integer> {   // <params, progress, result>

        private ArrayList<FileItem> loadedItems;
        private String currentPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared dialog with a non-cancelable spinner whose only exit is the
            // Cancel button.
            progressDialog = new ProgressDialog(FileExplorerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.info_message_loading));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.button_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling clears loadTask, so a later loadFolder call can start a new load
                    // immediately. The history and the label go back to the folder still shown.
                    loadTask.cancel(true);
                    loadTask = null;
                    pathHistory = new ArrayList<>(loadedHistory);
                    if (pathHistory.size() > 0) {
                        TextView textView = (TextView) findViewById(R.id.textView_current_path);
                        textView.setText(String.format(getResources().getString(R.string.text_current_path),
                                pathHistory.get(pathHistory.size() - 1)));
                    }
                    dialog.dismiss();
                }
            });

            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            currentPath = params[0];
            FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
            // pathOnlyMode is passed to listFiles so path-only browsing lists accordingly.
            loadedItems = fileManager.listFiles(currentPath, pathOnlyMode, errorHolder);

            // Cancellation is checked after listing, so a cancelled load still waits for listFiles
            // before its result is dropped.
            if (isCancelled()) {
                return 1;

            } else {
                // An SMB listing whose error message contains "Logon failure" opens the login
                // screen; returning -1 keeps the old list and onActivityResult reloads after
                // login.
                if (errorHolder.message != null &&
                    FileManager.isSmbPath(currentPath) &&
                    errorHolder.message.contains("Logon failure")) {
                    // Show authentication UI

                    Intent intent = new Intent(FileExplorerActivity.this, SambaAuthActivity.class);
                    startActivityForResult(intent, AUTHENTICATION_REQUEST_CODE);
                    return -1;
                }

                // Normal case
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog closes for every result; for a non-zero result loadTask stays set, but
            // its finished status lets the next loadFolder start.
            progressDialog.dismiss();

            if (result == 0){
                // It's okay to show result
                fileAdapter.clear();

                // A null listing leaves the list empty after the clear.
                if (loadedItems != null){
                    for (FileItem item : loadedItems) {
                        fileAdapter.add(item);
                    }
                }

                // Marks the load complete: clears loadTask, snapshots history and sets the scroll
                // position.
                onFolderLoaded(null);
            }
        }
    }

    /**
     * Copies one remote file into the cache through fileManager.copyFile, acting as its progress
     * listener, then opens the copy.
     */
    private class DownloadTask extends AsyncTask<String, Long, Integer> implements ProgressListener {

        private FileItem item;
        private FileItem downloadedFile;

        DownloadTask(FileItem item) {
            this.item = item;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FileExplorerActivity.this);
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(FileExplorerActivity.this, R.drawable.custom_progress_drawable));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getResources().getString(R.string.info_message_file_operation_download));
            // The bar counts kilobytes, matching the division in onProgressUpdate.
            progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
            progressDialog.setMessage(item.getName());
            // The maximum stays 0 until the first progress report sets the file size.
            progressDialog.setMax(0);
            progressDialog.setProgress(0);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.button_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                    dialog.dismiss();
                }
            });

            progressDialog.show();
        }

        protected Integer doInBackground(String... param) {
            String localPath = param[0];
            // copyFile returns an item for the copy or null on failure, mapped to 0 or -1.
            downloadedFile = fileManager.copyFile(this, item.getPath(), localPath);
            return (downloadedFile != null) ? 0 : -1;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result == 0) {
                // The downloaded item is a local file, so openItem takes the file-URI branch and
                // hands it to a viewer.
                openItem(downloadedFile);
            } else {
                Toast.makeText(FileExplorerActivity.this, getResources().getString(R.string.error_message_failed_to_download_file), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Bytes become kilobytes by integer division, so 1536 bytes shows as 1 KB; the total sets
         * the maximum and the second value is added to the bar on each update.
         */
        protected void onProgressUpdate(Long[] values) {
            long total = values[0] / 1024;
            long copiedKb = values[1] / 1024;
            progressDialog.setMax((int) total);
            progressDialog.incrementProgressBy((int)copiedKb);
        }

        @Override
        public void onProgress(long total, long progress) {
            // fileManager reports on the worker thread; publishProgress forwards the pair to
            // onProgressUpdate on the UI thread.
            publishProgress(total, progress);
        }
    }
    
    /**
     * Runs one create or rename, or walks selectedItems for copy, move or delete, counting results
     * and reporting progress through the shared dialog.
     */
    private class FileOperationTask extends AsyncTask<String, Long, Integer> implements ProgressListener {

        /**
         * These names are the values of the activity's operation field and the labels of this
         * task's switches.
         */
        static final String OPERATION_MOVE = "Move";
        static final String OPERATION_COPY = "Copy";
        static final String OPERATION_DELETE = "Delete";
        static final String OPERATION_CREATE = "Create";
        static final String OPERATION_RENAME = "Rename";
        
        /**
         * total is fixed before the walk; done also counts folders deleted by move or delete, and
         * failed is the share of done that failed.
         */
        private int total;        // total number of files
        private int done;         // number of files been processed
        private int failed;       // number of failed files
        private String title;
        private String operation;
        /**
         * The folder the selection was made in; it is stripped from each item's parent path to
         * rebuild the same layout under targetPath.
         */
        private String sourceRoot;
        /**
         * The destination root for batch operations, or the folder holding a created or renamed
         * entry; onPostExecute passes it to onFolderLoaded to show.
         */
        private String targetPath;
        /**
         * Name of the file being processed, shown as the dialog message on each progress update.
         */
        private String currentName;

        FileOperationTask (String operation){
            this.operation = operation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FileExplorerActivity.this);
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(FileExplorerActivity.this, R.drawable.custom_progress_drawable));
            progressDialog.setCancelable(false);

            // Batch operations get a titled horizontal bar, copy and move in KB; create and rename
            // only show a spinner.
            switch (operation){
                case OPERATION_COPY:
                    title = getResources().getString(R.string.info_message_file_operation_copy);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(title);
                    progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
                    break;

                case OPERATION_MOVE:
                    title = getResources().getString(R.string.info_message_file_operation_move);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(title);
                    progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
                    break;

                case OPERATION_DELETE:
                    title = getResources().getString(R.string.info_message_file_operation_delete);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(title);
                    break;

                case OPERATION_CREATE:
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;

                case OPERATION_RENAME:
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;

                default:
                    break;
            }

            // Message and counters start empty; the bar is filled from onProgressUpdate.
            progressDialog.setMessage("");
            progressDialog.setMax(0);
            progressDialog.setProgress(0);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.button_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            operationTask.cancel(true);
                            operationTask = null;
                            dialog.dismiss();
                        }
                    });

            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // For "/sdcard/Docs/" and "New" makeDirs receives "/sdcard/Docs/New".
            if (operation.equals(OPERATION_CREATE)){
                String name = params[0];
                targetPath = params[1];

                return (fileManager.makeDirs(targetPath + name)) ? 0 : -1;

            } else if (operation.equals(OPERATION_RENAME)) {
                String oldPath = params[0];
                String newName = params[1];
                // A trailing separator is dropped so lastIndexOf finds the parent: "/a/b/dir/"
                // gives "/a/b/dir", then targetPath "/a/b/" and new path "/a/b/" + newName.
                if (oldPath.endsWith(File.separator)) {
                    oldPath = oldPath.substring(0, oldPath.length() - 1);
                }
                targetPath = oldPath.substring(0, oldPath.lastIndexOf(File.separator) + 1);

                return (fileManager.renameFile(oldPath, targetPath + newName)) ? 0 : -1;

            } else {
                // Counts every file in the selection first so the dialog has a total.
                total = countItems();
                progressDialog.setMax(total);
                progressDialog.setProgress(0);

                sourceRoot = params[0];
                targetPath = params[1];

                // Returning 1 stops the walk when cancelled; folders are walked first and, for
                // move or delete, removed only after their contents.
                for (int i = 0; i < selectedItems.size(); i++) {
                    FileItem fileItem = selectedItems.get(i);

                    if (fileItem.isRegularFile()) {
                        if (processFile(fileItem) == 1) {
                            return 1;
                        }
                    } else {
                        if (processFolder(fileItem) == 1) {
                            return 1;
                        }
                        // The selected folder itself is deleted after its contents and counted as
                        // one more done item.
                        if (operation.equals(OPERATION_MOVE) || operation.equals(OPERATION_DELETE)) {
                            boolean success = fileManager.deleteFile(this, fileItem.getPath());
                            if (success) {
                                recordItem(fileItem);   // to record that it's done deleting the folder

                            } else {
                                recordItem(null);
                            }
                        }
                    }
                }
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On success the folder holding the new or renamed entry is loaded; on failure a toast
            // shows and the list stays as it was.
            if (operation.equals(OPERATION_CREATE)){
                if (result == 0){
                    onFolderLoaded(targetPath);

                } else {
                    Toast.makeText(FileExplorerActivity.this, getResources().getString(R.string.error_message_failed_to_create_new_folder), Toast.LENGTH_SHORT).show();
                }

            } else if (operation.equals(OPERATION_RENAME)) {
                if (result == 0){
                    onFolderLoaded(targetPath);

                } else {
                    Toast.makeText(FileExplorerActivity.this, getResources().getString(R.string.error_message_failed_to_rename_file), Toast.LENGTH_SHORT).show();
                }

            } else {
                // Only a finished walk reports counts: done 5 with failed 1 shows "4 succeeded / 1
                // failed" and then loads the target folder.
                if (result == 0) {
                    Toast.makeText(FileExplorerActivity.this,
                            String.format("%d succeeded / %d failed", done-failed, failed),
                            Toast.LENGTH_SHORT).show();

                    onFolderLoaded(targetPath);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long[] values) {

            // The message follows currentName, set by processFile just before each file.
            progressDialog.setMessage(currentName);

            if (operation.equals(OPERATION_COPY) || operation.equals(OPERATION_MOVE)){
                // Copying the third of ten files shows the operation title with "( 3 / 10 )".
                progressDialog.setTitle(String.format("%s ( %d / %d )", title, done+1, total));

                long totalKb = values[0] / 1024;
                long doneKb = values[1] / 1024;

                // A report with 0 KB copied marks a new file: the maximum resets to its size in
                // KB; later reports add their copied KB to the bar.
                if (doneKb == 0){
                    progressDialog.setMax((int)totalKb);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.incrementProgressBy((int) doneKb);
                }

            } else {
                // Delete shows done out of total rather than bytes.
                progressDialog.setMax(total);
                progressDialog.setProgress(done);
            }
        }

        @Override
        public void onProgress(long total, long progress) {
            publishProgress(total, progress);
        }

        /**
         * A null item counts as a failure; either way done grows by one.
         */
        private void recordItem(FileItem item) {
            done += 1;
            if (item == null) {
                failed += 1;
            }
        }

        /**
         * Returns 1 only when cancelled, so callers stop the walk; otherwise the file is copied,
         * deleted or both, and counted once.
         */
        private int processFile(FileItem fileItem) {
            if (isCancelled()) {
                return 1;
            } else {
                currentName = fileItem.getName();
                String sourcePath = fileItem.getPath();
                FileItem targetFileItem = null;

                if (operation.equals(OPERATION_COPY) || operation.equals(OPERATION_MOVE)) {
                    String destinationPath = targetPath;
                    if (sourceRoot != null) {
                        // With sourceRoot "/s/", targetPath "/t/" and file "/s/d/e/f.txt", the
                        // parent "/s/d/e/" minus "/s/" is "d/e/", so the copy goes to "/t/d/e/".
                        destinationPath += sourcePath.substring(0, sourcePath.lastIndexOf(File.separator) + 1).replace(sourceRoot, "");
                    }
                    targetFileItem = fileManager.copyFile(this, sourcePath, destinationPath);
                }

                if (operation.equals(OPERATION_DELETE)) {
                    if (fileManager.deleteFile(this, sourcePath)) {
                        targetFileItem = fileItem;
                    } else {
                        targetFileItem = null;
                    }
                }

                // Move is copy then delete; when the source and the copy share a parent folder the
                // source is kept, and a failed delete counts the file as failed.
                if (operation.equals(OPERATION_MOVE) && targetFileItem != null) {
                    if (!fileItem.getPath().replace(fileItem.getName(), "").equals(targetFileItem.getPath().replace(targetFileItem.getName(), ""))) {
                        if (!fileManager.deleteFile(this, sourcePath)) {
                            targetFileItem = null;
                        }
                    }
                }

                recordItem(targetFileItem);
                return 0;
            }
        }

        /**
         * Walks a folder depth-first with the same cancel rule as processFile; for move or delete
         * each subfolder is removed after its contents.
         */
        private int processFolder(FileItem fileItem) {
            if (isCancelled()) {
                return 1;
            } else {
                FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                ArrayList<FileItem> subItems = fileManager.listFiles(fileItem.getPath(), false, errorHolder);
                // subItems is read with no null check, so listFiles must return a list here even
                // when it records an error.
                for (int j = 0; j < subItems.size(); j++) {

                    FileItem subFileItem = subItems.get(j);
                    if (subFileItem.isRegularFile()) {

                        if (processFile(subFileItem) == 1) {
                            return 1;
                        }

                    } else {
                        if (processFolder(subFileItem) == 1) {
                            return 1;
                        }

                        if (operation.equals(OPERATION_MOVE) || operation.equals(OPERATION_DELETE)){
                            boolean success = fileManager.deleteFile(this, subFileItem.getPath());
                            if (success){
                                recordItem(subFileItem);   // to record that it's done deleting the folder
                            } else {
                                recordItem(null);
                            }
                        }
                    }
                }

                // Create this folder data

                if (operation.equals(OPERATION_COPY) || operation.equals(OPERATION_MOVE)) {
                    String sourcePath = fileItem.getPath();
                    String destinationPath = targetPath + sourcePath.substring(0, sourcePath.lastIndexOf(File.separator) + 1).replace(sourceRoot, "");
                    fileManager.makeDirs(destinationPath);
                }
                return 0;
            }
        }

        /**
         * A regular file counts 1 and a folder counts what countFiles reports for it; the sum is
         * the progress total.
         */
        private int countItems() {
            int count = 0;
            for (int i = 0; i < selectedItems.size(); i++) {
                FileItem fileItem = selectedItems.get(i);
                if (fileItem.isRegularFile()) {
                    count += 1;
                } else {
                    FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                    count += fileManager.countFiles(fileItem.getPath(), errorHolder);
                }
            }
            return count;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable;
     * messages are ignored once it is gone or finishing.
     */
    private static final class ActivityHandler extends Handler {
        
        private static WeakReference<FileExplorerActivity> activityRef;

        ActivityHandler(FileExplorerActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FileExplorerActivity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()){

                switch (msg.what) {

                    case MESSAGE_DISK_EVENT:
                        // Only a screen that started on an SMB folder, history entry 0, closes on
                        // a disk event; local browsing stays open.
                        if (FileManager.isSmbPath(activity.pathHistory.get(0))){
                            // Leave when browsing a Samba share
                            activity.finish();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
