/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.gui.helpers;

import android.text.TextUtils;
import android.widget.TextView;

public class UiTools {
    /**
     * How a title too long for its line is shown: 1 cuts the start, 2 scrolls it (marquee),
     * anything else cuts the end.
     */
    public static void setAlignModeByPref(TextView t, int alignMode) {
        if (alignMode == 2) {
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            t.setMarqueeRepeatLimit(-1);
            t.setSelected(true); // a marquee only runs on a selected view
        } else {
            t.setEllipsize(alignMode == 1 ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
        }
    }
}
