/* Stand-in for the PhotoView widget library (com.github.chrisbanes.photoview.PhotoView) used by the image pager; not the real library. It is a plain ImageView without zoom. */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView inflated from the photo page layout; this stand-in has no pinch zoom. */
public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
