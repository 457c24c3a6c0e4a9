/*
 * Checks the app's plain rules without any screen: how FolderDataLoader groups items into folders,
 * how HistoryUtility orders and drops repeats, and how TimeAndDateUtility formats sizes, durations
 * and dates.
 */
package com.valdador.hdvideoplayer;

import com.valdador.hdvideoplayer.DataLoaders.FolderDataLoader;
import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.Folder;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.Models.Video;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;
import com.valdador.hdvideoplayer.Utils.TimeAndDateUtility;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTest {

    @Test
    public void foldersGatherMediaByDirectoryWithCountAndSize() {
        // Audio counts toward a folder too. /storage/0 holds a.mp4 and c.mp3, so it has 2 items
        // and 10 + 30 = 40 bytes, and it is named "Internal Storage"; Movies holds only b.mp4. The
        // storage root comes first.
        List<Folder> folders = new FolderDataLoader(app).fetchAllFolders(Arrays.asList(
                item(new Video(), "/storage/0/a.mp4", 10), item(new Video(), "/storage/0/Movies/b.mp4", 20),
                item(new Audio(), "/storage/0/c.mp3", 30)));
        assertEquals(2, folders.size());
        assertFolder("Internal Storage", "/storage/0", 2, 40, folders.get(0));
        assertFolder("Movies", "/storage/0/Movies", 1, 20, folders.get(1));
    }

    @Test
    public void historyKeepsTheNewestFirstOnceAFileWithItsKind() {
        // Before any item is added, the history is null rather than an empty list.
        assertNull(HistoryUtility.getHistory(app));
        MediaItem video = item(new Video(), "/storage/0/a.mp4", 10);
        HistoryUtility.addItem(app, video);
        HistoryUtility.addItem(app, item(new Audio(), "/storage/0/c.mp3", 30));
        // Adding the video again moves it to the front instead of adding a second entry, which
        // leaves two entries.
        HistoryUtility.addItem(app, video);
        List<MediaItem> history = HistoryUtility.getHistory(app);
        assertEquals(2, history.size());
        assertTrue(history.get(0) instanceof Video);
        assertTrue(history.get(1) instanceof Audio);
    }

    @Test
    public void sizesDurationsAndDatesReadAsPeopleReadThem() {
        // Without SI the step is 1024 and the units are KiB, MiB and GiB: 1023 stays in bytes, and
        // 3 << 29 is 1610612736, exactly 1.5 GiB. With SI the step is 1000, so 1500000 is 1.5 MB.
        assertEquals("1023 B", TimeAndDateUtility.humanReadableByteCount(1023, false));
        assertEquals("1.0 KiB", TimeAndDateUtility.humanReadableByteCount(1024, false));
        assertEquals("1.5 GiB", TimeAndDateUtility.humanReadableByteCount(3L << 29, false));
        assertEquals("1.5 MB", TimeAndDateUtility.humanReadableByteCount(1500000, true));
        // Durations arrive as millisecond strings and are cut to whole seconds, so 999 gives
        // 00:00. Hours appear only from one hour on, unpadded: 3725000 is 1 h 2 min 5 s.
        assertEquals("00:00", TimeAndDateUtility.parseTimeFromMilliseconds("999"));
        assertEquals("59:59", TimeAndDateUtility.parseTimeFromMilliseconds("3599000"));
        assertEquals("1:02:05", TimeAndDateUtility.parseTimeFromMilliseconds("3725000"));
        // Noon UTC, the same day in every time zone from -11 to +11 hours.
        assertEquals("14 Jul 2017", TimeAndDateUtility.humanReadableDate(1500033600000L));
    }

    private static MediaItem item(MediaItem item, String path, long size) {
        // Sets path and size on the given item, so the caller's Video or Audio object decides the
        // kind.
        item.setData(path);
        item.setSize(size);
        return item;
    }

    private static void assertFolder(String name, String path, int count, long size, Folder folder) {
        // The four fields are joined into one string, so a failure shows all of them side by side.
        assertEquals(name + " " + path + " " + count + " " + size,
                folder.getName() + " " + folder.getPath() + " " + folder.getTotalVideos() + " " + folder.getTotalSize());
    }
}
