/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.media;

import android.net.Uri;

/** A media item: its location and the texts shown for it. */
public class MediaWrapper {
    private final Uri uri;
    private final String title;
    private final String artist;
    private final String description;

    /** A null title falls back to the file name without its extension. */
    public MediaWrapper(Uri uri, String title, String artist, String description) {
        this.uri = uri;
        this.title = title != null ? title : nameOf(uri);
        this.artist = artist;
        this.description = description;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getDescription() {
        return description;
    }

    private static String nameOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (name == null) {
            return uri.toString();
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
