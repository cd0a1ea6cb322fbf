/* Stand-in for the Android data-binding runtime (android.databinding.*) that the app's generated binding classes use; not the real library. */
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of a generated binding: holds the root view and, on {@link #requestRebind()}, runs
 * {@link #executeBindings()} on the root view's thread when bindings are pending.
 */
public abstract class ViewDataBinding {
    /** Layouts included in a binding's layout (the app's bindings have none). */
    public static class IncludedLayouts {
    }

    private final View root;
    private boolean rebindPosted;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                rebindPosted = false;
            }
            if (hasPendingBindings()) {
                executeBindings();
            }
        }
    };

    /** localFieldCount is the number of observed fields; the app's bindings observe none. */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    /** Whether bindings are pending. */
    public abstract boolean hasPendingBindings();

    /** Sets a variable by id; false when the binding has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    /** An observed field changed. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Applies the pending bindings to the views. */
    protected abstract void executeBindings();

    /**
     * Walks the view tree and returns the bound views by index: a view tagged "binding_N" goes to
     * slot N, a root tagged "layout/name_N" to slot N, and a view whose id is a key of
     * viewsWithIds to the slot it maps to.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
                                          int numBindings, IncludedLayouts includes,
                                          SparseIntArray viewsWithIds) {
        Object[] views = new Object[numBindings];
        collect(root, views, viewsWithIds);
        return views;
    }

    /** Marks the root view as belonging to this binding. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /** Schedules one run of the pending bindings on the root view's thread. */
    protected void requestRebind() {
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        root.post(rebind);
    }

    /** Property-change notice; no callbacks can be registered in this stand-in, so none are told. */
    public void notifyPropertyChanged(int fieldId) {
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
