package com.valdador.hdvideoplayer.DataLoaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the media store's content URIs of files and the pictures that go with them: a video's
 * thumbnail and an audio item's album art.
 */
public class MediaItemThumbLoader {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The content URI of the video at that path, or null when the media store has no such video.
     */
    public static Uri getVideoContentUri(Context context, String path) {
        return getContentUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    /**
     * The content URI of the audio item at that path, or null when the media store has none.
     */
    public static Uri getAudioContentUri(Context context, String path) {
        return getContentUri(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
    }

    /**
     * The path of the thumbnail the media store keeps for a video content URI, or null when it
     * keeps none.
     */
    public static String getThumbnailPathForLocalFile(Context context, Uri videoContentUri) {
        if (videoContentUri == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + " = ?",
                new String[]{String.valueOf(ContentUris.parseId(videoContentUri))}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static Uri getAudioAlbumArtContentUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    private static Uri getContentUri(Context context, Uri contentUri, String path) {
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(contentUri, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
