/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.interfaces;

import android.view.View;

/** Handles a click on the "more" button of an audio list row. */
public interface IAudioClickHandler {
    void onMoreClick(View v);
}
