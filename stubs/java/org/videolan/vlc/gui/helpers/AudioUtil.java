/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.helpers;

import android.content.Context;

import java.io.File;

import org.videolan.vlc.VLCApplication;

public class AudioUtil {
    private static final String COVERS = "covers";

    /** The player's picture cache folder; null before VLCApplication.init. */
    public static File coverCacheDir() {
        Context context = VLCApplication.getAppContext();
        return context == null ? null : new File(context.getCacheDir(), COVERS);
    }

    /** Deletes the picture cache folder with everything in it. */
    public static void clearCacheFolders() {
        File dir = coverCacheDir();
        if (dir != null) {
            delete(dir);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
