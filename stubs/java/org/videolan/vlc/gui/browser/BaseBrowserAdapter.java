/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.browser;

import android.net.Uri;
import android.view.View;

/** Holder of the browser row types; this stand-in has no list adapter behaviour. */
public class BaseBrowserAdapter {
    /** A storage root shown in the browser. */
    public static class Storage {
        private final Uri uri;

        public Storage(Uri uri) {
            this.uri = uri;
        }

        /** The last path segment, or the host, or the whole URI when it has neither. */
        public String getName() {
            String name = uri.getLastPathSegment();
            if (name == null) {
                name = uri.getHost();
            }
            return name != null ? name : uri.toString();
        }
    }

    /** Receives the clicks of one browser row. */
    public abstract static class ViewHolder {
        public abstract void onClick(View v);

        public abstract void onMoreClick(View v);

        public abstract void onCheckBoxClick(View v);
    }
}
