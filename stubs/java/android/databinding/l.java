/* Stand-in for the Android data-binding runtime (android.databinding.*), obfuscated names as the app's generated binding classes use them; not the real library. */
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;

/**
 * Base of a generated binding (obfuscated names): holds the root view and, on {@link #e()},
 * runs {@link #b()} on the root view's thread when {@link #c()} says bindings are pending.
 */
public abstract class l {
    /** Layouts included in a binding's layout (the app's bindings have none). */
    public static class b {
    }

    private final View root;
    private boolean rebindPosted;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (l.this) {
                rebindPosted = false;
            }
            if (c()) {
                b();
            }
        }
    };

    /** localFieldCount is the number of observed fields; the app's bindings observe none. */
    protected l(d bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    /** Whether bindings are pending. */
    public abstract boolean c();

    /** Sets a variable by id; false when the binding has no such variable. */
    public abstract boolean a(int variableId, Object value);

    /** An observed field changed. */
    protected abstract boolean a(int localFieldId, Object object, int fieldId);

    /** Applies the pending bindings to the views. */
    protected abstract void b();

    /** Finds the bound views of the layout by index. */
    protected static Object[] a(d bindingComponent, View root, int numBindings, b includes,
                                SparseIntArray viewsWithIds) {
        return BindingViews.map(root, numBindings, viewsWithIds);
    }

    /** Marks the root view as belonging to this binding. */
    protected void a(View view) {
        view.setTag(this);
    }

    /** Schedules one run of the pending bindings on the root view's thread. */
    protected void e() {
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        root.post(rebind);
    }

    /** Property-change notice; no callbacks can be registered in this stand-in, so none are told. */
    public void a(int fieldId) {
    }
}
