/*
 * Drives MusicService through its hand-over from PlayerActivity. A test starts a player and either
 * minimizes it or backs out with background play on, then builds the service from the intent the
 * player started, so the service gets what a system start would give it. The helpers keep one
 * ServiceController and a start id counter, so each later command goes to that same running
 * service in order, whether it is a notification button tap or an alarm. A test judges playing
 * state by whether the position grows over half a second of idle time.
 */
package com.valdador.hdvideoplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.Services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicServiceTest extends AppTest {

    /**
     * Set by startService and reused by command, so command needs startService to have run first.
     */
    private ServiceController<MusicService> controller;
    /**
     * Reset to 1 by startService and raised by one per command, so each start the service gets has
     * a fresh id.
     */
    private int startId;

    @Before
    public void setUpMedia() throws Exception {
        addStandardMedia();
        // "Beach" has no thumbnail: its notification shows the default picture.
        addThumbnail(alpsId);
    }

    @Test
    public void minimizeHandsThePausedItemToTheServiceWithANotification() {
        PlayerActivity player = playFrom(0, 0);
        player.findViewById(R.id.ib_play_pause).performClick();
        // The item is paused, so the 100 ms idle leaves it at 30000; the hand-over is still
        // expected to report 30200, 200 ms ahead.
        player.seek(30000);
        idle(100);
        player.findViewById(R.id.btn_minimize).performClick();
        assertTrue(player.isFinishing());
        Bundle handOver = shadowOf(app).peekNextStartedService().getBundleExtra(MusicService.BUNDLE_EXTRA);
        assertEquals(30200, handOver.getInt(MusicService.SEEK_TO));

        MusicService service = startService();
        // The 500 ms idle in startService moves playback past 30200, and the 31000 bound leaves
        // room for that; together with the next check it shows the service plays although the
        // player was paused.
        assertTrue(service.getCurrentPosition() >= 30200 && service.getCurrentPosition() < 31000);
        assertTrue(playing(service));
        assertEquals("alps", notification(service).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void backWithBackgroundPlayOnHandsOverToTheService() {
        // This start plays "Song"; with background play switched on, a back press is expected to
        // close the player and hand its state to the service.
        PlayerActivity player = playFrom(2, 0);
        player.findViewById(R.id.sw_background).performClick();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(app).peekNextStartedService().getBundleExtra(MusicService.BUNDLE_EXTRA)
                .getBoolean(MusicService.PLAY_STATE));
        assertEquals("Song", notification(startService()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationButtonsMoveToggleAndClose() throws Exception {
        MusicService service = minimize();
        // The list holds two items, so a second next at "Beach" stays there and previous returns
        // to "alps".
        click(service, R.id.ib_next);
        assertEquals("Beach", notification(service).extras.getString(Notification.EXTRA_TITLE));
        click(service, R.id.ib_next);
        assertEquals("Beach", notification(service).extras.getString(Notification.EXTRA_TITLE));
        click(service, R.id.ib_previous);
        assertEquals("alps", notification(service).extras.getString(Notification.EXTRA_TITLE));

        // Each play/pause tap reaches the service as a command with its own start id; playing()
        // then idles 500 ms to see whether time moves.
        click(service, R.id.ib_play_pause);
        assertFalse(playing(service));
        click(service, R.id.ib_play_pause);
        assertTrue(playing(service));

        click(service, R.id.ib_close);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationTapBringsThePlayerBackWhereTheServiceStood() throws Exception {
        MusicService service = minimize();
        // Ten seconds of play move the service's position away from where it was handed over, so
        // the extras checked below must come from the service.
        idle(10000);
        int position = service.getCurrentPosition();
        notification(service).contentIntent.send();
        idle(10);

        // The tap is expected to reopen the player with the service's list, index and position,
        // plus the same 200 ms lead a hand-over from the player adds.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.START_FROM_SERVICE, back.getAction());
        Bundle extras = back.getBundleExtra(MusicService.BUNDLE_EXTRA);
        assertEquals(2, ((List<?>) extras.getSerializable(MusicService.PLAY_LIST)).size());
        assertEquals(0, extras.getInt(MusicService.CURRENT_INDEX));
        assertEquals(position + 200, extras.getInt(MusicService.SEEK_TO));

        PlayerActivity player = play(back);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= position + 200);
    }

    @Test
    public void idleAlarmStopsAPausedServiceButNotAPlayingOne() throws Exception {
        MusicService service = minimize();
        Intent shutdown = new Intent(app, MusicService.class).setAction(MusicService.ACTION_SHUTDOWN);
        // A shutdown command that reaches a playing service must not stop it.
        command(shutdown);
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Pausing is expected to arm an alarm exactly 5 minutes (300000 ms) after the pause on the
        // elapsed-realtime clock, and resuming clears it.
        long pausedAt = SystemClock.elapsedRealtime();
        click(service, R.id.ib_play_pause);
        assertEquals(pausedAt + 5 * 60 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        click(service, R.id.ib_play_pause);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After a second pause, the test delivers the alarm's saved intent by hand, as if it had
        // fired, and the paused service now stops itself.
        click(service, R.id.ib_play_pause);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        command(shadowOf(alarm.operation).getSavedIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void focusLossPausesAndGainResumesUnlessPausedByHand() throws Exception {
        MusicService service = minimize();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing(service));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing(service));

        // A pause by hand is remembered, so a later focus gain must not restart playback.
        click(service, R.id.ib_play_pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing(service));
    }

    /**
     * "alps" of the Movies list, handed from the player to the service.
     */
    private MusicService minimize() {
        playFrom(0, 0).findViewById(R.id.btn_minimize).performClick();
        return startService();
    }

    /**
     * The service the player asked for, started as the system starts it.
     */
    private MusicService startService() {
        startId = 1;
        // The create-then-startCommand order with flags 0 follows a system start; the 500 ms idle
        // lets the service open the media and begin playing.
        controller = Robolectric.buildService(MusicService.class, delivered(shadowOf(app).getNextStartedService()))
                .create().startCommand(0, startId);
        idle(500);
        return controller.get();
    }

    private void command(Intent intent) {
        // Sends one more start, with the next start id, to the same service, then idles so the
        // service acts on it.
        controller.withIntent(delivered(intent)).startCommand(0, ++startId);
        idle(500);
    }

    /**
     * A tap on a notification button: the button's pending intent starts the service with its
     * action.
     */
    private void click(MusicService service, int buttonId) throws Exception {
        PendingIntent pending = null;
        // The big notification layout keeps its click handlers as recorded actions. This loop
        // reads them by reflection and keeps the pending intent of the last click response bound
        // to buttonId. An id with none leaves pending null, and send then throws
        // NullPointerException.
        for (Object action : (List<?>) ReflectionHelpers.getField(notification(service).bigContentView, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == buttonId) {
                pending = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mPendingIntent");
            }
        }
        // Sending only records the started service intent; command then delivers it to the running
        // service.
        pending.send();
        command(shadowOf(app).getNextStartedService());
    }

    private static Notification notification(MusicService service) {
        // This is the latest notification passed to startForeground, so a title checked after a
        // command shows the service's newest state.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static boolean playing(MusicService service) {
        // Each call moves the clock 500 ms, which shifts any position measured after it.
        int position = service.getCurrentPosition();
        idle(500);
        return service.getCurrentPosition() > position;
    }
}
