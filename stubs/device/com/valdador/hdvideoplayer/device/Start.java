// The start: does the device's part and no more. It puts the media files under the folder given
// on the command line into the stand-in media store, launches MainActivity under Robolectric with
// the storage permission granted, as the user would grant it, and prints what the screen shows.
package com.valdador.hdvideoplayer.device;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.valdador.hdvideoplayer.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String FOLDER = "hdvideoplayer.media.folder";

    public static void main(String[] args) {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("Give one folder of media files");
            System.exit(2);
        }
        System.setProperty(FOLDER, new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        addMedia(RuntimeEnvironment.getApplication().getContentResolver(), new File(System.getProperty(FOLDER)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        provider.shutdown();
    }

    /**
     * Adds every video and audio file under dir to the media store, as the device's scanner would.
     */
    private static void addMedia(ContentResolver resolver, File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addMedia(resolver, file);
                continue;
            }
            String name = file.getName();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
            if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            // The scanner reads the duration from the file; nothing here decodes media.
            values.put(MediaStore.Video.VideoColumns.DURATION, 0);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            resolver.insert(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Prints the text of every view on screen, one a line.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
