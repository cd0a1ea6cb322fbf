/*
 * Binds FileItem rows to list or grid views and fills in image and video thumbnails on a
 * background thread. Views queue items through queueThumbnail into a shared pending list. The
 * worker started by startThumbnailThread takes items from the head, reads a cached thumbnail file
 * or has Glide decode the source, stores the bitmap on the item and posts message 100.
 * ThumbnailHandler turns that message into notifyDataSetChanged unless notifications are
 * suspended, and getView then draws the stored bitmap. The nested adapters change the row layout,
 * thumbnail size and fallback image, each with its own worker, but share the base class's queue,
 * lock and stop rule.
 */
package com.quatetec.backupdog.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.R;
import com.quatetec.backupdog.module.ExifThumbnailLoader;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.TransferFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Thumbnails live on each FileItem rather than on the views, so a bitmap loaded once survives row
 * recycling and later getView calls.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {
  protected Context context;
  protected int layoutResId;
  protected String directory;
  /**
   * The handler is created on the thread that runs the constructor, so its messages run on that
   * thread's Looper. The adapter must be built on the UI thread for notifyDataSetChanged to run
   * there.
   */
  protected Handler handler;
  /**
   * Marked volatile so the worker sees a reassignment or null made on another thread at its next
   * loop check. Only the thread held here keeps running.
   */
  protected volatile Thread thumbnailThread;
  /**
   * Read by ThumbnailHandler before each refresh.
   */
  protected boolean suspendNotify = false;
  /**
   * Items awaiting a thumbnail, head first. It is changed only under the adapter's monitor,
   * through the synchronized methods here and the workers' synchronized blocks.
   */
  protected ArrayList<FileItem> pendingItems = new ArrayList<>();

  public FileListAdapter(Context context, int textViewResourceId,
                         List<FileItem> objects) {
    super(context, textViewResourceId, objects);
    this.context = context;
    this.layoutResId = textViewResourceId;
    directory = "";
    // The handler keeps only a weak reference, so messages still queued do not keep the adapter
    // reachable.
    handler = new ThumbnailHandler(this);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are inflated once and then recycled. The holder caches the child views so later calls
    // skip findViewById.
    if (convertView == null) {
      convertView = LayoutInflater.from(this.getContext()).inflate(
          layoutResId, null);
      FileViewHolder holder = new FileViewHolder();
      holder.name = (TextView) convertView.findViewById(R.id.textView_file_name);
      holder.size = (TextView) convertView.findViewById(R.id.textView_file_size);
      holder.date = (TextView) convertView.findViewById(R.id.textView_file_date);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_file_selected);
      holder.icon = (ImageView) convertView.findViewById(R.id.imageView_file_icon);
      convertView.setTag(holder);
    }
    FileViewHolder holder = (FileViewHolder) convertView.getTag();

    FileItem item = this.getItem(position);
    holder.name.setText(item.getName());
    holder.size.setText(item.getSizeText());
    holder.date.setText(item.getDateText());
    // The check box is shown only for checked items and is GONE otherwise, so it takes no space.
    // Its tick follows the separate selected flag.
    int visibility = item.isChecked() ? View.VISIBLE : View.GONE;
    holder.checkBox.setVisibility(visibility);
    holder.checkBox.setChecked(item.isSelected());

    // The kind's icon is set first so a recycled row does not keep the previous item's thumbnail.
    // It is replaced below when this item already has a bitmap.
    holder.icon.setImageResource(iconResourceFor(item.getKind()));

    // Nothing is queued here; a bitmap appears only after the item has been queued elsewhere and
    // the worker has finished it.
    if (item.getKind().equals("image") || item.getKind().equals("video")) {
      Bitmap bitmap = item.getThumbnail();
      if (bitmap != null) {
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.icon.setImageDrawable(new BitmapDrawable(CustomApplication.getContext().getResources(), bitmap));
      }
    }
    return convertView;
  }

  /**
   * Maps a kind string to a drawable, and unknown kinds fall back to the launcher icon. For
   * example, "zip" gives R.mipmap.ic_launcher while "compressed" gives icon_rar. The kind must not
   * be null, because a switch on a null String throws NullPointerException.
   */
  public static int iconResourceFor(String kind) {
    int resourceId;
    switch (kind) {
      case " directory":
        resourceId = R.drawable.icon_folder;
        break;
      case "other":
        resourceId = R.drawable.icon_file;
        break;
      case "image":
        resourceId = R.drawable.icon_image;
        break;
      case "video":
        resourceId = R.drawable.icon_video;
        break;
      case "audio":
        resourceId = R.drawable.icon_audio;
        break;
      case "pdf":
        resourceId = R.drawable.icon_pdf;
        break;
      case "text":
        resourceId = R.drawable.icon_text;
        break;
      case "ms-doc":
        resourceId = R.drawable.icon_ms_doc;
        break;
      case "ms-xls":
        resourceId = R.drawable.icon_ms_xls;
        break;
      case "ms-ppt":
        resourceId = R.drawable.icon_ms_ppt;
        break;
      case "compressed":
        resourceId = R.drawable.icon_rar;
        break;


      default:
        resourceId = R.mipmap.ic_launcher;
    }

    return resourceId;
  }

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  /**
   * While true, the handler skips notifyDataSetChanged for finished thumbnails, but loading
   * continues.
   */
  public void setSuspendNotify(boolean suspend) {
    this.suspendNotify = suspend;
  }

  /**
   * Each call starts a new thread and overwrites the field, so any earlier worker exits at its
   * next loop check. Subclasses override this to run their own task.
   */
  public void startThumbnailThread() {
    Runnable task = new FileThumbnailTask();
    thumbnailThread = new Thread(task, "GetThumbnailRunnable");
    thumbnailThread.start();
  }

  // Clearing the reference ends the worker's polling loop.
  public void stopThumbnailThread() {
    if (thumbnailThread != null) {
      // No interrupt is sent. A worker blocked in a Glide load finishes that item, stores it and
      // posts its message before it sees the cleared field.
      thumbnailThread = null;
    }
  }

  /**
   * Only image and video items without a thumbnail are queued. With prepend the item moves to the
   * head even if it is already waiting, so the worker takes it next. Without prepend it goes to
   * the tail unless it is already present. Duplicates are detected through FileItem equality.
   */
  public synchronized void queueThumbnail(final FileItem item, final boolean prepend) {
    if (!(item.getKind().equals("image") || item.getKind().equals("video"))) return;
    if (item.getThumbnail() != null) return;
    if (prepend) {
      if (pendingItems.contains(item)) {
        pendingItems.remove(item);
      }
      pendingItems.add(0, item);
    } else {
      if (!pendingItems.contains(item)) {
        pendingItems.add(item);
      }
    }
  }

  /**
   * Drops an item that is still waiting. An item the worker has already taken is unaffected and is
   * still finished.
   */
  public synchronized void removePending(final FileItem item) {
    pendingItems.remove(item);
  }

  class FileViewHolder {
    TextView name;
    TextView size;
    TextView date;
    CheckBox checkBox;
    ImageView icon;
  }

  /**
   * The base worker tries, in order: the cached file, ExifThumbnailLoader for .jpg names, Glide at
   * 100 by 100, and finally a stock icon.
   */
  class FileThumbnailTask implements Runnable {
    @Override
    public void run() {

      // The worker keeps running while the shared field holds it, so stopThumbnailThread, or a
      // later startThumbnailThread that replaces the field, ends it. Each item is taken from the
      // head of the queue, under the adapter's lock that the UI thread's queueing also holds,
      // which makes items queued with prepend load first.
      while (thumbnailThread == Thread.currentThread()) {
        // The unlocked isEmpty check avoids taking the lock on each empty pass. The repeat check
        // under the lock is needed because removePending can empty the queue in between.
        if (!pendingItems.isEmpty()) {
          FileItem item;
          synchronized (FileListAdapter.this) {
            item = pendingItems.isEmpty() ? null : pendingItems.remove(0);
          }
          if (item == null) continue;

          Bitmap bitmap = null;
          // A thumbnail file written on an earlier pass is tried first. Decoding it as RGB_565
          // uses two bytes per pixel instead of four.
          String filePath = item.getThumbnailPath();
          if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inJustDecodeBounds = false;
              options.inPreferredConfig = Bitmap.Config.RGB_565;
              bitmap = BitmapFactory.decodeFile(filePath, options);
            }
          }

          // Reached when there is no path or file, or when the file could not be decoded.
          if (bitmap == null) {
            if (item.getKind().equals("image")) {
              // Only names ending in .jpg or .JPG run ExifThumbnailLoader. A result of 0 counts as
              // success, and the bitmap is then read back from the item. A bitmap found this way
              // is not written to the cache file.
              if (item.getName().endsWith(".jpg") || item.getName().endsWith(".JPG")) {
                ExifThumbnailLoader loader = new ExifThumbnailLoader(item);
                int result = loader.loadThumbnail();
                if (result == 0) {
                  bitmap = item.getThumbnail();
                }
              }
              if (bitmap == null) {
                try {
                  // get() blocks this worker until Glide has produced a 100 by 100 bitmap. Memory
                  // and disk caching are turned off, so the only copies are the item's field and
                  // the file written below. Failures are printed and leave bitmap null.
                  bitmap = Glide.with(context)
                      .load(item.getPath())
                      .asBitmap()
                      .skipMemoryCache(true)
                      .diskCacheStrategy(DiskCacheStrategy.NONE)
                      .into(100, 100)
                      .get();
                } catch (ExecutionException e) {
                  e.printStackTrace();
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                // On failure the generic image icon is stored. It is not null, so queueThumbnail
                // will not queue the item again.
                if (bitmap == null) {
                  bitmap = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(), R.drawable.icon_image);
                } else {
                  File directory = new File(CustomApplication.getContext().getExternalCacheDir()
                      + File.separator + "thumbnail/");
                  // The file is written only when the cache's thumbnail directory exists or can be
                  // created. JPEG quality 20 keeps the file small.
                  if (directory.exists() || directory.mkdirs()) {
                    if (filePath != null) {
                      File file = new File(filePath);

                      try {
                        // A missing file is written only if createNewFile succeeds. An existing
                        // file, reached here because it failed to decode above, is overwritten.
                        if (!file.exists()) {
                          if (file.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                            fos.close();
                          }
                        } else {
                          FileOutputStream fos = new FileOutputStream(file);
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                          fos.close();
                        }
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
              }
            } else if (item.getKind().equals("video")) {
              try {
                bitmap = Glide.with(context)
                    .load(item.getPath())
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(100, 100)
                    .get();
              } catch (ExecutionException e) {
                e.printStackTrace();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }

              if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(), R.drawable.icon_video);
              } else {
                File directory = new File(CustomApplication.getContext().getExternalCacheDir()
                    + File.separator + "thumbnail/");
                if (directory.exists() || directory.mkdirs()) {
                  if (filePath != null) {
                    File file = new File(filePath);

                    try {
                      if (!file.exists()) {
                        if (file.createNewFile()) {
                          FileOutputStream fos = new FileOutputStream(file);
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                          fos.close();
                        }
                      } else {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                        fos.close();
                      }
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
          }
          // The item is updated on the worker thread, and message 100 then makes the handler
          // refresh the list on its own thread.
          item.setThumbnail(bitmap);

          Message msg = handler.obtainMessage(100);
          msg.what = 100;
          handler.sendMessage(msg);
        }
      }
    }
  }

  /**
   * Video rows use their own layout and request a square thumbnail 75 dp on each side.
   */
  public static class VideoAdapter extends FileListAdapter {
    private int thumbnailSize;

    public VideoAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
      super(context, textViewResourceId, objects);
      float density = context.getResources().getDisplayMetrics().density;
      // Converts 75 dp to pixels; for example, a density of 2.0 gives 150 pixels on each side.
      this.thumbnailSize = (int) (75 * density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.video_item, null);
        VideoViewHolder holder = new VideoViewHolder();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView_video_item);
        holder.name = (TextView) convertView.findViewById(R.id.textView_file_name);
        holder.date = (TextView) convertView.findViewById(R.id.textView_file_date);
        holder.size = (TextView) convertView.findViewById(R.id.textView_file_size);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_selected);
        convertView.setTag(holder);
      }
      VideoViewHolder holder = (VideoViewHolder) convertView.getTag();
      FileItem item = this.getItem(position);
      holder.name.setText(item.getName());
      holder.date.setText(item.getDateText());
      holder.size.setText(item.getSizeText());
      // INVISIBLE keeps the check box's space, so unchecked rows line up with checked ones.
      int visibility = item.isChecked() ? View.VISIBLE : View.INVISIBLE;
      holder.checkBox.setVisibility(visibility);
      holder.checkBox.setChecked(item.isSelected());
      Bitmap bitmap = item.getThumbnail();
      // A placeholder shape stands in until the worker finishes; unlike the base getView, no kind
      // icon is shown.
      if (bitmap == null) {
        holder.thumbnail.setImageResource(R.drawable.shape_placeholder);
      } else {
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.thumbnail.setImageDrawable(new BitmapDrawable(CustomApplication.getContext().getResources(), bitmap));
      }

      return convertView;
    }


    @Override
    public void startThumbnailThread() {
      Runnable task = new VideoThumbnailTask();
      thumbnailThread = new Thread(task, "GetVideoThumbnailRunnable");
      thumbnailThread.start();
    }

    /**
     * Follows the base worker's flow without the ExifThumbnailLoader step. It loads at
     * thumbnailSize on each side and falls back to the video icon.
     */
    class VideoThumbnailTask implements Runnable {
      @Override
      public void run() {
        while (thumbnailThread == Thread.currentThread()) {
          if (!pendingItems.isEmpty()) {
            FileItem item;
            // VideoAdapter.this is the same object as the base adapter's monitor, so this lock
            // matches the one held by queueThumbnail and removePending.
            synchronized (VideoAdapter.this) {
              item = pendingItems.isEmpty() ? null : pendingItems.remove(0);
            }
            if (item == null) continue;

            Bitmap bitmap = null;
            String filePath = item.getThumbnailPath();
            if (filePath != null) {
              File file = new File(filePath);
              if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(filePath, options);
              }
            }

            if (bitmap == null) {
              try {
                bitmap = Glide.with(context)
                    .load(item.getPath())
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(thumbnailSize, thumbnailSize)
                    .get();
              } catch (ExecutionException e) {
                e.printStackTrace();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(CustomApplication.getContext().getResources(), R.drawable.icon_video);
              } else {
                File directory = new File(CustomApplication.getContext().getExternalCacheDir()
                    + File.separator + "thumbnail/");
                if (directory.exists() || directory.mkdirs()) {
                  if (filePath != null) {
                    File file = new File(filePath);

                    try {
                      if (!file.exists()) {
                        if (file.createNewFile()) {
                          FileOutputStream fos = new FileOutputStream(file);
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                          fos.close();
                        }
                      } else {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                        fos.close();
                      }
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
            item.setThumbnail(bitmap);
            Message msg = handler.obtainMessage(100);
            msg.what = 100;
            handler.sendMessage(msg);
          }
        }
      }
    }

    class VideoViewHolder {
      ImageView thumbnail;
      TextView name;
      TextView size;
      TextView date;
      CheckBox checkBox;
    }
  }

  /**
   * Grid cells show only a thumbnail and a check box, with no name, size or date.
   */
  public static class ImageAdapter extends FileListAdapter {
    private int thumbnailWidth;
    private int thumbnailHeight;

    public ImageAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
      super(context, textViewResourceId, objects);
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      float density = metrics.density;
      int spacing = (int) (5 * density);
      // Subtracts five gaps of 5 dp from the screen width and splits the rest in four. At 1080
      // pixels and density 3.0, spacing is 15 and each side is (1080 - 75) / 4 = 251 pixels. The
      // height uses the same formula, so cells are square.
      this.thumbnailWidth = (metrics.widthPixels - spacing * 5) / 4;
      this.thumbnailHeight = (metrics.widthPixels - spacing * 5) / 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.image_item, null);
        ImageViewHolder holder = new ImageViewHolder();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView_image_item);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_selected);
        convertView.setTag(holder);
      }
      ImageViewHolder holder = (ImageViewHolder) convertView.getTag();
      FileItem item = this.getItem(position);

      int visibility = item.isChecked() ? View.VISIBLE : View.INVISIBLE;
      holder.checkBox.setVisibility(visibility);
      holder.checkBox.setChecked(item.isSelected());

      Bitmap bitmap = item.getThumbnail();
      if (bitmap == null) {
        holder.thumbnail.setImageResource(R.drawable.shape_placeholder);
      } else {
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.thumbnail.setImageDrawable(new BitmapDrawable(CustomApplication.getContext().getResources(), bitmap));
      }

      return convertView;
    }

    @Override
    public void startThumbnailThread() {
      Runnable task = new ImageThumbnailTask();
      thumbnailThread = new Thread(task, "GetImageThumbnailRunnable");
      thumbnailThread.start();
    }

    /**
     * Follows the video worker's flow but loads at the grid cell size. A failed load stores a
     * drawn placeholder instead of an icon.
     */
    class ImageThumbnailTask implements Runnable {
      @Override
      public void run() {
        while (thumbnailThread == Thread.currentThread()) {
          if (!pendingItems.isEmpty()) {
            FileItem item;
            synchronized (ImageAdapter.this) {
              item = pendingItems.isEmpty() ? null : pendingItems.remove(0);
            }
            if (item == null) continue;

            Bitmap bitmap = null;
            String filePath = item.getThumbnailPath();
            if (filePath != null) {
              File file = new File(filePath);
              if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(filePath, options);
              }
            }

            if (bitmap == null) {
              try {
                bitmap = Glide.with(context)
                    .load(item.getPath())
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(thumbnailWidth, thumbnailHeight)
                    .get();
              } catch (ExecutionException e) {
                e.printStackTrace();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              if (bitmap == null) {
                // The placeholder drawable is rendered to a bitmap so the item still gets a
                // non-null thumbnail and is not queued again.
                Drawable drawable = ContextCompat.getDrawable(CustomApplication.getContext(),
                    R.drawable.shape_placeholder);
                bitmap = drawableToBitmap(drawable);
              } else {
                File directory = new File(CustomApplication.getContext().getExternalCacheDir()
                    + File.separator + "thumbnail/");
                if (directory.exists() || directory.mkdirs()) {
                  if (filePath != null) {
                    File file = new File(filePath);

                    try {
                      if (!file.exists()) {
                        if (file.createNewFile()) {
                          FileOutputStream fos = new FileOutputStream(file);
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                          fos.close();
                        }
                      } else {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                        fos.close();
                      }
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
            item.setThumbnail(bitmap);
            Message msg = handler.obtainMessage(100);
            msg.what = 100;
            handler.sendMessage(msg);
          }
        }
      }

      /**
       * Stretches the drawable over a fresh 100 by 100 RGB_565 bitmap, so the result does not
       * depend on the drawable's own size.
       */
      public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
      }
    }

    class ImageViewHolder {
      ImageView thumbnail;
      CheckBox checkBox;
    }
  }

  /**
   * Shows backup progress per row. Every item must be a TransferFile, because getView casts each
   * one.
   */
  public static class BackupProgressAdapter extends FileListAdapter {
    public BackupProgressAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.file_item_with_progress, null);
        BackupViewHolder holder = new BackupViewHolder();

        holder.icon = (ImageView) convertView.findViewById(R.id.imageView_file_icon);
        holder.name = (TextView) convertView.findViewById(R.id.textView_file_name);
        holder.size = (TextView) convertView.findViewById(R.id.textView_file_size);
        holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar_file_progress);
        convertView.setTag(holder);
      }
      BackupViewHolder holder = (BackupViewHolder) convertView.getTag();
      TransferFile item = (TransferFile) this.getItem(position);

      holder.name.setText(item.getName());
      // State 2 shows the completed text, 0 the waiting text and -1 the failed text, each with the
      // bar hidden. Any other state shows the bar at the item's percent, with a size text of the
      // form done (total).
      if (item.getState() == 2) {
        holder.size.setText(CustomApplication.getContext().getResources().getString(R.string.info_message_backup_completed));
        holder.progress.setVisibility(View.INVISIBLE);
      } else if (item.getState() == 0) {
        holder.size.setText(CustomApplication.getContext().getResources().getString(R.string.info_message_backup_file_waiting_inline));
        holder.progress.setVisibility(View.INVISIBLE);
      } else if (item.getState() == -1) {
        holder.size.setText(CustomApplication.getContext().getResources().getString(R.string.info_message_backup_failed));
        holder.progress.setVisibility(View.INVISIBLE);
      } else {
        holder.progress.setProgress(item.getPercent());
        String sizeDone = FileUtils.formatSize(item.getBytesDone());
        String sizeTotal = item.getSizeText();
        holder.size.setText(String.format("%s (%s)", sizeDone, sizeTotal));
        holder.progress.setVisibility(View.VISIBLE);
      }

      holder.icon.setImageResource(iconResourceFor(item.getKind()));

      // Uses endsWith on the kind, so any kind ending in image or video shows its stored thumbnail
      // over the icon.
      if (item.getKind().endsWith("image") || item.getKind().endsWith("video")) {
        Bitmap bitmap = item.getThumbnail();
        if (bitmap != null) {
          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
          holder.icon.setImageDrawable(new BitmapDrawable(CustomApplication.getContext().getResources(), bitmap));
        }
      }
      return convertView;
    }

    @Override
    public void startThumbnailThread() {
      Runnable task = new BackupThumbnailTask();
      thumbnailThread = new Thread(task, "GetBackupFileThumbnailRunnable");
      thumbnailThread.start();
    }


    class BackupViewHolder {
      ImageView icon;
      TextView name;
      TextView size;
      ProgressBar progress;
    }

    /**
     * Follows the base worker's flow without the ExifThumbnailLoader step. On failure nothing
     * replaces the null bitmap, so the row keeps its kind icon and the item can be queued again.
     */
    class BackupThumbnailTask implements Runnable {
      @Override
      public void run() {
        while (thumbnailThread == Thread.currentThread()) {
          if (!pendingItems.isEmpty()) {
            FileItem item;
            synchronized (BackupProgressAdapter.this) {
              item = pendingItems.isEmpty() ? null : pendingItems.remove(0);
            }
            if (item == null) continue;

            Bitmap bitmap = null;
            String filePath = item.getThumbnailPath();
            if (filePath != null) {
              File file = new File(filePath);
              if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(filePath, options);
              }
            }

            if (bitmap == null) {
              try {
                bitmap = Glide
                    .with(context)
                    .load(item.getPath())
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(100, 100).get();
              } catch (ExecutionException e) {
                e.printStackTrace();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              if (bitmap != null) {
                File directory = new File(CustomApplication.getContext().getExternalCacheDir()
                    + File.separator + "thumbnail/");
                if (directory.exists() || directory.mkdirs()) {
                  if (filePath != null) {
                    File file = new File(filePath);

                    try {
                      if (!file.exists()) {
                        if (file.createNewFile()) {
                          FileOutputStream fos = new FileOutputStream(file);
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                          fos.close();
                        }
                      } else {
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                        fos.close();
                      }
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
            item.setThumbnail(bitmap);

            Message msg = handler.obtainMessage(100);
            msg.what = 100;
            handler.sendMessage(msg);
          }
        }
      }
    }
  }

  /**
   * Runs on the Looper of the thread that built the adapter and turns each message 100 into a list
   * refresh. Other codes are ignored.
   */
  static class ThumbnailHandler extends Handler {
    private WeakReference<FileListAdapter> adapterRef;

    ThumbnailHandler(FileListAdapter adapter) {
      this.adapterRef = new WeakReference<>(adapter);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // The adapter may already have been collected, in which case the message is dropped.
      FileListAdapter adapter = adapterRef.get();
      if (adapter != null) {
        switch (msg.what) {
          case 100: {
            // The bitmap is already stored on the item, so a skipped refresh only delays its
            // display until the next notifyDataSetChanged.
            if (!adapter.suspendNotify) {
              adapter.notifyDataSetChanged();
            }
            break;
          }
        }
      }
    }
  }

}
