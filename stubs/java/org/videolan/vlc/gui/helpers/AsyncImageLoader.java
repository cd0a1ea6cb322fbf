/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

/** Shows the decoded picture of a local image file; any other media leaves the view as it is. */
public class AsyncImageLoader {

    public static void loadPicture(ImageView v, AudioBrowserListAdapter.ListItem item) {
        Bitmap bitmap = item == null || item.mMediaList.isEmpty() ? null : picture(item.mMediaList.get(0));
        if (bitmap != null) {
            v.setImageBitmap(bitmap);
        }
    }

    public static void downloadIcon(TextView v, MediaWrapper media) {
        Bitmap bitmap = picture(media);
        if (bitmap != null) {
            v.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(v.getResources(), bitmap), null, null, null);
        }
    }

    private static Bitmap picture(MediaWrapper media) {
        Uri uri = media == null ? null : media.getUri();
        boolean local = uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
        return local ? BitmapFactory.decodeFile(uri.getPath()) : null;
    }
}
