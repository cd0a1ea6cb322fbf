/*
 * Binds one row of an audio list: the title, subtitle, thumbnail, divider and "more" button are
 * filled from a list item, a media object, a cover drawable and several flags. Each setter records
 * a bit in mDirtyFlags and requests a rebind. executeBindings later snapshots those bits and
 * rewrites only the views whose inputs changed. bind checks the root view's layout tag before
 * constructing, and the constructor maps six views and marks everything dirty so the first pass
 * binds them all. Clicks on the more button go to the IAudioClickHandler through a
 * MoreClickListener that is reused across passes.
 */
package com.quatetec.backupdog.binding;

import android.text.TextUtils;

import org.videolan.vlc.gui.helpers.AsyncImageLoader;
import org.videolan.vlc.gui.helpers.UiTools;

public class AudioBrowserItemBinding extends android.databinding.ViewDataBinding {

	@android.support.annotation.Nullable
	private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;

	@android.support.annotation.Nullable
	private static final android.util.SparseIntArray viewsWithIds = null;
	@android.support.annotation.NonNull
	public final android.view.View divider;
	@android.support.annotation.NonNull
	public final android.widget.ImageView moreButton;
	@android.support.annotation.NonNull
	public final android.widget.LinearLayout container;
	@android.support.annotation.NonNull
	public final android.widget.ImageView thumbnail;
	@android.support.annotation.NonNull
	public final android.widget.TextView subtitle;
	@android.support.annotation.NonNull
	public final android.widget.TextView title;
	@android.support.annotation.Nullable
	private org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item;
	@android.support.annotation.Nullable
	private int alignMode;
	@android.support.annotation.Nullable
	private boolean showMore;
	@android.support.annotation.Nullable
	private android.graphics.drawable.BitmapDrawable cover;
	@android.support.annotation.Nullable
	private org.videolan.vlc.interfaces.IAudioClickHandler clickHandler;
	/**
	 * Kept across passes so that a new click handler reuses the same listener object instead of
	 * allocating one on each rebind; it is created lazily in executeBindings.
	 */
	private com.quatetec.backupdog.binding.AudioBrowserItemBinding.MoreClickListener moreClickListener;
	@android.support.annotation.Nullable
	private org.videolan.vlc.media.MediaWrapper media;
	@android.support.annotation.Nullable
	private int position;
	@android.support.annotation.Nullable
	private boolean showSeparator;
	/**
	 * Bit set of inputs changed since the last pass: 0x1 item, 0x2 alignMode, 0x4 showMore, 0x8
	 * cover, 0x10 clickHandler, 0x20 media, 0x40 position, 0x80 showSeparator, and 0x100 for a
	 * full rebind. It starts as -1, with every bit set, until the constructor's invalidateAll
	 * replaces it with 0x100.
	 */
	private long mDirtyFlags = -1L;

    /**
     * 0x100 is part of every view mask checked in executeBindings, so setting only this bit
     * rewrites all views on the next pass.
     */
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x100L;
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
        else if (1 == variableId) {

            setAlignMode((Integer) variable);
        }
        else if (4 == variableId) {

            setShowMore((Boolean) variable);
        }
        else if (5 == variableId) {

            setCover((android.graphics.drawable.BitmapDrawable) variable);
        }
        else if (7 == variableId) {

            setClickHandler((org.videolan.vlc.interfaces.IAudioClickHandler) variable);
        }
        else if (14 == variableId) {

            setMedia((org.videolan.vlc.media.MediaWrapper) variable);
        }
        else if (15 == variableId) {

            setPosition((Integer) variable);
        }
        else if (9 == variableId) {

            setShowSeparator((Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

	/**
	 * Each setter follows the same order: store the value, set its dirty bit under the lock that
	 * executeBindings also takes, notify observers with the id that setVariable uses, then
	 * schedule a rebind. Setting the bit before requestRebind ensures the scheduled pass sees the
	 * change.
	 */
	public void setItem(@android.support.annotation.Nullable org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item) {
		this.item = item;
		synchronized(this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(12);
		super.requestRebind();
	}
	public void setAlignMode(int alignMode) {
		this.alignMode = alignMode;
		synchronized(this) {
			mDirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(1);
		super.requestRebind();
	}
	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
		synchronized(this) {
			mDirtyFlags |= 0x4L;
		}
		notifyPropertyChanged(4);
		super.requestRebind();
	}
	public void setCover(@android.support.annotation.Nullable android.graphics.drawable.BitmapDrawable cover) {
		this.cover = cover;
		synchronized(this) {
			mDirtyFlags |= 0x8L;
		}
		notifyPropertyChanged(5);
		super.requestRebind();
	}
	public void setClickHandler(@android.support.annotation.Nullable org.videolan.vlc.interfaces.IAudioClickHandler clickHandler) {
		this.clickHandler = clickHandler;
		synchronized(this) {
			mDirtyFlags |= 0x10L;
		}
		notifyPropertyChanged(7);
		super.requestRebind();
	}
	public void setMedia(@android.support.annotation.Nullable org.videolan.vlc.media.MediaWrapper media) {
		this.media = media;
		synchronized(this) {
			mDirtyFlags |= 0x20L;
		}
		notifyPropertyChanged(14);
		super.requestRebind();
	}
	public void setPosition(int position) {
		this.position = position;
		synchronized(this) {
			mDirtyFlags |= 0x40L;
		}
		notifyPropertyChanged(15);
		super.requestRebind();
	}
	public void setShowSeparator(boolean showSeparator) {
		this.showSeparator = showSeparator;
		synchronized(this) {
			mDirtyFlags |= 0x80L;
		}
		notifyPropertyChanged(9);
		super.requestRebind();
	}
	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		// Snapshot and clear under the lock, so a setter that runs during this pass sets bits for
		// the next pass and its change is not lost.
		synchronized(this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		org.videolan.vlc.gui.audio.AudioBrowserListAdapter.ListItem item = this.item;
		boolean mediaArtistIsNull = false;
		int alignMode = this.alignMode;
		boolean mediaTitleIsNull = false;
		java.lang.String mediaTitle = null;
		boolean showMore = this.showMore;
		int dividerVisibility = 0;
		android.graphics.drawable.BitmapDrawable cover = this.cover;
		org.videolan.vlc.interfaces.IAudioClickHandler clickHandler = this.clickHandler;
		java.lang.String mediaArtist = null;
		java.lang.String itemSubTitle = null;
		org.videolan.vlc.media.MediaWrapper media = this.media;
		int position = this.position;
		boolean showSeparator = this.showSeparator;
		boolean itemSubTitleIsEmpty;

		// Mask 0x121 means item, media or full rebind, because the title and subtitle text depend
		// on both. For example, after only setMedia, dirtyFlags is 0x20: it passes this mask, but
		// it fails the divider, thumbnail and more-button masks, so those views keep their state.
		if ((dirtyFlags & 0x121L) != 0) {
			if (item != null) {
				itemSubTitle = item.mSubTitle;
			}
			if (media != null) {
				mediaTitle = media.getTitle();
				mediaArtist = media.getArtist();
			}
			itemSubTitleIsEmpty = TextUtils.isEmpty(itemSubTitle);
			mediaTitleIsNull = mediaTitle == null;
			mediaArtistIsNull = mediaArtist == null;
			if ((dirtyFlags & 0x121L) != 0) {
				if (itemSubTitleIsEmpty) {
					dirtyFlags |= 0x400L;
				}
				else {
					dirtyFlags |= 0x200L;
				}
			}
			if ((dirtyFlags & 0x121L) != 0) {
				if (mediaTitleIsNull) {
					dirtyFlags |= 0x4000L;
				}
				else {
					dirtyFlags |= 0x2000L;
				}
			}
			if ((dirtyFlags & 0x121L) != 0) {
				if (mediaArtistIsNull) {
					dirtyFlags |= 0x40000L;
				}
				else {
					dirtyFlags |= 0x20000L;
				}
			}
		}
		else {
			mediaArtist = null;
			itemSubTitle = null;
			mediaTitle = null;
			itemSubTitleIsEmpty = false;
		}
		com.quatetec.backupdog.binding.AudioBrowserItemBinding.MoreClickListener moreClickListener;
		int moreButtonVisibility;
		// Mask 0x114 covers showMore, clickHandler and full rebind, because the click binding
		// takes both the listener and showMore. The visibility below needs only showMore (0x104).
		if ((dirtyFlags & 0x114L) != 0) {
			if ((dirtyFlags & 0x104L) != 0) {
				if (showMore) {
					dirtyFlags |= 0x400000L;
				}
				else {
					dirtyFlags |= 0x200000L;
				}
			}
			if ((dirtyFlags & 0x104L) != 0) {
				moreButtonVisibility = showMore ? android.view.View.VISIBLE : android.view.View.GONE;
			}
			else {
				moreButtonVisibility = 0;
			}
			// With a null handler the listener stays null, so the button's click listener is
			// cleared when setOnClick runs below.
			if (clickHandler != null) {
				com.quatetec.backupdog.binding.AudioBrowserItemBinding.MoreClickListener cachedListener;
				if (this.moreClickListener == null) {
					cachedListener = new com.quatetec.backupdog.binding.AudioBrowserItemBinding.MoreClickListener();
					this.moreClickListener = cachedListener;
				}
				else {
					cachedListener = this.moreClickListener;
				}
				moreClickListener = cachedListener.setClickHandler(clickHandler);
			}
			else {
				moreClickListener = null;
			}
		}
		else {
			moreClickListener = null;
			moreButtonVisibility = 0;
		}
		int thumbnailAndroidVisibility;
		// Thumbnail visibility follows the cover: VISIBLE when a drawable is set, GONE when it is
		// null.
		if ((dirtyFlags & 0x108L) != 0) {
			boolean hasCover = cover != null;
			if ((dirtyFlags & 0x108L) != 0) {
				if (hasCover) {
					dirtyFlags |= 0x10000L;
				}
				else {
					dirtyFlags |= 0x8000L;
				}
			}
			thumbnailAndroidVisibility = hasCover ? android.view.View.VISIBLE : android.view.View.GONE;
		}
		else {
			thumbnailAndroidVisibility = 0;
		}
		if ((dirtyFlags & 0x180L) != 0) {
			if ((dirtyFlags & 0x180L) != 0) {
				if (showSeparator) {
					dirtyFlags |= 0x1000L;
				}
				else {
					dirtyFlags |= 0x800L;
				}
			}
			dividerVisibility = showSeparator ? android.view.View.VISIBLE : android.view.View.GONE;
		}
		// the media artist is shown when known, otherwise the item subtitle
		java.lang.String subtitleText = (dirtyFlags & 0x121L) != 0 ? (!mediaArtistIsNull ? mediaArtist : itemSubTitle) : null;
		// Bit 0x4000 was set above only when the media title is null, so item.mTitle is read only
		// when it will become the title. With no item the title is null.
		java.lang.String itemTitle = (dirtyFlags & 0x4000L) != 0 && item != null ? item.mTitle : null;
		// Bit 0x400 means the item subtitle is empty. Example: subtitle "" and artist null set
		// 0x400, so subtitleHidden is true and the view is GONE. A subtitle "Live" sets 0x200
		// instead, and subtitleHidden stays false.
		boolean subtitleHidden = (dirtyFlags & 0x400L) != 0 ? TextUtils.isEmpty(mediaArtist) : false;
		java.lang.String titleText;
		int subtitleVisibility;
		if ((dirtyFlags & 0x121L) != 0) {
			// the subtitle is hidden only when both the item subtitle and the media artist are empty
			if (!itemSubTitleIsEmpty) {
				subtitleHidden = false;
			}
			titleText = mediaTitleIsNull ? itemTitle : mediaTitle;
			if ((dirtyFlags & 0x121L) != 0) {
				if (subtitleHidden) {
					dirtyFlags |= 0x100000L;
				}
				else {
					dirtyFlags |= 0x80000L;
				}
			}
			subtitleVisibility = subtitleHidden ? android.view.View.GONE : android.view.View.VISIBLE;
		}
		else {
			subtitleVisibility = 0;
			titleText = null;
		}
		if ((dirtyFlags & 0x180L) != 0) {
			this.divider.setVisibility(dividerVisibility);
		}
		if ((dirtyFlags & 0x140L) != 0) {
			// The row position is stored as the more button's tag, so the view passed on to
			// onMoreClick carries it.
			this.moreButton.setTag(position);
		}
		if ((dirtyFlags & 0x104L) != 0) {
			this.moreButton.setVisibility(moreButtonVisibility);
		}
		if ((dirtyFlags & 0x114L) != 0) {
			// The listener and the clickable state are set together, with clickable taken from
			// showMore.
			android.databinding.adapters.ViewBindingAdapter.setOnClick(this.moreButton, moreClickListener, showMore);
		}
		if ((dirtyFlags & 0x108L) != 0) {
			android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.thumbnail, cover);
			this.thumbnail.setVisibility(thumbnailAndroidVisibility);
		}
		// Runs on item changes alone (0x101), independently of the cover bits, and after
		// setImageDrawable when both are pending in one pass.
		if ((dirtyFlags & 0x101L) != 0) {
			AsyncImageLoader.loadPicture(this.thumbnail, item);
		}
		if ((dirtyFlags & 0x121L) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitle, subtitleText);
			this.subtitle.setVisibility(subtitleVisibility);
			android.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
		}
		if ((dirtyFlags & 0x102L) != 0) {
			UiTools.setAlignModeByPref(this.title, alignMode);
		}
	}
	@android.support.annotation.NonNull
	public static AudioBrowserItemBinding bind(@android.support.annotation.NonNull android.view.View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
		// The root view must carry this layout's tag string. Any other tag, including null, raises
		// a RuntimeException that names the tag found.
		if (!"layout/audio_browser_item_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new AudioBrowserItemBinding(bindingComponent, view);
	}
	public AudioBrowserItemBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull android.view.View view) {
		super(bindingComponent, view, 0);
		// Collects the six tagged views into an array by index. Clearing each tag afterwards
		// removes the layout markers, and invalidateAll makes the first pass bind every view.
		final Object[] bindings = mapBindings(bindingComponent, view, 6, includes, viewsWithIds);
		this.divider = (android.view.View) bindings[5];
		this.divider.setTag(null);
		this.moreButton = (android.widget.ImageView) bindings[4];
		this.moreButton.setTag(null);
		this.container = (android.widget.LinearLayout) bindings[0];
		this.container.setTag(null);
		this.thumbnail = (android.widget.ImageView) bindings[1];
		this.thumbnail.setTag(null);
		this.subtitle = (android.widget.TextView) bindings[3];
		this.subtitle.setTag(null);
		this.title = (android.widget.TextView) bindings[2];
		this.title.setTag(null);
		setRootTag(view);
		invalidateAll();
	}
	public static class MoreClickListener implements android.view.View.OnClickListener{
		private org.videolan.vlc.interfaces.IAudioClickHandler handler;
		/**
		 * Returns this only for a non-null handler, so callers get null rather than a listener
		 * with nothing to call.
		 */
		public MoreClickListener setClickHandler(org.videolan.vlc.interfaces.IAudioClickHandler handler) {
			this.handler = handler;
			return (handler == null) ? null : this;
		}
		@Override
		public void onClick(android.view.View view) { 
			// Forwards the clicked view, whose tag holds the row position set in executeBindings.
			this.handler.onMoreClick(view);
		}
	}
}
