/*
 * Reads video and audio rows from the external MediaStore tables into Video and Audio models, and
 * removes media rows and folders. Each fetch builds a selection, opens a cursor through
 * getVideoCursor or getAudioCursor, converts every row with the matching from-cursor method and
 * closes the cursor itself. Folder lookups first ask checkIfContainsSubdirectories which query
 * shape to use, and deleteMediaItemByFolder reuses that lookup before deleting the directory.
 */
package com.valdador.hdvideoplayer.DataLoaders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.Models.Video;
import com.valdador.hdvideoplayer.Utils.TimeAndDateUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaItemDataLoader {

    // Table columns to be fetched from MediaStore database
    private String[] VIDEO_COLUMNS  = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE
    };

    // Table columns to be fetched from MediaStore database
    private String[] AUDIO_COLUMNS  = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE
    };

    // A reference to Application Context.
    private Context context;

    // Custom constructor to initialize the context variable.
    public MediaItemDataLoader(Context context) {
        // Only the application context is kept, so a loader held by a background task does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Queries the external audio table for AUDIO_COLUMNS; null selection, arguments and sort order
     * return every row in the provider's default order. The result can be null, which both callers
     * in this class check.
     */
    private Cursor getAudioCursor(String selectionString, String[] selectionArgs, String sortOrder){
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_COLUMNS, selectionString, selectionArgs, sortOrder);
    }

    /**
     * Walks the cursor from its current position to the end, building one Audio per row, and
     * leaves the cursor open for the caller to close. Numeric columns other than ALBUM_ID are read
     * as strings and parsed with Long.parseLong.
     */
    private List<Audio> getAudiosFromCursor(Cursor cursor) {
        List<Audio> audios = new ArrayList<>();
        while (cursor.moveToNext()){

            Audio audio = new Audio();
            audio.set_ID(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))));
            audio.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
            audio.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            // DATE_ADDED is in seconds since the epoch, so it is multiplied by 1000 before
            // formatting: 1600000000 becomes 1600000000000 ms.
            audio.setDateAdded(TimeAndDateUtility.humanReadableDate(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED))) * 1000));
            audio.setDateAddedMillis(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED))));
            audio.setDuration(TimeAndDateUtility.parseTimeFromMilliseconds(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))));
            audio.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            audio.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
            audio.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
            audio.setSize(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))));
            audio.setSizeReadable(TimeAndDateUtility.humanReadableByteCount(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))), false));
            audio.setData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            audio.setMime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
            // The media type string lets code holding mixed MediaItem lists tell audio from video.
            audio.setMediaType("audio");

            audios.add(audio);
        }
        return audios;
    }

    /**
     * Same query shape as getAudioCursor, against the external video table with VIDEO_COLUMNS.
     */
    private Cursor getVideoCursor(String selectionString, String[] selectionArgs, String sortOrder){
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS, selectionString, selectionArgs, sortOrder);
    }

    /**
     * Video counterpart of getAudiosFromCursor: same row walk and parsing, with RESOLUTION in
     * place of artist and album, and the cursor likewise left open.
     */
    private List<Video> getVideosFromCursor(Cursor cursor) {
        List<Video> videos = new ArrayList<>();
        while (cursor.moveToNext()){

            Video video = new Video();
            video.set_ID(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))));
            video.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
            video.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
            video.setDateAdded(TimeAndDateUtility.humanReadableDate(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))) * 1000));
            video.setDateAddedMillis(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))));
            video.setDuration(TimeAndDateUtility.parseTimeFromMilliseconds(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))));
            video.setResolution(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)));
            video.setSize(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))));
            video.setSizeReadable(TimeAndDateUtility.humanReadableByteCount(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))), false));
            video.setData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            video.setMime(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
            video.setMediaType("video");
            videos.add(video);
        }
        return videos;
    }

    /**
     * True when any direct child of path is a directory; false when path is not a directory, when
     * listFiles returns null on an I/O error, or when no child is a directory.
     */
    public Boolean checkIfContainsSubdirectories(String path) {
        boolean containsDirectory = false;
        File directory = new File(path);
        File[] files = null;
        if (directory.isDirectory()) {
            files = directory.listFiles();
        }
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    containsDirectory = true;
                }
            }
        }
        return containsDirectory;
    }

    /**
     * Removes the MediaStore rows of items lying directly in path, then deletes path itself and
     * returns whether that delete succeeded. File.delete removes a directory only when it is
     * empty, so the result is false if anything is still inside. A path that is not an existing
     * directory skips the row removal and only tries the delete.
     */
    public boolean deleteMediaItemByFolder(String path){
        File file = new File(path);
        if (file.exists() && file.isDirectory()){
            List<MediaItem> mediaItems = fetchMediaItemByFolder(path);
            for (MediaItem item : mediaItems){
                File itemFile = new File(item.getData());
                // The parent is rechecked because a LIKE pattern can match more than direct
                // children: "_" is a wildcard, so for path /a_b the pattern /a_b/% also matches
                // rows under /axb.
                if (itemFile.getParent().equalsIgnoreCase(path)){
                    context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.get_ID()), null, null);
                }
            }
        }
        return file.delete();
    }

    /**
     * Deletes each id's row with a separate call; the count each delete returns is ignored, so ids
     * with no matching row pass silently.
     */
    public void deleteVideos(List<Long> ids) {
        for (long id : ids){
            // The files table holds videos and audio alike, so an id of either kind is found.
            context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id), null, null);
        }
    }

    /**
     * Returns every external video row followed by every audio row, unfiltered and in provider
     * order; a null cursor leaves that kind out, so the list can be empty.
     */
    public List<MediaItem> fetchAllMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<>();

        Cursor videoCursor = getVideoCursor(null, null, null);
        if (videoCursor != null){
            List<Video> videos = getVideosFromCursor(videoCursor);
            mediaItems.addAll(videos);
            videoCursor.close();
        }

        Cursor audioCursor = getAudioCursor(null, null, null);
        if (audioCursor != null){
            List<Audio> audios = getAudiosFromCursor(audioCursor);
            mediaItems.addAll(audios);
            audioCursor.close();
        }
        return mediaItems;
    }

    /**
     * Returns the videos, then the audio files, whose path starts with folderPath plus a slash;
     * when the folder has a subdirectory on disk, a NOT LIKE pattern limits results to direct
     * children.
     */
    public List<MediaItem> fetchMediaItemByFolder(final String folderPath) {
        boolean containsSubDirectory = checkIfContainsSubdirectories(folderPath);
        List<MediaItem> mediaItems = new ArrayList<>();

        // Fetch videos in the folder
        String selectionString;
        String[] selectionArgs;
        if (containsSubDirectory){
            // For folderPath /a the arguments are /a/% and /a/%/%: /a/x.mp4 matches only the first
            // and is kept, while /a/b/y.mp4 matches both and is dropped.
            selectionString = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?";
            selectionArgs = new String[]{folderPath + "/%", folderPath + "/%/%"};
        } else {
            selectionString = MediaStore.Video.Media.DATA + " LIKE ?";
            selectionArgs = new String[]{folderPath + "/%"};
        }
        Cursor videoCursor = getVideoCursor(selectionString, selectionArgs, null);
        if (videoCursor != null){
            List<Video> videos = getVideosFromCursor(videoCursor);
            mediaItems.addAll(videos);
            videoCursor.close();
        }

        // Fetch audios in the folder
        String audioSelectionString;
        String[] audioSelectionArgs;
        if (containsSubDirectory){
            audioSelectionString = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
            // Same patterns as the video query, applied to the audio table.
            audioSelectionArgs = new String[]{folderPath + "/%", folderPath + "/%/%"};
        } else {
            audioSelectionString = MediaStore.Audio.Media.DATA + " LIKE ?";
            audioSelectionArgs = new String[]{folderPath + "/%"};
        }
        Cursor audioCursor = getAudioCursor(audioSelectionString, audioSelectionArgs, null);
        if (audioCursor != null){
            List<Audio> audios = getAudiosFromCursor(audioCursor);
            mediaItems.addAll(audios);
            audioCursor.close();
        }
        return mediaItems;
    }
}
