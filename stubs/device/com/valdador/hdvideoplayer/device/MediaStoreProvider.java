// Stand-in for the device's media store (content://media/...), which Robolectric does not have:
// a small ContentProvider over an in-memory SQLite database that answers the app's queries on the
// external video, audio and video-thumbnail URIs. Videos and audio share one table, as on a
// device, so ids are unique across both. A delete by id removes that row and its file only
// through its own kind's URI, or through the files URI, which takes either kind.
package com.valdador.hdvideoplayer.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.content.UriMatcher;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int AUDIO = 3;
    private static final int AUDIO_ID = 4;
    private static final int VIDEO_THUMBNAILS = 5;
    private static final int FILE_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "external/video/thumbnails", VIDEO_THUMBNAILS);
        MATCHER.addURI(AUTHORITY, "external/file/#", FILE_ID);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT NOT NULL,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, duration INTEGER, resolution TEXT,"
                + " _size INTEGER, _data TEXT, mime_type TEXT, artist TEXT, album TEXT, album_id INTEGER)");
        database.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER,"
                + " _data TEXT, kind INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == VIDEO_THUMBNAILS) {
            return database.query("thumbnails", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Only the rows of the URI's media type (and id), then the caller's selection as given.
        String where = "media_type = ?";
        String[] args = {mediaType(match)};
        if (match == VIDEO_ID || match == AUDIO_ID) {
            where += " AND _id = ?";
            args = new String[]{args[0], uri.getLastPathSegment()};
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
            String[] allArgs = new String[args.length + (selectionArgs == null ? 0 : selectionArgs.length)];
            System.arraycopy(args, 0, allArgs, 0, args.length);
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, allArgs, args.length, selectionArgs.length);
            }
            args = allArgs;
        }
        return database.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == VIDEO_THUMBNAILS) {
            return ContentUris.withAppendedId(uri, database.insert("thumbnails", null, values));
        }
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(match));
        return ContentUris.withAppendedId(uri, database.insert("files", null, row));
    }

    /**
     * Deletes one item by its id URI, and its file; a video or audio URI only finds its own kind.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String where = match == FILE_ID ? "_id = ?" : "_id = ? AND media_type = ?";
        String[] args = match == FILE_ID ? new String[]{uri.getLastPathSegment()}
                : new String[]{uri.getLastPathSegment(), mediaType(match)};
        try (Cursor cursor = database.query("files", new String[]{"_data"}, where, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return database.delete("files", where, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not update the media store");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        database.close();
    }

    private static String mediaType(int match) {
        if (match == VIDEO || match == VIDEO_ID) {
            return "video";
        }
        if (match == AUDIO || match == AUDIO_ID) {
            return "audio";
        }
        throw new IllegalArgumentException("No such media store URI");
    }
}
