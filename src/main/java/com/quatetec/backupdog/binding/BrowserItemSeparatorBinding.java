/*
 * Binds a separator view that shows a plain string in its single text view. setText records dirty
 * bit 0x1 and requests a rebind. executeBindings then writes the string into the title as is, null
 * included. bind checks the root view's layout tag before constructing, and the constructor calls
 * invalidateAll so the first pass writes the text.
 */
package com.quatetec.backupdog.binding;

public class BrowserItemSeparatorBinding extends android.databinding.ViewDataBinding {

	@android.support.annotation.Nullable
	private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;

	@android.support.annotation.Nullable
	private static final android.util.SparseIntArray viewsWithIds = null;
	@android.support.annotation.NonNull
	public final android.widget.TextView title;
	@android.support.annotation.Nullable
	private java.lang.String text;
	/**
	 * 0x1 marks a text change and 0x2 a full rebind; both pass the 0x3 mask in executeBindings.
	 */
	private long mDirtyFlags = -1L;

    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @android.support.annotation.Nullable java.lang.Object variable)  {
        boolean variableSet = true;
        if (23 == variableId) {

            setText((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

	public void setText(@android.support.annotation.Nullable java.lang.String text) {
		this.text = text;
		synchronized(this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(23);
		super.requestRebind();
	}
	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		// Snapshot and clear under the lock, so a setText that runs during the pass is kept for
		// the next one.
		synchronized(this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		java.lang.String text = this.text;

		if ((dirtyFlags & 0x3L) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.title, text);
		}
	}
	@android.support.annotation.NonNull
	public static BrowserItemSeparatorBinding bind(@android.support.annotation.NonNull android.view.View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
		// Any other tag on the root view, including null, raises a RuntimeException.
		if (!"layout/browser_item_separator_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new BrowserItemSeparatorBinding(bindingComponent, view);
	}
	public BrowserItemSeparatorBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull android.view.View view) {
		super(bindingComponent, view, 0);
		// The single mapped view, at index 0 of the bindings array, becomes the title.
		this.title = (android.widget.TextView) mapBindings(bindingComponent, view, 1, includes, viewsWithIds)[0];
		this.title.setTag(null);
		setRootTag(view);
		invalidateAll();
	}
}
