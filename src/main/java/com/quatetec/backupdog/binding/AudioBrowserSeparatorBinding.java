/*
 * Binds a separator row whose only changing content is the title of a list item. setItem records
 * dirty bit 0x1 and requests a rebind. executeBindings then copies item.mTitle into the title
 * view, or null when no item is set. The constructor, reached through bind after a layout tag
 * check, maps the two views and calls invalidateAll so the first pass writes the title.
 */
package com.quatetec.backupdog.binding;

public class AudioBrowserSeparatorBinding extends android.databinding.ViewDataBinding {

	@android.support.annotation.Nullable
	private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;

	@android.support.annotation.Nullable
	private static final android.util.SparseIntArray viewsWithIds = null;
	@android.support.annotation.NonNull
	public final android.widget.LinearLayout container;
	@android.support.annotation.NonNull
	public final android.widget.TextView title;
	@android.support.annotation.Nullable
	private org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item;
	/**
	 * Dirty bits are 0x1 for item and 0x2 for a full rebind. The field holds -1 until the
	 * constructor's invalidateAll sets it to 0x2.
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
        if (12 == variableId) {

            setItem((org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

	public void setItem(@android.support.annotation.Nullable org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item) {
		this.item = item;
		synchronized(this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(12);
		// The dirty bit is set before the rebind is scheduled, so the next pass rewrites the
		// title.
		super.requestRebind();
	}
	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized(this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		java.lang.String itemTitle = null;
		org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item = this.item;

		if ((dirtyFlags & 0x3L) != 0) {
			if (item != null) {
				// read item.mTitle
				itemTitle = item.mTitle;
			}
		}
		if ((dirtyFlags & 0x3L) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.title, itemTitle);
		}
	}
	@android.support.annotation.NonNull
	public static AudioBrowserSeparatorBinding bind(@android.support.annotation.NonNull android.view.View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
		// A root view whose tag differs from this layout's tag, null included, raises a
		// RuntimeException.
		if (!"layout/audio_browser_separator_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new AudioBrowserSeparatorBinding(bindingComponent, view);
	}
	public AudioBrowserSeparatorBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull android.view.View view) {
		super(bindingComponent, view, 0);
		// Maps the two tagged views and clears their layout tags before the first full rebind.
		final Object[] bindings = mapBindings(bindingComponent, view, 2, includes, viewsWithIds);
		this.container = (android.widget.LinearLayout) bindings[0];
		this.container.setTag(null);
		this.title = (android.widget.TextView) bindings[1];
		this.title.setTag(null);
		setRootTag(view);
		invalidateAll();
	}
}
