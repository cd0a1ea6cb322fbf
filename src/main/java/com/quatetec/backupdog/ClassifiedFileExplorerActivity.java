/*
 * Lists the images or videos found under the folder passed in the launching Intent, in two tabs,
 * each with its own grid, adapter and item list; mediaType picks which tab's list and adapter
 * every callback uses. LoadFilesTask walks the folder tree on a background thread and hands the
 * matching files to the adapter on the UI thread. A long click turns on selection mode, which
 * shows the operation buttons. Copy and Move first go through a destination picker whose answer
 * arrives in onActivityResult, while Delete asks for confirmation; FileOperationTask then works
 * through selectedItems, which hasSelection refills before each operation, and reloads the list
 * when it is done. The scroll listener queues thumbnails near the visible rows and drops those far
 * away, and both tasks share a single progressDialog field.
 */
package com.quatetec.backupdog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetec.backupdog.adapter.FileListAdapter;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * The activity is the listener for clicks, long clicks and scrolls on both grids and for tab
 * changes, so each callback tells the grids apart through mediaType or through the adapter's
 * subclass.
 */
public class ClassifiedFileExplorerActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TabHost.OnTabChangeListener {
    private TabHost tabHost;
    /**
     * 0 means images and 1 means videos; it chooses the list, the adapter and the scan mode, and
     * only showImages and showVideos set it.
     */
    private int mediaType;
    /**
     * The first visible position seen in the last onScroll call for each grid; comparing it with
     * the new one tells whether the grid moved up or down.
     */
    private int imageScrollPos, videoScrollPos;
    /**
     * currentPath is the root that every reload scans again and the destination used for Delete;
     * pendingOperation is "Copy", "Move" or "Delete", set by the button handlers and read by
     * runOperation.
     */
    private String currentPath, pendingOperation;
    private boolean selectionMode = false;
    /**
     * At most one task of each kind runs at a time: startLoad and runOperation start a new one
     * only when the field is null or its task has finished.
     */
    private LoadFilesTask loadTask;
    private FileOperationTask operationTask;
    private FileManager fileManager = new FileManager();
    private FileListAdapter.ImageAdapter imageAdapter;
    private FileListAdapter.VideoAdapter videoAdapter;
    private ArrayList<FileItem> imageItems = new ArrayList<>();
    private ArrayList<FileItem> videoItems = new ArrayList<>();
    /**
     * Rebuilt from the current tab's list by hasSelection each time an operation button is
     * pressed; FileOperationTask reads it on its worker thread.
     */
    private ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * Paths of the image list in scan order, rebuilt with it, so an index into this list matches
     * the grid position passed to ImageCollectionActivity.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Each task's onPreExecute replaces this with its own dialog, so it always holds the dialog of
     * the most recently started task.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classified_file_explorer);

        Intent intent = getIntent();
        currentPath = intent.getStringExtra("path");

        initViews();
        // The thumbnail threads start once here and stop in onDestroy, so both grids can queue
        // thumbnails for the whole life of the screen.
        imageAdapter.startThumbnailThread();
        videoAdapter.startThumbnailThread();

        // show_type 0 opens the image tab and 1 opens the video tab; any other value leaves the
        // image tab showing but scans nothing until a tab change or a refresh.
        int mediaType = intent.getIntExtra("show_type", 0);

        // initViews selects the image tab before it registers the tab listener, so no onTabChanged
        // fires for that first tab and showImages must be called here; switching to "video" does
        // fire it, and that call loads the videos.
        if (mediaType == 0) {
            showImages();

        } else if (mediaType == 1) {
            tabHost.setCurrentTabByTag("video");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        imageAdapter.stopThumbnailThread();
        videoAdapter.stopThumbnailThread();

        // A scan or file operation still running is cancelled, as its Cancel button does, and its
        // dialog closes with the screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (operationTask != null) {
            operationTask.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one chooseDestination() uses. Only a confirmed pick continues the
        // Copy or Move that is waiting in pendingOperation; a screen made anew while the picker
        // was open has none waiting.
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (pendingOperation != null)) {
            // The picker returns its folder as "selected_path". With a null source, processItem
            // puts every file, including those found inside selected folders, straight into that
            // folder.
            String destinationPath = intent.getStringExtra("selected_path");
            runOperation(null, destinationPath);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Back first leaves selection mode and is consumed; only a Back press outside
            // selection mode reaches the default handling.
            if (selectionMode) {
                setSelectionMode(false);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTabChanged(String tabName) {
        // This runs before showImages or showVideos changes mediaType, so it clears the checks on
        // the tab being left.
        setSelectionMode(false);

        switch (tabName) {
            case "image":
                // The video content, child 1, slides out to the right while the image content
                // slides in from the left; the video case below mirrors this.
                tabHost.getTabContentView().getChildAt(1).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
                tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));

                showImages();
                break;

            case "video":
                tabHost.getTabContentView().getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));
                tabHost.getCurrentView().startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));

                showVideos();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used as an index into the current tab's list; a null list, for an
        // unknown mediaType, ignores the click.
        ArrayList<FileItem> currentItems = currentItems();

        if (currentItems == null) {
            return;
        }

        FileItem item = currentItems.get(position);

        if (selectionMode) {
            //Multiple selection mode
            toggleSelection(item);

        } else {
            //Single selection mode
            if (item.isRegularFile()) {
                openItem(item);
            } else {
                // A folder is scanned in the current mode, but currentPath stays the same, so a
                // pull-to-refresh or a finished operation scans the original root again.
                startLoad(item.getPath(), mediaType);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Each long click flips selection mode: it returns false when turning the mode on and true
        // when turning it off.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            setSelectionMode(true);
            return false;
        }

        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }

        // Both grids hold FileListAdapter subclasses, so the cast holds for either grid, and the
        // subclass tells which stored scroll position applies.
        FileListAdapter adapter = (FileListAdapter) view.getAdapter();

        if (adapter == null) {
            return;
        }

        int position;
        int scrollPos = 0;

        if (adapter instanceof FileListAdapter.ImageAdapter) {
            scrollPos = imageScrollPos;

        } else if (adapter instanceof FileListAdapter.VideoAdapter) {
            scrollPos = videoScrollPos;
        }

        int count = adapter.getCount();

        //Loading thumbnails for current items
        for (position = firstVisibleItem + visibleItemCount; position >= firstVisibleItem; position--) {
            if ((position >= 0) && (position < count)) {
                adapter.queueThumbnail(adapter.getItem(position), true);
            }
        }

        //Scrolling down
        if (scrollPos < firstVisibleItem) {
            position = firstVisibleItem + visibleItemCount + 50;

            if (position >= count) {
                position = count - 1;
            }

            int index = firstVisibleItem + visibleItemCount;

            //Loading a bunch of items
            while (index <= position) {
                FileItem item = adapter.getItem(index);
                adapter.queueThumbnail(item, false);
                index++;
            }

            //Removing a bunch of previous items
            position = firstVisibleItem - 50;
            index = position;

            while ((index < position + 4) && (index >= 0) && (index <= count - 1)) {
                FileItem item = adapter.getItem(index);
                item.setThumbnail(null);
                adapter.removePending(item);
                index++;
            }

        //Scrolling up
        } else if (scrollPos > firstVisibleItem) {
            // Moving up mirrors the case above. With first 30 the limit 30 - 50 is clamped to 0,
            // so items 30 down to 0 are queued.
            position = firstVisibleItem - 50;

            if (position < 0) {
                position = 0;
            }

            int index = firstVisibleItem;

            //Loading a bunch of previous items
            while (index >= position) {
                FileItem item = adapter.getItem(index);
                adapter.queueThumbnail(item, false);
                index--;
            }

            //Removing a bunch of subsequent items
            position = firstVisibleItem + visibleItemCount + 50;
            index = position;

            while ((index > position - 4) && (index >= 0) && (index <= count - 1)) {
                FileItem item = adapter.getItem(index);
                item.setThumbnail(null);
                adapter.removePending(item);
                index--;
            }
        }

        // The current first position is stored for the grid that scrolled, ready for the next
        // direction check.
        if (adapter instanceof FileListAdapter.ImageAdapter) {
            imageScrollPos = firstVisibleItem;

        } else if (adapter instanceof FileListAdapter.VideoAdapter) {
            videoScrollPos = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        FileListAdapter adapter = currentAdapter();

        if (adapter == null) {
            return;
        }

        // While the grid moves, adapter notifications are held back; once it is idle they resume
        // and a single refresh shows the thumbnails that finished during the scroll. The adapter
        // comes from mediaType, not from the view that scrolled.
        if (scrollState == SCROLL_STATE_IDLE) {
            adapter.setSuspendNotify(false);
            adapter.notifyDataSetChanged();

        } else if (scrollState == SCROLL_STATE_FLING) {
            adapter.setSuspendNotify(true);

        } else {
            adapter.setSuspendNotify(true);
        }
    }

    public void onClickCopy(View view) {
        // hasSelection also fills selectedItems, which the copy later reads; the destination comes
        // back through onActivityResult.
        if (!hasSelection()) {
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            pendingOperation = "Copy";
            chooseDestination();
        }
    }

    public void onClickMove(View view) {
        if (!hasSelection()) {
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            pendingOperation = "Move";
            chooseDestination();
        }
    }

    public void onClickDelete(View view) {
        if (!hasSelection()) {
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            // Delete needs no picker; currentPath becomes the task's targetPath, and runOperation
            // shows the confirmation first.
            pendingOperation = "Delete";
            runOperation(null, currentPath);
        }
    }

    public void onClickShare(View view) {
        if (!hasSelection()) {
            Toast.makeText(this, getResources().getString(R.string.error_message_no_item_selected), Toast.LENGTH_SHORT).show();
        } else {
            // selectedItems was filled by the hasSelection call just above.
            FileUtils.shareFiles(this, selectedItems);
        }
    }

    private void initViews() {
        // Each adapter is built over the activity's own item list, and the click, long-click and
        // scroll listeners of both grids all point back to this activity.
        imageAdapter = new FileListAdapter.ImageAdapter(ClassifiedFileExplorerActivity.this, R.layout.image_item, imageItems);
        GridView gridView = (GridView) findViewById(R.id.gridView_image_list);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(ClassifiedFileExplorerActivity.this);
        gridView.setOnItemLongClickListener(ClassifiedFileExplorerActivity.this);
        gridView.setOnScrollListener(ClassifiedFileExplorerActivity.this);

        videoAdapter = new FileListAdapter.VideoAdapter(ClassifiedFileExplorerActivity.this, R.layout.video_item, videoItems);
        gridView = (GridView) findViewById(R.id.gridView_video_list);
        gridView.setAdapter(videoAdapter);
        gridView.setOnItemClickListener(ClassifiedFileExplorerActivity.this);
        gridView.setOnItemLongClickListener(ClassifiedFileExplorerActivity.this);
        gridView.setOnScrollListener(ClassifiedFileExplorerActivity.this);

        tabHost = (TabHost) findViewById(R.id.tabHost_media_type);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("image").setIndicator(getResources().getString(R.string.button_image), null);
        tabSpec.setContent(R.id.tab_image);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("video").setIndicator(getResources().getString(R.string.button_video), null);
        tabSpec.setContent(R.id.tab_video);
        tabHost.addTab(tabSpec);

        // Clearing the transformation method removes any transformation of the title text, such as
        // all caps, so the tab titles show as written in the resources.
        for (int idx = 0; idx < tabHost.getTabWidget().getChildCount(); idx++) {
            TextView textView = (TextView) tabHost.getTabWidget().getChildAt(idx).findViewById(android.R.id.title);
            textView.setTransformationMethod(null);
            textView.setTextSize(16);
        }
        // The tab is chosen before the listener is set, so this selection does not call
        // onTabChanged.
        tabHost.setCurrentTabByTag("image");
        tabHost.setOnTabChangedListener(ClassifiedFileExplorerActivity.this);

        final SwipeRefreshLayout imageRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_image);
        imageRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        imageRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        imageRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the adapter makes showImages see a count of 0 and scan again; the swipe
                // spinner stops at once because the scan shows its own progress dialog.
                imageAdapter.clear();
                showImages();
                imageRefreshLayout.setRefreshing(false);
            }
        });
        final SwipeRefreshLayout videoRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_video);
        videoRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        videoRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        videoRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                videoAdapter.clear();
                showVideos();
                videoRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * A local path becomes a file Uri, and an SMB path becomes the proxy URL from fileManager; if
     * there is no proxy URL, nothing opens. Images open through the path list instead, so the Uri
     * is used only for videos and other kinds.
     */
    private void openItem(FileItem item) {
        Uri uri = null;
        String itemPath = item.getPath();

        if (!FileManager.isSmbPath(itemPath)) {
            try {
                File file = new File(itemPath);
                uri = Uri.fromFile(file);

            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }

        } else {
            String proxyUrl = fileManager.toProxyUrl(item.getPath());

            if (proxyUrl == null) {
                return;
            }
            uri = Uri.parse(proxyUrl);
        }

        if (item.getKind().equals("image")) {
            //Looking for selected image in list
            int currentIndex = 0;

            for (int index = 0; index < imagePaths.size(); index++) {
                String filePath = imagePaths.get(index);

                if (item.getPath().equals(filePath)) {
                    currentIndex = index;
                    break;
                }
            }

            Intent intent = new Intent(ClassifiedFileExplorerActivity.this, ImageCollectionActivity.class);
            intent.putExtra("selected_index", currentIndex);
            intent.putStringArrayListExtra("image_path_list", imagePaths);
            startActivity(intent);

        } else if (item.getKind().equals("video")) {
            if (uri != null) {
                // Videos play in the VideoPlayerActivity from the VLC library, titled with the
                // item name.
                VideoPlayerActivity.start(this, uri, item.getName());
            }

        } else {
            // Any other kind goes to whichever app handles its MIME type, with read permission
            // granted on the Uri.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, item.getMimeType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * A null path marks the end of a scan. Any other path marks the end of a file operation, which
     * leaves selection mode and scans currentPath again; the path's own value is not used for that
     * scan.
     */
    private void onTaskFinished(String path) {
        if (path == null) {
            //Loading
            loadTask = null;
        } else {
            operationTask = null;
            setSelectionMode(false);

            //Refreshing page
            startLoad(currentPath, mediaType);
        }
    }

    private void startLoad(String path, int mediaType) {
        // If a scan is still running, the request is dropped, not queued.
        if ((loadTask == null) || (loadTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            //Loading
            loadTask = new LoadFilesTask();
            loadTask.setMode(mediaType);
            loadTask.execute(path);
        }
    }

    private void showImages() {
        mediaType = 0;

        // A tab that already has items is shown as it is, so changing tabs scans only a tab that
        // is still empty.
        if (imageAdapter.getCount() == 0) {
            startLoad(currentPath, mediaType);
        }
    }

    private void showVideos() {
        mediaType = 1;

        if (videoAdapter.getCount() == 0) {
            startLoad(currentPath, mediaType);
        }
    }

    private ArrayList<FileItem> currentItems() {
        if (mediaType == 0) {
            return imageItems;

        } else if (mediaType == 1) {
            return videoItems;

        } else {
            return null;
        }
    }

    private FileListAdapter currentAdapter() {
        if (mediaType == 0) {
            return imageAdapter;

        } else if (mediaType == 1) {
            return videoAdapter;

        } else {
            return null;
        }
    }

    /**
     * selectedItems is cleared and refilled from the current tab's items each time, and the method
     * returns false when none is selected or the list is null.
     */
    private boolean hasSelection() {
        selectedItems.clear();
        ArrayList<FileItem> items = currentItems();

        if (items != null) {
            for (FileItem item : items) {
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }
        }

        return selectedItems.size() > 0;
    }

    private void runOperation(final String source, final String destination) {
        // Delete starts only after the user confirms. The running-task check sits inside the OK
        // handler, so a task that started while the dialog was open blocks the new one.
        if (pendingOperation.equals("Delete")) {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
            confirmBuilder.setTitle(getResources().getString(R.string.info_message_hint));
            confirmBuilder.setMessage(getResources().getString(R.string.info_message_confirm_to_delete));
            confirmBuilder.setPositiveButton(getResources().getString(R.string.button_confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if ((operationTask == null) || (operationTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        operationTask = new FileOperationTask(pendingOperation);
                        operationTask.execute(source, destination);
                    }
                }
            });
            confirmBuilder.setNegativeButton(getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmBuilder.show();

        } else {
            // Copy and Move start at once; if an operation is still running, the request is
            // dropped without notice.
            if ((operationTask == null) || (operationTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                //Copying or moving
                operationTask = new FileOperationTask(pendingOperation);
                operationTask.execute(source, destination);
            }
        }
    }

    private void toggleSelection(FileItem item) {
        // Only the item's flag and a redraw change here; selectedItems is rebuilt later by
        // hasSelection.
        item.setSelected(!item.isSelected());

        FileListAdapter adapter = currentAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turning the mode on or off sets the checked flag on every item of the current tab, and
     * turning it off also clears all selections. The operation buttons follow the mode even when
     * the list is null.
     */
    private void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        int visibility = enabled ? View.VISIBLE : View.GONE;

        findViewById(R.id.layout_file_operation_buttons).setVisibility(visibility);

        int position;
        ArrayList<FileItem> items = currentItems();

        if (items == null) {
            return;
        }

        for (position = 0; position < items.size(); position++) {
            FileItem item = items.get(position);
            item.setChecked(enabled);

            if (!enabled) {
                item.setSelected(false);
            }
        }

        FileListAdapter adapter = currentAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void chooseDestination() {
        AlertDialog.Builder listBuilder = new AlertDialog.Builder(this);
        listBuilder.setTitle(getResources().getString(R.string.info_message_choose_path));

        // Choice 0 opens DeviceViewActivity for the local device and choice 1 for the "dog"
        // device, both with selection_mode 1 and request code 1, which onActivityResult checks.
        String[] items = { getResources().getString(R.string.value_location_local), getResources().getString(R.string.value_location_dog) };
        listBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ClassifiedFileExplorerActivity.this, DeviceViewActivity.class);
                intent.putExtra("selection_mode", 1);

                if (which == 0) {
                    //Local device
                    intent.putExtra("device_type", "local");
                } else if (which == 1) {
                    //Backup dog device
                    intent.putExtra("device_type", "dog");
                }

                startActivityForResult(intent, 1);
            }
        });
        listBuilder.show();
    }

    /**
     * Scans one folder tree on a worker thread and, on the UI thread, replaces the contents of the
     * tab that asked for the scan.
     */
    private class LoadFilesTask extends AsyncTask<String, Void, Void> {
        /**
         * Fixed before execute, so the results go to the tab that started the scan even if the
         * user has changed tabs since.
         */
        private int mode;
        private ArrayList<FileItem> images, videos;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by Back or by touching outside it; only its Cancel
            // button stops the scan. A cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, so the grid keeps its old contents.
            progressDialog = new ProgressDialog(ClassifiedFileExplorerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.info_message_loading));
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadTask.cancel(true);
                    loadTask = null;
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... args) {
            // New lists for each run; they are filled on the worker thread and read only in
            // onPostExecute.
            images = new ArrayList<>();
            videos = new ArrayList<>();

            scanDirectory(args[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The list for mode 0 is replaced together with imagePaths, keeping the two in the
            // same order for openItem.
            if (mode == 0) {
                imageAdapter.clear();
                imagePaths.clear();

                for (FileItem item : images) {
                    imageAdapter.add(item);
                    imagePaths.add(item.getPath());
                }

            } else if (mode == 1) {
                videoAdapter.clear();

                for (FileItem item : videos) {
                    videoAdapter.add(item);
                }
            }

            onTaskFinished(null);
        }

        private void setMode(int mode) {
            this.mode = mode;
        }

        /**
         * Walks the tree depth first through canonical paths and skips hidden folders, the root
         * included. Cancellation is checked before each entry, and only files whose kind matches
         * mode are kept.
         */
        private void scanDirectory(String path) {
            File currentDir = new File(path);

            if (currentDir.isDirectory() && !currentDir.isHidden()) {
                File files[] = currentDir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        //Check if the task is cancelled
                        if (isCancelled()) return;

                        String filePath;

                        try {
                            //Get canonical path
                            filePath = file.getCanonicalPath();
                        } catch (IOException e) {
                            //Fall back to the given path
                            e.printStackTrace();
                            filePath = file.getPath();
                        }

                        if (file.isDirectory()) {
                            scanDirectory(filePath);

                        } else {
                            FileItem item = new FileItem(file);
                            //Add items into current list
                            if (item.getKind().equals("image") && (mode == 0)) {
                                //Add image item into images list
                                images.add(item);
                            } else if (item.getKind().equals("video") && (mode == 1)) {
                                //Add video item into videos list
                                videos.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs Copy, Move or Delete over selectedItems with a progress dialog. The Long progress
     * values are (total bytes, bytes) reported by fileManager, and the result is 0 when the run
     * completed, 1 when it stopped because of cancellation, and -1 when Create or Rename failed.
     */
    private class FileOperationTask extends AsyncTask<String, Long, Integer> implements ProgressListener {
        /**
         * totalCount is the number of files expected; doneCount counts each processed item and
         * failCount those that failed.
         */
        private int totalCount, doneCount, failCount;
        private String operation, sourcePath, targetPath, currentName, label;

        FileOperationTask(String operation) {
            this.operation = operation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ClassifiedFileExplorerActivity.this);
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(ClassifiedFileExplorerActivity.this, R.drawable.custom_progress_drawable));
            progressDialog.setCancelable(false);

            switch (operation) {
                case "Copy":
                    label = getResources().getString(R.string.info_message_file_operation_copy);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(label);
                    // The progress numbers shown here are kilobytes, because onProgressUpdate
                    // divides the byte counts by 1024.
                    progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
                    break;

                case "Move":
                    label = getResources().getString(R.string.info_message_file_operation_move);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(label);
                    progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
                    break;

                case "Delete":
                    label = getResources().getString(R.string.info_message_file_operation_delete);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(label);
                    break;

                case "Create":
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;

                case "Rename":
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;

                default:
                    break;
            }

            progressDialog.setMessage("");
            // The bar starts at zero; doInBackground sets the real maximum once it has counted the
            // files.
            progressDialog.setMax(0);
            progressDialog.setProgress(0);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_confirm_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling makes processItem and processFolder return 1 at their next check,
                    // which ends doInBackground early; no reload follows, because onPostExecute is
                    // skipped.
                    operationTask.cancel(true);
                    operationTask = null;
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {
            if (operation.equals("Create")) {
                String name = args[0];
                targetPath = args[1];

                // The name is appended to targetPath as it is, so the parent path must already end
                // with a separator.
                if (fileManager.makeDirs(targetPath + name)) {
                    //Success
                    return 0;
                } else {
                    //Failure
                    return -1;
                }

            } else if (operation.equals("Rename")) {
                String source = args[0];
                String newName = args[1];

                // Example: "/a/b/old/" is trimmed to "/a/b/old", its parent is "/a/b/", and the
                // file is renamed to "/a/b/" plus newName.
                if (source.endsWith(File.separator)) {
                    source = source.substring(0, source.length() - 1);
                }

                String parentPath = source.substring(0, source.lastIndexOf(File.separator) + 1);
                targetPath = parentPath;

                if (fileManager.renameFile(source, parentPath + newName)) {
                    //Success
                    return 0;
                } else {
                    //Failure
                    return -1;
                }

            } else {
                FileItem item;

                //Calculating total number of items
                totalCount = countItems();

                //Initializing progress dialog
                progressDialog.setMax(totalCount);
                progressDialog.setProgress(0);

                sourcePath = args[0];
                targetPath = args[1];

                //Processing selected items
                for (int i = 0; i < selectedItems.size(); i++) {
                    item = selectedItems.get(i);

                    if (item.isRegularFile()) {
                        //Processing single file
                        if (processItem(item) == 1) {
                            // A 1 here only means cancelled; it ends the whole run at once, while
                            // failures on single files are counted and the loop goes on.
                            return 1;
                        }

                    } else {
                        //Processing files which are inside of directory
                        if (processFolder(item) == 1) {
                            return 1;
                        }

                        //Deleting empty directory
                        if ((operation.equals("Move")) || (operation.equals("Delete"))) {
                            if (processItem(item) == 1) {
                                return 1;
                            }
                        }
                    }
                }
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            progressDialog.setMessage(currentName);

            if (operation.equals("Copy") || operation.equals("Move")) {
                //Current process
                progressDialog.setTitle(String.format("%s ( %d / %d )", label, doneCount, totalCount));

                // Byte counts become kilobytes, and each report's second value is added to the
                // bar. Example: 5,242,880 total bytes set the maximum to 5120, and a report of
                // 1,048,576 bytes adds 1024.
                long maxSize = (progress[0] / 1024);
                long currentSize = (progress[1] / 1024);
                // A report with 0 bytes done starts a new file, so the bar starts from empty.
                if (progress[1] == 0) {
                    progressDialog.setProgress(0);
                }
                progressDialog.setMax((int) maxSize);
                progressDialog.incrementProgressBy((int) currentSize);

            } else {
                //Total process
                progressDialog.setMax(totalCount);
                progressDialog.setProgress(doneCount);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (operation.equals("Create")) {
                if (result == 0) {
                    //Success
                    onTaskFinished(targetPath);
                } else {
                    //Failure
                    Toast.makeText(ClassifiedFileExplorerActivity.this, getResources().getString(R.string.error_message_failed_to_create_new_folder), Toast.LENGTH_SHORT).show();
                }

            } else if (operation.equals("Rename")) {
                if (result == 0) {
                    //Success
                    onTaskFinished(targetPath);
                } else {
                    //Failure
                    Toast.makeText(ClassifiedFileExplorerActivity.this, getResources().getString(R.string.error_message_failed_to_rename_file), Toast.LENGTH_SHORT).show();
                }

            } else if (result == 0) {
                String resultMessage = String.format("%d succeeded / %d failed", doneCount - failCount, failCount);
                Toast.makeText(ClassifiedFileExplorerActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
                onTaskFinished(targetPath);
            }
        }

        @Override
        public void onProgress(long maxSize, long currentSize) {
            // fileManager calls this on the worker thread; publishProgress hands the two values to
            // onProgressUpdate on the UI thread.
            publishProgress(maxSize, currentSize);
        }

        /**
         * A null result marks a failed item; either way the item counts as done.
         */
        private void countDone(FileItem item) {
            doneCount++;
            if (item == null) {
                failCount++;
            }
        }

        /**
         * Returns 1 only when cancelled. Copy and Move call copyFile, which gives back the new
         * item or null on failure; Delete turns deleteFile's boolean into the item or null. Move
         * then removes the source.
         */
        private int processItem(FileItem item) {
            FileItem resultItem = null;
            if (isCancelled()) {
                return 1;
            }
            //Take a note on current name
            currentName = item.getName();

            String itemPath = item.getPath();
            String destPath;

            //Copying
            if (operation.equals("Copy") || operation.equals("Move")) {
                destPath = targetPath;

                // With a source root, the item's subfolders are kept under the destination.
                // Example: source "/s/", item "/s/a/b/x.jpg", parent "/s/a/b/", so "a/b/" is
                // appended to targetPath.
                if (sourcePath != null) {
                    String parentPath = itemPath.substring(0, itemPath.lastIndexOf(File.separator) + 1);
                    String subFolders = parentPath.replace(sourcePath, "");
                    destPath += subFolders;
                }
                resultItem = fileManager.copyFile(this, itemPath, destPath);
            }

            //Deleting
            if (operation.equals("Delete")) {
                if (fileManager.deleteFile(this, itemPath)) {
                    //Successful deletion
                    resultItem = item;
                } else {
                    //Unsuccessful deletion
                    resultItem = null;
                }
            }

            //Deleting source file once it was copied to another folder
            if (operation.equals("Move")) {
                // Move removes the source only after a successful copy, and only when the copy's
                // folder differs from the source's, each folder found by removing the name from
                // the path. A copy that lands in the same folder keeps the source.
                if ((resultItem != null) && (!item.getPath().replace(item.getName(), "").equals(resultItem.getPath().replace(resultItem.getName(), "")))) {
                    //Successful replication
                    if (!fileManager.deleteFile(this, itemPath)) {
                        //Unsuccessful deletion
                        resultItem = null;
                    }
                }
            }

            countDone(resultItem);

            return 0;
        }

        /**
         * Lists the folder through fileManager and handles each file, then each subfolder depth
         * first, and for Move and Delete the subfolder itself after its contents; a 1 from any
         * level passes straight up.
         */
        private int processFolder(FileItem item) {
            if (isCancelled()) {
                return 1;
            }

            FileItem subItem;
            FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
            ArrayList<FileItem> subItems = fileManager.listFiles(item.getPath(), false, errorHolder);

            for (int itemIndex = 0; itemIndex < subItems.size(); itemIndex++) {
                subItem = subItems.get(itemIndex);

                if (subItem.isRegularFile()) {
                    //Processing single file
                    if (processItem(subItem) == 1) {
                        return 1;
                    }

                } else {
                    //Processing files which are inside of directory
                    if (processFolder(subItem) == 1) {
                        return 1;
                    }

                    //Deleting empty directory
                    if ((operation.equals("Move")) || (operation.equals("Delete"))) {
                        if (processItem(subItem) == 1) {
                            return 1;
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * A selected file counts as one, and a selected folder adds whatever
         * fileManager.countFiles reports for it; the sum is the maximum that doInBackground sets
         * on the bar.
         */
        private int countItems() {
            FileItem item;
            int counter = 0;

            for (int itemIndex = 0; itemIndex < selectedItems.size(); itemIndex++) {
                item = selectedItems.get(itemIndex);

                if (item.isRegularFile()) {
                    counter++;

                } else {
                    FileManager.ErrorHolder errorHolder = new FileManager.ErrorHolder();
                    counter += fileManager.countFiles(item.getPath(), errorHolder);
                }
            }

            return counter;
        }
    }
}
