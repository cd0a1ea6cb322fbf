/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.media.MediaDatabase;

/**
 * Stand-in player screen: shows the title and the URI it was started with, and plays the URI
 * with the platform VideoView.
 */
public class VideoPlayerActivity extends Activity {
    /** Intent extra holding the title shown above the video. */
    public static final String EXTRA_TITLE = "org.videolan.vlc.gui.video.TITLE";

    private static WeakReference<VideoPlayerActivity> current;

    private VideoView videoView;

    /** Opens the player screen for uri, with title shown above the video. */
    public static void start(Context context, Uri uri, String title) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setData(uri);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Finishes the player screen that is open, if any (used by VLCApplication.close()). */
    public static void finishCurrent() {
        final VideoPlayerActivity activity = current == null ? null : current.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<VideoPlayerActivity>(this);

        Uri uri = getIntent().getData();
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title != null ? title : "");
        final TextView statusView = new TextView(this);
        statusView.setText(uri != null ? uri.toString() : "");
        videoView = new VideoView(this);
        layout.addView(titleView);
        layout.addView(statusView);
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        videoParams.gravity = Gravity.CENTER;
        layout.addView(videoView, videoParams);
        setContentView(layout);

        if (uri == null) {
            statusView.setText("No video to play");
            return;
        }
        if (VLCApplication.getAppContext() != null) {
            MediaDatabase.getInstance().addMedia(uri, title);
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                statusView.setText("Cannot play " + getIntent().getData() + " (error " + what + ")");
                return true;
            }
        });
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        if (current != null && current.get() == this) {
            current = null;
        }
        super.onDestroy();
    }
}
