/* Stand-in for the VLC media player library (org.videolan.vlc.*) that the app embeds; a plain stand-in, not the real library. */
package org.videolan.vlc.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.videolan.vlc.VLCApplication;

/** The player's database: the media it has played and a search history. */
public class MediaDatabase {
    private static final String MEDIA = "media";
    private static final String SEARCH_HISTORY = "search_history";
    private static MediaDatabase instance;

    private final SQLiteOpenHelper helper;

    /** The database of the context given to {@link VLCApplication#init}. */
    public static synchronized MediaDatabase getInstance() {
        if (instance == null) {
            Context context = VLCApplication.getAppContext();
            if (context == null) {
                throw new IllegalStateException("VLCApplication.init(Context) has not been called");
            }
            instance = new MediaDatabase(context);
        }
        return instance;
    }

    private MediaDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, "vlc_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + MEDIA
                        + " (uri TEXT PRIMARY KEY, title TEXT, last_played INTEGER)");
                db.execSQL("CREATE TABLE " + SEARCH_HISTORY
                        + " (query TEXT PRIMARY KEY, date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + MEDIA);
                db.execSQL("DROP TABLE IF EXISTS " + SEARCH_HISTORY);
                onCreate(db);
            }
        };
    }

    /** Records that the media was played (the player screen calls this). */
    public synchronized void addMedia(Uri uri, String title) {
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        values.put("title", title);
        values.put("last_played", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict(MEDIA, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clearSearchHistory() {
        helper.getWritableDatabase().delete(SEARCH_HISTORY, null, null);
    }

    /** Removes every recorded media. */
    public synchronized void emptyDatabase() {
        helper.getWritableDatabase().delete(MEDIA, null, null);
    }
}
