/* Stand-in for the Android data-binding runtime (android.databinding.*), obfuscated names as the app's generated binding classes use them; not the real library. */
package android.databinding.a;

import android.text.TextUtils;
import android.widget.TextView;

/** Text view binding adapter. */
public class c {
    /** Sets the text unless the view already shows the same characters. */
    public static void a(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text == null ? "" : text)) {
            view.setText(text);
        }
    }
}
