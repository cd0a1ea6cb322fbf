/*
 * Shows the backup queue as two lists, in progress and completed, built from the TransferFile list
 * held by the main activity. refreshLists rebuilds both lists from that source. While the activity
 * is resumed, a Timer posts message 100 every 200 ms to ActivityHandler, which runs
 * updateListCounts on the main thread to move finished items across and redraw the counts. One
 * scroll listener serves both lists and tells them apart by the adapter's directory tag, keeping a
 * separate last scroll position per list to drive thumbnail prefetching and release. Thumbnail
 * threads live from onCreate to onDestroy, and the timer from resume to pause.
 */
package com.quatetec.backupdog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetec.backupdog.adapter.FileListAdapter;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.TransferFile;
import com.quatetec.backupdog.view.TitleLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BackupListActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Moves timer ticks onto the thread the handler was created on, which is the main thread in
     * onCreate, so adapter and view changes never happen on the Timer thread. The weak reference
     * lets the activity be collected while messages are still queued.
     */
    private static final class ActivityHandler extends Handler {
        private static WeakReference<BackupListActivity> activityRef;
        ActivityHandler(BackupListActivity activity) {
            activityRef = new WeakReference<BackupListActivity>(activity);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            BackupListActivity activity = activityRef.get();
            // Ticks that arrive after the activity has been collected or has started finishing are
            // dropped.
            if ((activity != null) && !activity.isFinishing()) {
                switch (message.what) {
                    case 100:
                        activity.updateListCounts();
                        break;
                }
            }
        }
    }

    private ListView inProgressList;
    /**
     * First visible row seen by the previous onScroll call for the in-progress list; onScroll
     * compares it with the new value to tell the scroll direction.
     */
    private int inProgressScrollPosition;
    private TextView inProgressCountView;
    private FileListAdapter.BackupProgressAdapter inProgressAdapter;
    /**
     * Backing list owned by the in-progress adapter; items are added and removed only through
     * adapter calls.
     */
    private ArrayList<FileItem> inProgressItems = new ArrayList<>();
    private ListView completedList;
    /**
     * Same as the in-progress position, for the completed list.
     */
    private int completedScrollPosition;
    private TextView completedCountView;
    private FileListAdapter.BackupProgressAdapter completedAdapter;
    private ArrayList<FileItem> completedItems = new ArrayList<>();
    /**
     * Null whenever no refresh is scheduled; startRefreshTimer relies on this so that it never
     * starts a second timer.
     */
    private Timer refreshTimer;
    private ImageButton pauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_list);

        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_backup_list));
        titleLayout.getButtonEdit().setVisibility(View.INVISIBLE);

        // Must be set before startRefreshTimer, whose task sends through this handler.
        handler = new ActivityHandler(this);

        initViews();

        inProgressAdapter.startThumbnailThread();
        completedAdapter.startThumbnailThread();

        refreshLists();

        startRefreshTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // The threads started in onCreate are stopped only here, so they keep running while the
        // activity is paused.
        inProgressAdapter.stopThumbnailThread();
        completedAdapter.stopThumbnailThread();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so the lists are rebuilt twice at start; the
        // null check in startRefreshTimer stops the second call from creating another timer.
        refreshLists();

        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling and nulling the timer here lets onResume start a fresh one, since a cancelled
        // Timer cannot be scheduled again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Queues thumbnails for the visible rows. Then, by scroll direction, it prefetches up to 50
     * rows ahead and drops the thumbnail 50 rows behind. Example with 100 rows and 5 visible:
     * moving the first row from 8 to 10 queues rows 15 down to 10 and prefetches 15 to 65. It
     * clears nothing, because 10 - 50 is negative. Moving from 62 to 60 prefetches 60 down to 10
     * and clears nothing, because row 115 is past the end.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }

        final FileListAdapter adapter = (FileListAdapter) absListView.getAdapter();
        if (adapter == null) {
            return;
        }

        int viewLastPos = 0;
        // Both lists share this listener, so the adapter's tag picks which stored position to
        // compare against; an untagged adapter is compared against 0.
        if (adapter.getDirectory().equals("Adapter_Name_In_Progress")) {
            viewLastPos = inProgressScrollPosition;
        } else if (adapter.getDirectory().equals("Adapter_Name_Completed")) {
            viewLastPos = completedScrollPosition;
        }

        // One past the last visible row; the loop below starts here, and its bounds check skips
        // this row when it runs past the end.
        int viewLastVisibleItem = firstVisibleItem + visibleItemCount;

        int lastItemPos = adapter.getCount();

        // 最初に該当する画像を取得しキューに入れる.
        for (int i = viewLastVisibleItem; i >= firstVisibleItem; i--) {
            if ((i < 0) || (i >= lastItemPos)) {
                continue;
            }

            FileItem item = adapter.getItem(i);
            adapter.queueThumbnail(item, true);
        }

        // Prefetch up to 50 items beyond the visible range and drop the thumbnail 50 items behind.
        // 表示開始位置が増える場合
        if (viewLastPos < firstVisibleItem) {
            int lastItemNo = firstVisibleItem + visibleItemCount + 50;
            // Clamp so the prefetch never asks for a row beyond the adapter.
            if (lastItemNo >= lastItemPos) {
                lastItemNo = lastItemPos - 1;
            }

            for (int i = viewLastVisibleItem; i <= lastItemNo; i++) {
                FileItem item = adapter.getItem(i);
                adapter.queueThumbnail(item, false);
            }

            // Only one row is released per call, the one exactly 50 before the first visible row;
            // a first row of 60 frees row 10's bitmap and its pending request.
            int clearPos = firstVisibleItem - 50;
            if (clearPos >= 0) {
                FileItem item = adapter.getItem(clearPos);
                item.setThumbnail(null);
                adapter.removePending(item);
            }
        } else if (viewLastPos > firstVisibleItem) { // 表示開始位置が減る場合
            int lastItemNo = firstVisibleItem - 50;
            // Clamp the backward prefetch at row 0.
            if (lastItemNo < 0) {
                lastItemNo = 0;
            }

            for (int i = firstVisibleItem; i >= lastItemNo; i--) {
                FileItem item = adapter.getItem(i);
                adapter.queueThumbnail(item, false);
            }

            // Mirrors the forward case by freeing the row 50 past the last visible one, if that
            // row exists.
            int clearPos = firstVisibleItem + visibleItemCount + 50;
            if (clearPos < lastItemPos) {
                FileItem item = adapter.getItem(clearPos);
                item.setThumbnail(null);
                adapter.removePending(item);
            }
        }

        // Stored after use so the next call has a position to compare against.
        if (adapter.getDirectory().equals("Adapter_Name_In_Progress")) {
            inProgressScrollPosition = firstVisibleItem;
        } else if (adapter.getDirectory().equals("Adapter_Name_Completed")) {
            completedScrollPosition = firstVisibleItem;
        }
    }

    /**
     * Holds back adapter notifications while the list is dragged or flinging. When it comes to
     * rest, notifications resume and one redraw is forced to flush whatever was held back.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        final FileListAdapter adapter = (FileListAdapter) absListView.getAdapter();
        if (adapter == null) {
            return;
        }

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

    /**
     * The icon shows the next action: play while paused, pause while running, matching the choice
     * in initViews.
     */
    public void onClickPauseOrContinue(View view) {
        if (FileManager.isPaused()) {
            FileManager.setPaused(false);
            pauseButton.setImageResource(R.drawable.icon_pause);
        } else {
            FileManager.setPaused(true);
            pauseButton.setImageResource(R.drawable.icon_play);
        }
    }

    /**
     * Removes every item with state 2 or -1 from the main activity's shared list in place, then
     * rebuilds both lists. Nothing happens when no main activity is found.
     */
    public void onClickClearCompleted(View view) {
        BaseActivity activity = BaseActivity.findMainActivity();
        if (activity != null) {
            ArrayList<TransferFile> backupFiles = ((MainActivity)activity).getBackupFiles();
            if (backupFiles != null) {
                for (int i = 0; i < backupFiles.size(); i++) {
                    TransferFile item = backupFiles.get(i);
                    if ((item.getState() == 2) || (item.getState() == -1)) {
                        backupFiles.remove(i);
                        // Step back, because the removal shifted the next item into index i.
                        i--;
                    }
                }
                refreshLists();
            }
        }
    }

    private void initViews() {
        // In progress list.
        inProgressCountView = (TextView) findViewById(R.id.textView_in_progress_count);
        pauseButton = (ImageButton) findViewById(R.id.button_pause_or_continue);
        if (FileManager.isPaused()) {
            pauseButton.setImageResource(R.drawable.icon_play);
        } else {
            pauseButton.setImageResource(R.drawable.icon_pause);
        }

        inProgressAdapter = new FileListAdapter.BackupProgressAdapter(this, R.layout.file_item_with_progress, inProgressItems);
        // These tag strings must match the ones tested in onScroll.
        inProgressAdapter.setDirectory("Adapter_Name_In_Progress");
        inProgressList = (ListView) findViewById(R.id.listView_in_progress_list);
        inProgressList.setAdapter(inProgressAdapter);
        inProgressList.setOnScrollListener(this);

        // Completed list.
        completedCountView = (TextView) findViewById(R.id.textView_completed_count);

        completedAdapter = new FileListAdapter.BackupProgressAdapter(this, R.layout.file_item_with_progress, completedItems);
        completedAdapter.setDirectory("Adapter_Name_Completed");
        completedList = (ListView) findViewById(R.id.listView_completed_list);
        completedList.setAdapter(completedAdapter);
        completedList.setOnScrollListener(this);
    }

    /**
     * Empties both adapters and refills them from the main activity's list: state 2 or -1 goes to
     * completed, any other state to in progress. With no main activity or no list, both stay empty
     * and the counts read 0.
     */
    private void refreshLists() {
        inProgressAdapter.clear();
        completedAdapter.clear();

        BaseActivity activity = BaseActivity.findMainActivity();
        if (activity != null) {
            ArrayList<TransferFile> backupFiles = ((MainActivity)activity).getBackupFiles();
            if (backupFiles != null) {
                for (TransferFile item : backupFiles) {
                    if ((item.getState() == 2)
                            || (item.getState() == -1)) {
                        completedAdapter.add(item);
                    } else {
                        inProgressAdapter.add(item);
                    }
                }
            }
        }

        inProgressAdapter.notifyDataSetChanged();
        String text = String.format(getResources().getString(R.string.text_task_in_progress)
                , inProgressAdapter.getCount());
        inProgressCountView.setText(String.format(text));

        completedAdapter.notifyDataSetChanged();
        text = String.format(getResources().getString(R.string.text_task_completed)
                , completedAdapter.getCount());
        completedCountView.setText(String.format(text));
    }

    /**
     * Runs with no initial delay and a 200 ms period, so the first update follows right after the
     * start; does nothing if a timer is already running.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 100;
                    handler.sendMessage(message);
                }
            };
            refreshTimer = new Timer();
            refreshTimer.schedule(task, 0, 200);
        }
    }

    /**
     * Moves in-progress items whose state has become 2 or -1 to the completed list and refreshes
     * both counters. Items added to the main list after the last refreshLists are not picked up
     * here.
     */
    private void updateListCounts() {
        for (int i = 0; i < inProgressAdapter.getCount(); i++) {
            TransferFile item = (TransferFile) inProgressAdapter.getItem(i);
            if ((item.getState() == 2)
                    || (item.getState() == -1)) {
                inProgressAdapter.remove(item);
                completedAdapter.add(item);
                // Recheck index i, since the removal shifted the remaining items down.
                i--;
            }
        }

        inProgressAdapter.notifyDataSetChanged();
        String text = String.format(getResources().getString(R.string.text_task_in_progress)
                , inProgressAdapter.getCount());
        inProgressCountView.setText(String.format(text));

        completedAdapter.notifyDataSetChanged();
        text = String.format(getResources().getString(R.string.text_task_completed)
                , completedAdapter.getCount());
        completedCountView.setText(String.format(text));
    }
}
