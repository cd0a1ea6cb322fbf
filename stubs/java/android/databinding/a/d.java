/* Stand-in for the Android data-binding runtime (android.databinding.*), obfuscated names as the app's generated binding classes use them; not the real library. */
package android.databinding.a;

import android.view.View;

/** View binding adapter. */
public class d {
    /** Sets the click listener and whether the view is clickable. */
    public static void a(View view, View.OnClickListener listener, boolean clickable) {
        view.setOnClickListener(listener);
        view.setClickable(clickable);
    }
}
