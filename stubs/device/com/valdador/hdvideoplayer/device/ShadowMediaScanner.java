// Stand-in for the device's media scanner: Robolectric's MediaScannerConnection.scanFile never
// calls back. This shadow answers each path, on the main thread, with the file's content URI in
// the stand-in media store (null for a file the store does not hold).
package com.valdador.hdvideoplayer.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valdador.hdvideoplayer.DataLoaders.MediaItemThumbLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback == null) {
            return;
        }
        for (final String path : paths) {
            Uri videoUri = MediaItemThumbLoader.getVideoContentUri(context, path);
            final Uri uri = videoUri != null ? videoUri : MediaItemThumbLoader.getAudioContentUri(context, path);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanCompleted(path, uri);
                }
            });
        }
    }
}
