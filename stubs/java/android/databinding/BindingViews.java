/* Stand-in for the Android data-binding runtime (android.databinding.*) that the app's generated binding classes use; not the real library. */
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/** Shared helper of {@link ViewDataBinding} and {@link l}: finds the bound views of a layout. */
final class BindingViews {
    private BindingViews() {
    }

    /**
     * Walks the view tree and returns the bound views by index: a view tagged "binding_N" goes to
     * slot N, a root tagged "layout/name_N" to slot N, and a view whose id is a key of
     * viewsWithIds to the slot it maps to.
     */
    static Object[] map(View root, int count, SparseIntArray viewsWithIds) {
        Object[] views = new Object[count];
        collect(root, views, viewsWithIds);
        return views;
    }

    private static void collect(View view, Object[] views, SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String s = (String) tag;
            if (s.startsWith("binding_")) {
                index = parseIndex(s.substring("binding_".length()));
            } else if (s.startsWith("layout/")) {
                index = parseIndex(s.substring(s.lastIndexOf('_') + 1));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < views.length && views[index] == null) {
            views[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views, viewsWithIds);
            }
        }
    }

    private static int parseIndex(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
