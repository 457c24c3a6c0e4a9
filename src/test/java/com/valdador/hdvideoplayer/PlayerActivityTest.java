/*
 * Exercises PlayerActivity on the media set up by addStandardMedia: list playback and its ends,
 * the on-screen controller, touch gestures, screen-size modes, view intents from other apps and
 * audio focus. Each test opens a player and acts on its views or listeners as a user or the system
 * would. It then advances the main looper clock with idle so playback and delayed UI work can run.
 * Time labels cut elapsed time to whole seconds, as RulesTest also checks.
 */
package com.valdador.hdvideoplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdador.hdvideoplayer.Activities.MainActivity;
import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.MediaPlayerViews.ResizeableSurfaceView;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        addStandardMedia();
    }

    @Test
    public void playsTheListOnToTheNextItemRecordsItAndReplaysTheLast() {
        // The first item is a video, so its surface shows while the album art and loading
        // indicator hide and the controls show; it goes to the top of history as soon as it plays.
        PlayerActivity player = playFrom(0, 0);
        assertTrue(player.isPlaying());
        assertEquals("alps", text(player, R.id.tv_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.sv_video).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.iv_album_art).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.lyt_controls).getVisibility());
        assertEquals("alps", HistoryUtility.getHistory(app).get(0).getTitle());

        // A full duration plus a second finishes "alps", and the player moves on to "Beach" by
        // itself.
        idle(DURATION + 1000);
        assertEquals("Beach", text(player, R.id.tv_title));
        assertTrue(player.isPlaying());

        // At the end of the last item the player stops rather than wrapping to the start. Pressing
        // play then replays it, and 5500 ms reads "00:05" because the display drops the partial
        // second.
        idle(DURATION + 1000);
        assertFalse(player.isPlaying());
        player.findViewById(R.id.ib_play_pause).performClick();
        idle(5500);
        assertEquals("00:05", text(player, R.id.tv_current_time));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() {
        // The all-media list is reached through the navigation drawer, then its fourth row,
        // "Song", is tapped and the started intent is run as a player.
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_all_media, 0);
        idle(100);
        tap(list(main), 3);
        PlayerActivity player = play(shadowOf(app).getNextStartedActivity());
        assertEquals("Song", text(player, R.id.tv_title));
        // Song is audio, so album art shows in place of video.
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_album_art).getVisibility());

        // Next on the last item leaves it in place, while previous steps back one item at a time
        // and stays on the first, "alps".
        player.findViewById(R.id.btn_next).performClick();
        assertEquals("Song", text(player, R.id.tv_title));
        for (String title : new String[]{"Canyon", "Beach", "alps", "alps"}) {
            player.findViewById(R.id.btn_previous).performClick();
            // The 200 ms idle lets each item switch settle before its title is read.
            idle(200);
            assertEquals(title, text(player, R.id.tv_title));
        }
        assertEquals(View.GONE, player.findViewById(R.id.iv_album_art).getVisibility());
        // Back on a video, the album art hides again and playback goes on.
        assertTrue(player.isPlaying());
    }

    @Test
    public void controllerPlaysPausesAndSeeks() {
        PlayerActivity player = playFrom(0, 0);
        idle(5000);
        // 5000 ms reads "00:05"; the total time uses the same minutes:seconds format.
        assertEquals("00:05", text(player, R.id.tv_current_time));
        assertEquals("01:05", text(player, R.id.tv_total_time));

        // A pause by hand holds when the surface comes back, and a drag of the seek bar seeks.
        ImageButton playPause = (ImageButton) player.findViewById(R.id.ib_play_pause);
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.sb_progress);
        // The listener is called as for a user drag to 30000 ms, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        surface(player, false);
        surface(player, true);
        // A full second later the position is still exactly 30000, so neither the surface's return
        // nor the seek started playback.
        idle(1000);
        assertFalse(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("00:30", text(player, R.id.tv_current_time));
        // Play resumes from the position the drag chose.
        playPause.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void controllerShowsLocksRotatesAndExits() {
        PlayerActivity player = playFrom(0, 0);
        View controls = player.findViewById(R.id.lyt_controls);
        // A tap on the media area toggles the controls: the first hides them and the second shows
        // them.
        player.findViewById(R.id.lyt_media_container).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        player.findViewById(R.id.lyt_media_container).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Locking hides the controls and swallows back, so the activity stays open until it is
        // unlocked.
        player.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        player.onBackPressed();
        assertFalse(player.isFinishing());
        player.findViewById(R.id.btn_lock).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        int orientation = player.getRequestedOrientation();
        // Rotate requests portrait from landscape and landscape from any other requested
        // orientation.
        player.findViewById(R.id.btn_rotate).performClick();
        assertEquals(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        player.findViewById(R.id.btn_exit).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void dragsSetBrightnessOnTheLeftAndVolumeOnTheRight() {
        PlayerActivity player = playFrom(0, 0);
        View surface = player.findViewById(R.id.sv_video);
        // An upward drag over half the height on the left quarter raises brightness to its ceiling
        // of 1.0, which the info text shows as a percentage.
        drag(surface, 0.25f, 0.75f, 0.25f);
        assertEquals(1f, player.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals("Brightness 100%", text(player, R.id.tv_info));

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A drag up a quarter of the height on the right raises the music stream by a quarter of
        // its range, rounded; with a maximum of 15 that is Math.round(3.75) = 4 steps.
        drag(surface, 0.75f, 0.75f, 0.5f);
        assertEquals(volume + Math.round(maxVolume / 4f), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void viewIntentFromAnotherAppPlaysWithoutMinimize() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, beachId), "video/mp4");
        // Resolving the view intent shows that the manifest routes it to PlayerActivity.
        ActivityInfo info = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(PlayerActivity.class.getName(), info.name);
        // Each open makes its own player, which plays what it was given.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);

        PlayerActivity player = play(view);
        assertTrue(player.isPlaying());
        // A player opened by another app has no minimize button or background switch, so it cannot
        // hand over to the service.
        assertEquals(View.GONE, player.findViewById(R.id.btn_minimize).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.sw_background).getVisibility());

        // A file the player cannot open closes it.
        Uri unreadable = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, alpsId);
        // ShadowMediaPlayer now throws this IOException when a player sets this data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, unreadable), new IOException("unreadable"));
        assertTrue(play(new Intent(Intent.ACTION_VIEW).setDataAndType(unreadable, "video/mp4")).isFinishing());
    }

    @Test
    public void screenSizeAndZoomResizeTheSurface() {
        // Every media player made from here on reports a 1280x720 video.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        PlayerActivity player = playFrom(0, 1);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // fit scales the video until it meets the nearer screen edge, and crop until it meets the
        // farther one. On a 480x800 screen fit is 0.375, giving 480x270, and crop is 800/720,
        // giving 1422x800.
        float fit = Math.min(width / 1280f, height / 720f);
        float crop = Math.max(width / 1280f, height / 720f);
        View screenSize = player.findViewById(R.id.btn_screen_size);
        assertEquals("Fit Screen", ((TextView) screenSize).getText());

        // Each click moves to the next of four modes: the whole screen, crop, the video's own
        // size, then fit again. The label names the current mode.
        screenSize.performClick();
        assertSize(player, width, height);
        screenSize.performClick();
        assertSize(player, Math.round(1280 * crop), Math.round(720 * crop));
        screenSize.performClick();
        assertSize(player, 1280, 720);
        // A rotation sizes the video again in the chosen mode.
        player.onConfigurationChanged(app.getResources().getConfiguration());
        assertSize(player, 1280, 720);
        screenSize.performClick();
        assertEquals("Fit Screen", ((TextView) screenSize).getText());
        assertSize(player, Math.round(1280 * fit), Math.round(720 * fit));

        // Zooming in takes the fitted size to 110% with integer division, so 480x270 becomes
        // 528x297, and the info text shows the percentage.
        player.zoomVideo(ResizeableSurfaceView.ZOOM_IN);
        assertSize(player, Math.round(1280 * fit) * 110 / 100, Math.round(720 * fit) * 110 / 100);
        assertEquals("110%", text(player, R.id.tv_info));
    }

    @Test
    public void focusLossPausesAndGainResumesUnlessPausedByHand() {
        PlayerActivity player = playFrom(0, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Losing focus pauses, and regaining it resumes playback that the focus loss had paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // After a pause by hand, neither a loss nor a gain of focus restarts playback.
        player.findViewById(R.id.ib_play_pause).performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
    }

    private static String text(PlayerActivity player, int textViewId) {
        return ((TextView) player.findViewById(textViewId)).getText().toString();
    }

    private static void assertSize(PlayerActivity player, int width, int height) {
        ViewGroup.LayoutParams params = player.findViewById(R.id.sv_video).getLayoutParams();
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(width + "x" + height, params.width + "x" + params.height);
    }

    /**
     * A vertical drag over the view at a share of its width, between shares of its height.
     */
    private static void drag(View view, float x, float fromY, float toY) {
        // Coordinates are fractions of the view's size, and x stays fixed so the move is purely
        // vertical.
        float left = x * view.getWidth();
        long down = SystemClock.uptimeMillis();
        // Down, move and up share the down time and follow one another 100 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left, fromY * view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, left, toY * view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, left, toY * view.getHeight(), 0));
    }
}
