/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Loads small pictures of local media files off the main thread: the embedded art or a frame of
 * an audio/video file, or the picture file itself. Pictures are kept in {@link BitmapCache} and
 * as PNG files in {@link AudioUtil#coverCacheDir()}. Remote media (smb, http) get no picture.
 */
public class AsyncImageLoader {
    private static final int MAX_SIZE = 192;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    /** The picture each view waits for, so a recycled view does not get an old one. */
    private static final Map<View, String> WANTED = new WeakHashMap<View, String>();

    private interface Target {
        void show(Bitmap bitmap);
    }

    /** Shows the picture of the item's first media in v, once found; v is left as it is otherwise. */
    public static void loadPicture(final ImageView v, AudioBrowserListAdapter.ListItem item) {
        MediaWrapper media = item != null && !item.mMediaList.isEmpty() ? item.mMediaList.get(0) : null;
        load(v, media, new Target() {
            @Override
            public void show(Bitmap bitmap) {
                if (bitmap != null) {
                    v.setImageBitmap(bitmap);
                }
            }
        });
    }

    /** Shows the media's picture as the start icon of v; no picture removes the icon. */
    public static void downloadIcon(final TextView v, MediaWrapper media) {
        load(v, media, new Target() {
            @Override
            public void show(Bitmap bitmap) {
                BitmapDrawable icon = bitmap == null ? null : new BitmapDrawable(v.getResources(), bitmap);
                v.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            }
        });
    }

    private static void load(final View view, MediaWrapper media, final Target target) {
        final String path = media == null ? null : localPath(media.getUri());
        synchronized (WANTED) {
            WANTED.put(view, path);
        }
        if (path == null) {
            target.show(null);
            return;
        }
        Bitmap cached = BitmapCache.getInstance().get(path);
        if (cached != null) {
            target.show(cached);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = picture(path);
                if (bitmap != null) {
                    BitmapCache.getInstance().put(path, bitmap);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WANTED) {
                            if (!path.equals(WANTED.get(view))) {
                                return;
                            }
                        }
                        target.show(bitmap);
                    }
                });
            }
        });
    }

    private static String localPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) ? uri.getPath() : null;
    }

    /** The picture of a local file, from the disk cache or decoded and then stored there. */
    private static Bitmap picture(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        File dir = AudioUtil.coverCacheDir();
        File cacheFile = dir == null ? null
                : new File(dir, Integer.toHexString(path.hashCode()) + "_" + file.lastModified() + ".png");
        if (cacheFile != null && cacheFile.isFile()) {
            Bitmap b = BitmapFactory.decodeFile(cacheFile.getPath());
            if (b != null) {
                return b;
            }
        }
        Bitmap bitmap = decode(path);
        if (bitmap != null && cacheFile != null && (dir.isDirectory() || dir.mkdirs())) {
            try (OutputStream out = new FileOutputStream(cacheFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException ex) {
                cacheFile.delete();
            }
        }
        return bitmap;
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            return scaled(BitmapFactory.decodeFile(path, opts));
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            if (art != null) {
                BitmapFactory.Options artBounds = new BitmapFactory.Options();
                artBounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(art, 0, art.length, artBounds);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize(artBounds.outWidth, artBounds.outHeight);
                return scaled(BitmapFactory.decodeByteArray(art, 0, art.length, opts));
            }
            return scaled(retriever.getFrameAtTime());
        } catch (RuntimeException ex) {
            return null; // not a media file the platform can read
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (width / (sample * 2) >= MAX_SIZE && height / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaled(Bitmap b) {
        if (b == null) {
            return null;
        }
        int longest = Math.max(b.getWidth(), b.getHeight());
        if (longest <= MAX_SIZE) {
            return b;
        }
        float f = (float) MAX_SIZE / longest;
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)),
                Math.max(1, Math.round(b.getHeight() * f)), true);
    }
}
