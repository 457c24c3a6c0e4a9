package com.valdador.hdvideoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.valdador.hdvideoplayer.Activities.MainActivity;
import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.device.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the tests: storage with media files, the stand-in media store that
 * lists them, media the player can play, and a user's touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    // Every media item plays for 65 s ("01:05").
    protected static final int DURATION = 65000;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected Application app;
    protected long beachId;
    protected long alpsId;
    private MediaStoreProvider provider;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        // Background work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
    }

    @After
    public void shutDownDevice() {
        provider.shutdown();
    }

    /**
     * Movies holds "Beach" (2000 B) and "alps" (1000 B), Movies/Trips "Canyon" (4000 B) and Music
     * the audio item "Song" (3000 B).
     */
    protected void addStandardMedia() throws IOException {
        beachId = addMedia("Movies/beach.mp4", "Beach", 2000, "1280x720");
        alpsId = addMedia("Movies/alps.mp4", "alps", 1000, "640x480");
        addMedia("Movies/Trips/canyon.mp4", "Canyon", 4000, "1920x1080");
        addMedia("Music/song.mp3", "Song", 3000, null);
    }

    /**
     * A file in storage and its media store row, as the device's scanner adds it: a video when it
     * has a resolution, else an audio item. Returns its id.
     */
    protected long addMedia(String path, String title, int size, String resolution) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1500000000L);
        values.put(MediaStore.Video.VideoColumns.DURATION, DURATION);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, resolution != null ? "video/mp4" : "audio/mpeg");
        if (resolution != null) {
            values.put(MediaStore.Video.VideoColumns.RESOLUTION, resolution);
        } else {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "Band");
            values.put(MediaStore.Audio.AudioColumns.ALBUM, "Record");
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 7);
        }
        return ContentUris.parseId(app.getContentResolver().insert(resolution != null
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * The thumbnail the device keeps for a video: a 48 x 48 picture.
     */
    protected void addThumbnail(long videoId) throws IOException {
        File thumb = file("thumbs/" + videoId + ".png");
        thumb.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable/ic_play.png").toPath(), thumb.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoId);
        values.put(MediaStore.Video.Thumbnails.DATA, thumb.getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }

    protected File file(String path) {
        return new File(storage.getRoot(), path);
    }

    /**
     * MainActivity, with the storage permission the user granted.
     */
    protected MainActivity startMain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    /**
     * PlayerActivity started as MainActivity starts it for a tap on a row of a folder (0: Movies
     * with "alps" and "Beach", 2: Music with "Song"), playing once the surface is there.
     */
    protected PlayerActivity playFrom(int folder, int row) {
        MainActivity main = startMain();
        tap(list(main), folder);
        tap(list(main), row);
        return play(shadowOf(app).getNextStartedActivity());
    }

    protected PlayerActivity play(Intent intent) {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, delivered(intent)).setup().get();
        surface(player, true);
        idle(200);
        return player;
    }

    /**
     * The video surface made or taken away, as the device does when the screen comes and goes.
     */
    protected static void surface(Activity player, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.sv_video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for work on other threads (such as image loading) to reach the main thread.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An intent as another component receives it: parcelled, so with its own copies of the extras.
     */
    protected static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    protected static RecyclerView list(Activity activity) {
        View folders = activity.findViewById(R.id.rv_folders);
        return (RecyclerView) (folders != null ? folders : activity.findViewById(R.id.rv_videos));
    }

    /**
     * The text of one view in each row of the list.
     */
    protected static List<String> texts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    protected static void tap(RecyclerView list, int position) {
        touch(list, position, 50);
    }

    protected static void longPress(RecyclerView list, int position) {
        touch(list, position, 1000);
    }

    private static void touch(RecyclerView list, int position, long holdMillis) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }
}
