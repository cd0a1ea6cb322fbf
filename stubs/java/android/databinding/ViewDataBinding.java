/* Stand-in for the Android data-binding runtime (android.databinding.*) that the app's generated binding classes use; not the real library. */
package android.databinding;

import android.util.SparseIntArray;
import android.view.View;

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

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
                                          int numBindings, IncludedLayouts includes,
                                          SparseIntArray viewsWithIds) {
        return BindingViews.map(root, numBindings, viewsWithIds);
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
}
