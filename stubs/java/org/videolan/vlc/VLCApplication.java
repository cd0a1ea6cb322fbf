/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc;

import android.content.Context;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/** Holds the application context for the player parts and closes the player on request. */
public class VLCApplication {
    private static volatile Context appContext;

    /** Keeps the application context for the player, its media database and caches. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** The context given to {@link #init}, or null before that. */
    public static Context getAppContext() {
        return appContext;
    }

    /** Closes the player: a player screen that is open is finished. */
    public void close() {
        VideoPlayerActivity.finishCurrent();
    }
}
