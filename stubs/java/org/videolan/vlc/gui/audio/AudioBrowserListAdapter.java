/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.audio;

import java.util.ArrayList;

import org.videolan.vlc.media.MediaWrapper;

/** Holder of the audio list row type; this stand-in has no list adapter behaviour. */
public class AudioBrowserListAdapter {
    /** One row of the audio list: its texts and the media it stands for. */
    public static class ListItem {
        public String mTitle;
        public String mSubTitle;
        /** The row's media; the first one gives the row picture. */
        public final ArrayList<MediaWrapper> mMediaList = new ArrayList<MediaWrapper>();
    }
}
