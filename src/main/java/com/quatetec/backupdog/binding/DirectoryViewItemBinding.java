/*
 * Binds one row of a directory list to its views. A caller passes values either through the nine
 * typed setters or through setVariable, which routes them by numeric id. Each setter stores its
 * value, sets its own bit in mDirtyFlags and asks for a rebind. executeBindings later takes a
 * snapshot of those bits and updates only the views whose inputs changed. Click handling goes to
 * the row's ViewHolder through three small listener classes, and each binding keeps one cached
 * instance of each.
 */
package com.quatetec.backupdog.binding;

import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.videolan.vlc.gui.browser.BaseBrowserAdapter;
import org.videolan.vlc.gui.helpers.AsyncImageLoader;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Holds the six row views and the bound values. mDirtyFlags is shared between the setters and
 * executeBindings and is only read or written under this object's lock.
 */
public class DirectoryViewItemBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Bits 0x1 to 0x100 mark the nine variables in setter order, and 0x200 means rebind
     * everything. Starting at -1 makes hasPendingBindings true before the constructor's
     * invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    public final CheckBox checkBox;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final ImageView thumbnail;
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final TextView nameText;

    // variables
    @Nullable
    private MediaWrapper mMedia;
    @Nullable
    private BaseBrowserAdapter.ViewHolder mHolder;
    @Nullable
    private boolean mChecked;
    @Nullable
    private BaseBrowserAdapter.Storage mStorage;
    @Nullable
    private boolean mEnabled;
    @Nullable
    private BitmapDrawable mBackground;
    @Nullable
    private int mViewMode;
    @Nullable
    private boolean mSelectionMode;
    @Nullable
    private String mText;

    // listeners
    private CheckBoxClickListener mHolderOnCheckBoxClickAndro;
    private MoreClickListener mHolderOnMoreClickAndro;
    private ItemClickListener mHolderOnClickAndro;

    /**
     * Looks up the six views by their index in the layout: 0 is the container, 1 the checkbox, 2
     * the title, 3 the name, 4 the description and 5 the thumbnail. It clears their tags so only
     * the root keeps the binding tag.
     */
    public DirectoryViewItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.checkBox = (CheckBox) bindings[1];
        this.checkBox.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.thumbnail = (ImageView) bindings[5];
        this.thumbnail.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.descriptionText = (TextView) bindings[4];
        this.descriptionText.setTag(null);
        this.nameText = (TextView) bindings[3];
        this.nameText.setTag(null);
        setRootTag(root);
        // Marks every input dirty, so the first executeBindings fills all views even if no setter
        // has been called.
        invalidateAll();
    }

    /**
     * Replaces any pending bits with 0x200, the bit included in every mask that executeBindings
     * tests, so the next pass rewrites all views.
     */
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (3 == variableId) {
            setChecked((boolean) variable);
        }
        else if (25 == variableId) {
            setViewMode((int) variable);
        }
        else if (20 == variableId) {
            setStorage((BaseBrowserAdapter.Storage) variable);
        }
        else if (8 == variableId) {
            setSelectionMode((boolean) variable);
        }
        else if (11 == variableId) {
            setBackground((BitmapDrawable) variable);
        }
        else if (2 == variableId) {
            setEnabled((boolean) variable);
        }
        else if (14 == variableId) {
            setMedia((MediaWrapper) variable);
        }
        else if (17 == variableId) {
            setText((String) variable);
        }
        else if (10 == variableId) {
            setHolder((BaseBrowserAdapter.ViewHolder) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Every setter follows the same order: store the value, OR in its dirty bit under the lock,
     * notify observers of the property id, then schedule a rebind. The value is written before the
     * bit, so the pass that sees the bit always reads the new value.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    public void setStorage(@Nullable BaseBrowserAdapter.Storage storage) {
        mStorage = storage;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public void setBackground(@Nullable BitmapDrawable background) {
        mBackground = background;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public void setMedia(@Nullable MediaWrapper media) {
        mMedia = media;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public void setText(@Nullable String text) {
        mText = text;
        synchronized (this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    public void setHolder(@Nullable BaseBrowserAdapter.ViewHolder holder) {
        mHolder = holder;
        synchronized (this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    /**
     * No observable fields are tracked by this binding, so a field change never triggers a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean storageNotNull = false;
        boolean checked = mChecked;
        CheckBoxClickListener holderOnCheckBoxClick = null;
        int viewMode = mViewMode;
        BaseBrowserAdapter.Storage storage = mStorage;
        MoreClickListener holderOnMoreClick = null;
        boolean selectionMode = mSelectionMode;
        BitmapDrawable background = mBackground;
        ItemClickListener holderOnClick = null;
        boolean holderNotNull = false;
        boolean enabled = mEnabled;
        MediaWrapper media = mMedia;
        String storageName = null;
        String text = mText;
        BaseBrowserAdapter.ViewHolder holder = mHolder;
        int checkBoxVisibility;
        int titleVisibility;
        // 0x202 means viewMode changed or everything is invalidated. With viewMode 2 the checkbox
        // is shown and the title hidden, and any other mode does the opposite.
        if ((dirtyFlags & 0x202L) != 0) {
            boolean viewModeIs2 = viewMode == 2;
            boolean viewModeIsNot2 = viewMode != 2;
            if ((dirtyFlags & 0x202L) != 0) {
                if (viewModeIs2) {
                    // The higher bits from 0x400 up record which branch a value took. Later
                    // expressions check them to decide whether a fallback value must be computed.
                    dirtyFlags |= 0x200000L;
                }
                else {
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0x202L) != 0) {
                if (viewModeIsNot2) {
                    dirtyFlags |= 0x20000L;
                }
                else {
                    dirtyFlags |= 0x10000L;
                }
            }
            checkBoxVisibility = viewModeIs2 ? View.VISIBLE : View.GONE;
            titleVisibility = viewModeIsNot2 ? View.VISIBLE : View.GONE;
        }
        else {
            checkBoxVisibility = 0;
            titleVisibility = 0;
        }
        boolean storageNameNull;
        // 0x244 covers media, storage and a full rebind, the three inputs of the name text.
        if ((dirtyFlags & 0x244L) != 0) {
            if (storage != null) {
                storageName = storage.getName();
            }
            storageNameNull = storageName == null;
            if ((dirtyFlags & 0x244L) != 0) {
                // A missing storage or a storage with a null name sets 0x800, and only then is the
                // media title fetched further down.
                if (storageNameNull) {
                    dirtyFlags |= 0x800L;
                }
                else {
                    dirtyFlags |= 0x400L;
                }
            }
        }
        else {
            storageNameNull = false;
        }
        int thumbnailVisibility;
        // 0x30c covers storage, selectionMode, holder and a full rebind. Only selectionMode
        // decides the thumbnail's visibility: it is visible in selection mode and gone otherwise.
        if ((dirtyFlags & 0x30cL) != 0) {
            if ((dirtyFlags & 0x208L) != 0) {
                if (selectionMode) {
                    dirtyFlags |= 0x2000L;
                }
                else {
                    dirtyFlags |= 0x1000L;
                }
            }
            if ((dirtyFlags & 0x20cL) != 0) {
                // 0x4000 is set when selectionMode is false, and in that case long-click
                // availability depends on whether a storage is set.
                if (selectionMode) {
                    dirtyFlags |= 0x8000L;
                }
                else {
                    dirtyFlags |= 0x4000L;
                }
            }
            if ((dirtyFlags & 0x208L) != 0) {
                thumbnailVisibility = selectionMode ? View.VISIBLE : View.GONE;
            }
            else {
                thumbnailVisibility = 0;
            }
        }
        else {
            thumbnailVisibility = 0;
        }
        int descriptionVisibility;
        String description;
        // The description view is hidden when the media is null or its description is null, and
        // otherwise shows the text.
        if ((dirtyFlags & 0x240L) != 0) {
            if (media != null) {
                description = media.getDescription();
            }
            else {
                description = null;
            }
            boolean descriptionNotNull = description != null;
            if ((dirtyFlags & 0x240L) != 0) {
                if (descriptionNotNull) {
                    dirtyFlags |= 0x80000L;
                }
                else {
                    dirtyFlags |= 0x40000L;
                }
            }
            descriptionVisibility = descriptionNotNull ? View.VISIBLE : View.GONE;
        }
        else {
            descriptionVisibility = 0;
            description = null;
        }
        // Listeners are only rebuilt when the holder changes or on a full rebind, and the
        // thumbnail's listener is also rebuilt when selectionMode changes. The cached listener
        // objects are reused and only their holder is replaced.
        if ((dirtyFlags & 0x308L) != 0) {
            if ((dirtyFlags & 0x300L) != 0) {
                if (holder != null) {
                    CheckBoxClickListener checkBoxClickListener;
                    if (mHolderOnCheckBoxClickAndro == null) {
                        checkBoxClickListener = new CheckBoxClickListener();
                        mHolderOnCheckBoxClickAndro = checkBoxClickListener;
                    }
                    else {
                        checkBoxClickListener = mHolderOnCheckBoxClickAndro;
                    }
                    holderOnCheckBoxClick = checkBoxClickListener.setHolder(holder);
                    ItemClickListener itemClickListener;
                    if (mHolderOnClickAndro == null) {
                        itemClickListener = new ItemClickListener();
                        mHolderOnClickAndro = itemClickListener;
                    }
                    else {
                        itemClickListener = mHolderOnClickAndro;
                    }
                    holderOnClick = itemClickListener.setHolder(holder);
                }
                // Used as the container's clickable flag, so the container stops being clickable
                // when no holder is bound.
                holderNotNull = holder != null;
            }
            if (holder != null) {
                MoreClickListener moreClickListener;
                if (mHolderOnMoreClickAndro == null) {
                    moreClickListener = new MoreClickListener();
                    mHolderOnMoreClickAndro = moreClickListener;
                }
                else {
                    moreClickListener = mHolderOnMoreClickAndro;
                }
                holderOnMoreClick = moreClickListener.setHolder(holder);
            }
        }
        // Example: with selectionMode false, bit 0x4000 is set, so hasStorage becomes storage !=
        // null.
        boolean hasStorage = (dirtyFlags & 0x4000L) != 0 ? storage != null : storageNotNull;
        // Example: storage null, media titled T: the name is null, 0x800 is set, so mediaTitle is
        // T and nameText shows T. A storage named S gives S, and the media is not consulted.
        String mediaTitle = (dirtyFlags & 0x800L) != 0 && media != null ? media.getTitle() : null;
        // the storage name falls back to the media title
        String name = (dirtyFlags & 0x244L) != 0 ? (!storageNameNull ? storageName : mediaTitle) : null;
        // The row is long-clickable in selection mode and otherwise only when a storage is set.
        boolean longClickable = (dirtyFlags & 0x20cL) != 0 ? (selectionMode ? true : hasStorage) : false;
        if ((dirtyFlags & 0x202L) != 0) {
            this.checkBox.setVisibility(checkBoxVisibility);
            this.titleText.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0x220L) != 0) {
            this.checkBox.setEnabled(enabled);
        }
        if ((dirtyFlags & 0x201L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBox, checked);
        }
        if ((dirtyFlags & 0x300L) != 0) {
            this.checkBox.setOnClickListener(holderOnCheckBoxClick);
            // The adapter sets the listener and setClickable with the given flag. When the holder
            // is null the listener is null and the flag is false.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.container, holderOnClick, holderNotNull);
        }
        if ((dirtyFlags & 0x280L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, text);
        }
        if ((dirtyFlags & 0x210L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.titleText, background);
        }
        if ((dirtyFlags & 0x240L) != 0) {
            // Runs whenever the media or everything is dirty. It is given the title view together
            // with the media, and the same media also supplies the description text.
            AsyncImageLoader.downloadIcon(this.titleText, media);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, description);
            this.descriptionText.setVisibility(descriptionVisibility);
        }
        if ((dirtyFlags & 0x208L) != 0) {
            this.thumbnail.setVisibility(thumbnailVisibility);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            // The thumbnail forwards clicks to the holder's more-click handler and is clickable
            // only in selection mode.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.thumbnail, holderOnMoreClick, selectionMode);
        }
        if ((dirtyFlags & 0x20cL) != 0) {
            // Written only when storage, selectionMode or everything changed, using the rule
            // computed above.
            this.container.setLongClickable(longClickable);
        }
        if ((dirtyFlags & 0x244L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, name);
        }
    }
    @NonNull
    public static DirectoryViewItemBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/directory_view_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DirectoryViewItemBinding(bindingComponent, view);
    }
    /**
     * Forwards a click on the whole row to the holder's onClick.
     */
    public static class ItemClickListener implements android.view.View.OnClickListener{
        private BaseBrowserAdapter.ViewHolder holder;
        /**
         * Returns null for a null holder, so the bound view's listener is cleared rather than left
         * pointing at an empty forwarder.
         */
        public ItemClickListener setHolder(BaseBrowserAdapter.ViewHolder value) {
            this.holder = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.holder.onClick(view);
        }
    }
    /**
     * Forwards a thumbnail click to the holder's onMoreClick.
     */
    public static class MoreClickListener implements android.view.View.OnClickListener{
        private BaseBrowserAdapter.ViewHolder holder;
        public MoreClickListener setHolder(BaseBrowserAdapter.ViewHolder value) {
            this.holder = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.holder.onMoreClick(view);
        }
    }
    /**
     * Forwards a checkbox click to the holder's onCheckBoxClick, and setHolder follows the same
     * null rule as the other listeners.
     */
    public static class CheckBoxClickListener implements android.view.View.OnClickListener{
        private BaseBrowserAdapter.ViewHolder holder;
        public CheckBoxClickListener setHolder(BaseBrowserAdapter.ViewHolder value) {
            this.holder = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.holder.onCheckBoxClick(view);
        }
    }
}
