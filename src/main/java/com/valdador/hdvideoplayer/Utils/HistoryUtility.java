package com.valdador.hdvideoplayer.Utils;

import android.content.Context;

import com.valdador.hdvideoplayer.Models.MediaItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The items played, newest first, one entry per file. They are kept serialized in a private file,
 * so Video and Audio items come back as what they were.
 */
public class HistoryUtility {

    private static final String HISTORY_FILE = "history";

    /**
     * Puts the item at the top; an earlier entry for the same file is dropped.
     */
    public static void addItem(Context context, MediaItem mediaItem) {
        List<MediaItem> history = getHistory(context);
        if (history == null) {
            history = new ArrayList<>();
        }
        removeEntriesFor(history, mediaItem);
        history.add(0, mediaItem);
        saveHistory(context, history);
    }

    /**
     * The stored history, or null when nothing has been stored or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static List<MediaItem> getHistory(Context context) {
        if (!context.getFileStreamPath(HISTORY_FILE).exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(HISTORY_FILE))) {
            return (List<MediaItem>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the entry for the same file as the item; the other entries stay.
     */
    public static void removeItem(Context context, MediaItem mediaItem) {
        List<MediaItem> history = getHistory(context);
        if (history != null) {
            removeEntriesFor(history, mediaItem);
            saveHistory(context, history);
        }
    }

    private static void removeEntriesFor(List<MediaItem> history, MediaItem mediaItem) {
        Iterator<MediaItem> iterator = history.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getData().equals(mediaItem.getData())) {
                iterator.remove();
            }
        }
    }

    private static void saveHistory(Context context, List<MediaItem> history) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(HISTORY_FILE, Context.MODE_PRIVATE))) {
            out.writeObject(history);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
