/* Stand-in for the Android data-binding runtime (android.databinding.*), obfuscated names as the app's generated binding classes use them; not the real library. */
package android.databinding.a;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Image view binding adapter. */
public class b {
    /** Shows the drawable in the image view. */
    public static void a(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
