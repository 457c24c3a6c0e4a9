/*
 * Plays a list of audio or video items in the background through one MediaPlayer, driven by
 * intents to onStartCommand, a bound LocalBinder, media session callbacks and notification
 * buttons. ACTION_START_FOREGROUND delivers a serialized playlist, index and seek position in a
 * bundle. A content URI is resolved from these, and setupMediaPlayer prepares the player
 * asynchronously; onPrepared seeks once and calls start, which takes audio focus, cancels any idle
 * shutdown and refreshes the notification. Completion or a player error moves to the next item,
 * while pause arms a five-minute alarm that sends ACTION_SHUTDOWN back to the service. Tapping the
 * notification broadcasts to PendingPauseReceiver, which pauses and hands playlist, index and
 * position to PlayerActivity.
 */
package com.valdador.hdvideoplayer.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.DataLoaders.MediaItemThumbLoader;
import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.APIVersionUtility;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Intent actions handled in onStartCommand; the notification buttons and the shutdown alarm
     * send them back to this service.
     */
    public static final String ACTION_SHUTDOWN = "com.kingplayer.hdvideoplayer.action_shutdown";
    public static final String ACTION_PREVIOUS = "com.kingplayer.hdvideoplayer.action_previous";
    public static final String ACTION_NEXT = "com.kingplayer.hdvideoplayer.action_next";
    public static final String ACTION_STOP_FOREGROUND = "com.kingplayer.hdvideoplayer.action_stop_foreground";
    public static final String ACTION_START_FOREGROUND = "com.kingplayer.hdvideoplayer.action_start_foreground";
    public static final String ACTION_TOGGLE_PLAY_PAUSE = "com.kingplayer.hdvideoplayer.action_toggle_play_pause";
    public static final String ACTION_SEEK = "com.kingplayer.hdvideoplayer.action_seek";
    public static final String ACTION_STOP = "com.kingplayer.hdvideoplayer.action_stop";
    /**
     * Bundle keys shared with PlayerActivity, both for starting playback here and for handing it
     * back in PendingPauseReceiver.
     */
    public static final String BUNDLE_EXTRA = "bundle_extras";
    public static final String PLAY_LIST = "play_list";
    public static final String CURRENT_INDEX = "current_position";
    public static final String CURRENT_URI = "current_uri";
    public static final String SEEK_TO = "seek_to";
    public static final String PLAY_STATE = "play_state";
    /**
     * Idle time after a pause before the shutdown alarm fires: 1000 * 60 * 5 = 300000 ms.
     */
    private static final long IDLE_DELAY = (1000 * 60) * 5;
    private static final String START_PLAYER_ACTIVITY = "com.kingplayer.hdvideoplayer.start_player_activity";
    /**
     * Only compared with each other, so the values just need to differ; NONE means nothing is
     * posted.
     */
    private static final int NOTIFICATION_MODE_BACKGROUND = -2;
    private static final int NOTIFICATION_MODE_FOREGROUND = -1;
    private static final int NOTIFICATION_MODE_NONE = -3;
    private static final String CMD_STOP = "pause";
    private static final String CMD_NAME = "command";
    /**
     * Broadcast action that forceMusicStop sends; the static block below picks it once at class
     * load.
     */
    private static String SERVICE_CMD;

    private MediaPlayer mMediaPlayer;
    PendingPauseReceiver pauseReceiver;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes on focus gain only if the service is alive, the item has not
                    // finished and playback was not paused by hand.
                    if (mIsServiceRunning && !isComplete() && !mIsManualPaused) {
                        start();
                        Log.d(">>>>>>>>>>>>>>>>>>>", "onAudioFocusChange: gain");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // pause() marks a pause by hand; this one is not, so a later gain resumes.
                    if (isPlaying()) {
                        pause();
                        mIsManualPaused = false;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    break;
            }
        }
    };
    /**
     * Latest start id, kept so releaseServiceUiAndStop can call stopSelf with it.
     */
    private int mServiceStartId = -1;
    private boolean mIsServiceRunning = false;
    private int mNotificationMode = NOTIFICATION_MODE_NONE;
    private RemoteViews mNotificationContent;
    private NotificationManager mNotificationManager;
    /**
     * Zero means not posted yet; the first build stamps it, and cancelNotification clears it, so
     * the shown time stays fixed across updates.
     */
    private long mNotificationPostTime;
    private AlarmManager mAlarmManager;
    private PendingIntent mShutdownIntent;
    private boolean mShutdownScheduled;
    /**
     * True while a client is bound; releaseServiceUiAndStop does not stop the service while it
     * holds.
     */
    private boolean mServiceInUse = false;
    private boolean mIsManualPaused = false;
    /**
     * A seek requested by ACTION_START_FOREGROUND, applied once in onPrepared and then cleared.
     */
    private boolean mSeekRequired = false;
    private int mSeekTo = 0;
    private MediaSessionCompat mSession;
    private ComponentName mMediaButtonReceiverComponent;
    private boolean mAudioFocusGranted = false;
    private String mCurrentTitle;
    /**
     * Set on completion and cleared on prepare or start, so a focus gain does not restart a
     * finished item.
     */
    private boolean mIsComplete;
    private Uri mCurrentUri;
    private String mCurrentPath;
    /**
     * Index into mediaItems; loadNextVideo and loadPreviousVideo keep it within 0 and size - 1.
     */
    private int mCurrentIndex;
    private List<MediaItem> mediaItems;

    public MusicService() {

    }

    static {
        SERVICE_CMD = "com.sec.android.app.music.musicservicecommand";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            SERVICE_CMD = "com.android.music.musicservicecommand";
        }
    }

    /**
     * Returns 0 when no player exists, for example after resetMediaPlayer.
     */
    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and all binders give back this same service.
        mServiceInUse = true;
        return new LocalBinder();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Also reached from setupMediaPlayer when a source fails. A run of unreadable items is
        // then skipped one after another, until one prepares or the list ends, where loadNextVideo
        // does nothing.
        mIsComplete = true;
        updateNotification();
        loadNextVideo();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIsServiceRunning = true;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationContent = new RemoteViews(getPackageName(), R.layout.notification_media_player);
        // The alarm set by scheduleDelayedShutdown fires this PendingIntent, which comes back to
        // onStartCommand as ACTION_SHUTDOWN.
        Intent shutdownIntent = new Intent(this, MusicService.class);
        shutdownIntent.setAction(ACTION_SHUTDOWN);
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mShutdownIntent = PendingIntent.getService(this, 0, shutdownIntent, 0);
        // Catches the broadcast that the notification's content intent sends when the notification
        // is tapped.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(START_PLAYER_ACTIVITY);
        pauseReceiver = new PendingPauseReceiver();
        registerReceiver(pauseReceiver, intentFilter);
        // mSession exists only from Lollipop on, so every other use of it checks the version
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setUpMediaSession();
        }
    }

    @Override
    public void onDestroy() {
        mIsServiceRunning = false;
        cancelNotification();
        resetMediaPlayer();
        // The receiver registered in onCreate must be removed before the service goes away, and
        // the focus and the media session given up.
        unregisterReceiver(pauseReceiver);
        abandonAudioFocus();
        if (APIVersionUtility.isLollipop()) {
            mSession.release();
        }
        if (mediaItems != null) {
            mediaItems.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, so the item counts as finished and
        // the next one loads.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsComplete = false;
        // Only the first prepare after ACTION_START_FOREGROUND seeks: with a SEEK_TO of 45000,
        // playback starts at 45 s, and items loaded later start at 0.
        if (mSeekRequired) {
            Log.d(">>>>>>>>>>>>", "onPrepared Service: " + mSeekTo);
            mp.seekTo(mSeekTo);
            mSeekRequired = false;
            mSeekTo = 0;
        }
        start();
    }

    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        if (intent != null) {
            String action = intent.getAction();
            // Shutdown is checked before the switch. releaseServiceUiAndStop returns early while
            // something plays, so the alarm then has no effect.
            if (ACTION_SHUTDOWN.equals(action)) {
                mShutdownScheduled = false;
                releaseServiceUiAndStop();
                return START_NOT_STICKY;
            }

            switch (action) {
                case ACTION_START_FOREGROUND:
                    Uri uri;
                    Bundle bundleExtra = intent.getBundleExtra(BUNDLE_EXTRA);
                    if (bundleExtra != null) {
                        // The playlist comes back from the bundle as a Serializable and is cast
                        // unchecked to a list of MediaItem.
                        mediaItems = (List<MediaItem>) bundleExtra.getSerializable(PLAY_LIST);
                        if (mediaItems != null) {
                            // Bundle.getInt gives 0 for a missing key, so playback starts at the
                            // first item when no index is passed.
                            mCurrentIndex = bundleExtra.getInt(CURRENT_INDEX);
                            mCurrentPath = mediaItems.get(mCurrentIndex).getData();
                            // Items whose media type is not "video" get an audio content URI;
                            // loadVideo makes the same choice.
                            if (!mediaItems.get(mCurrentIndex).getMediaType().equals("video")) {
                                uri = MediaItemThumbLoader.getAudioContentUri(this, mCurrentPath);
                            } else {
                                uri = MediaItemThumbLoader.getVideoContentUri(this, mCurrentPath);
                            }
                        } else {
                            // Without a playlist only a single path is given, and it is always
                            // resolved as a video.
                            mCurrentPath = bundleExtra.getString(CURRENT_URI);
                            Log.d(">>>>>>>>>", "onStartCommand: Out Side Media Path " + mCurrentPath);
                            uri = MediaItemThumbLoader.getVideoContentUri(this, mCurrentPath);
                        }
                        mCurrentUri = uri;
                        // A missing SEEK_TO reads as 0, so the one-time seek goes to the start.
                        mSeekTo = bundleExtra.getInt(SEEK_TO);
                        mSeekRequired = true;
                    }
                    // Without a bundle, the player is rebuilt for the URI already held.
                    setupMediaPlayer();
                    break;

                case ACTION_PREVIOUS:
                    loadPreviousVideo();
                    break;

                case ACTION_TOGGLE_PLAY_PAUSE:
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                    break;

                case ACTION_NEXT:
                    loadNextVideo();
                    break;

                case ACTION_STOP_FOREGROUND:
                    // stopSelf with this id stops the service only if no newer start request has
                    // come in since.
                    stopSelf(startId);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        return super.onUnbind(intent);
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // mAudioFocusGranted is cleared only if the system confirms the release.
        int abandonStatus = audioManager.abandonAudioFocus(mAudioFocusListener);
        if (abandonStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        }
        mAudioFocusListener = null;
    }

    private Notification buildNotification() {
        int playButton;
        Notification notification;

        // The icon mirrors the player state at build time, so pause and start call
        // updateNotification only after changing the player.
        if (isPlaying()) {
            playButton = R.drawable.ic_pause;
        } else {
            playButton = R.drawable.ic_play;
        }

        // A broadcast, not an activity intent: PendingPauseReceiver pauses first and then opens
        // PlayerActivity with the saved state.
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(this,
                0, new Intent(START_PLAYER_ACTIVITY),
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (mNotificationPostTime == 0) {
            mNotificationPostTime = System.currentTimeMillis();
        }
        Uri albumArtUri;
        // Video items use a thumbnail file from disk; all other items are cast to Audio and use
        // album art looked up by album id.
        if(mediaItems.get(mCurrentIndex).getMediaType().equals("video")) {
            String thumbnailPath = MediaItemThumbLoader.getThumbnailPathForLocalFile(MusicService.this, mCurrentUri);
            albumArtUri = thumbnailPath != null ? Uri.fromFile(new File(thumbnailPath)) : null;
        }else {
            albumArtUri = MediaItemThumbLoader.getAudioAlbumArtContentUri(((Audio) mediaItems.get(mCurrentIndex)).getAlbumId());
        }
        // With no thumbnail or album art, a built-in default image is shown.
        if (albumArtUri == null) {
            mNotificationContent.setImageViewResource(R.id.iv_thumb, R.drawable.default_audio);

        } else {
            mNotificationContent.setImageViewUri(R.id.iv_thumb, albumArtUri);
        }
        mNotificationContent.setImageViewResource(R.id.ib_play_pause, playButton);
        mNotificationContent.setTextViewText(R.id.tv_title, mediaItems.get(mCurrentIndex).getTitle());
        mNotificationContent.setTextViewText(R.id.tv_description, mediaItems.get(mCurrentIndex).getName());
        // Each button sends its action back to onStartCommand through retrievePlaybackAction.
        mNotificationContent.setOnClickPendingIntent(R.id.ib_previous, retrievePlaybackAction(ACTION_PREVIOUS));
        mNotificationContent.setOnClickPendingIntent(R.id.ib_play_pause, retrievePlaybackAction(ACTION_TOGGLE_PLAY_PAUSE));
        mNotificationContent.setOnClickPendingIntent(R.id.ib_next, retrievePlaybackAction(ACTION_NEXT));
        mNotificationContent.setOnClickPendingIntent(R.id.ib_close, retrievePlaybackAction(ACTION_STOP_FOREGROUND));

        // Swiping the notification away sends ACTION_STOP_FOREGROUND, just as the close button
        // does.
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(pendingNotificationIntent)
                .setContentTitle(mediaItems.get(mCurrentIndex).getTitle())
                .setContentText(mediaItems.get(mCurrentIndex).getName())
                .setAutoCancel(false)
                .setCustomBigContentView(mNotificationContent)
                .setWhen(mNotificationPostTime)
                .setDeleteIntent(retrievePlaybackAction(ACTION_STOP_FOREGROUND))
                .setStyle(null)
                .build();

        // The ongoing flag keeps the notification from being cleared with the others.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private void cancelNotification() {
        stopForeground(true);
        // Uses the same id as updateNotification, hashCode of this service.
        mNotificationManager.cancel(hashCode());
        mNotificationPostTime = 0;
        // Back to NONE, so the next updateNotification posts afresh and is not treated as a mode
        // change.
        mNotificationMode = NOTIFICATION_MODE_NONE;
    }

    private void cancelShutdown() {
        // The alarm is cancelled only if one was armed, and the flag is cleared with it.
        if (mShutdownScheduled) {
            mAlarmManager.cancel(mShutdownIntent);
            mShutdownScheduled = false;
        }
    }

    private void forceMusicStop() {
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Runs when focus was refused, and broadcasts only if some music is playing at that
        // moment.
        if (audioManager.isMusicActive()) {
            Intent intentToStop = new Intent(SERVICE_CMD);
            intentToStop.putExtra(CMD_NAME, CMD_STOP);
            this.sendBroadcast(intentToStop);
        }

    }

    /**
     * Returns 0 when no player exists.
     */
    private int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    private boolean isComplete() {
        return mIsComplete;
    }

    /**
     * Returns whether something is currently playing
     *
     * @return true if something is playing, false if not.
     */
    private boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    private void loadVideo() {
        if (mediaItems != null) {
            // Each item that is loaded is recorded in the history before its path, title and URI
            // are taken.
            HistoryUtility.addItem(this, mediaItems.get(mCurrentIndex));
            mCurrentPath = mediaItems.get(mCurrentIndex).getData();
            mCurrentTitle = mediaItems.get(mCurrentIndex).getTitle();
            if (mediaItems.get(mCurrentIndex).getMediaType().equals("video")) {
                mCurrentUri = MediaItemThumbLoader.getVideoContentUri(MusicService.this, mCurrentPath);
            } else {
                mCurrentUri = MediaItemThumbLoader.getAudioContentUri(MusicService.this, mCurrentPath);
            }

            // mSeekRequired is normally already cleared here, so next and previous items play from
            // the start.
            setupMediaPlayer();
        }
    }

    private void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mIsManualPaused = true;
            // Clearing the flag makes the next start ask for audio focus again.
            mAudioFocusGranted = false;
            updateNotification();
            // Armed on each pause and cancelled by start; playback paused at time T ends the
            // service at T + 300000 ms unless it resumes.
            scheduleDelayedShutdown();
            Log.d(">>>>>>>>>>>>>>>", "pause service: Current Position " + mMediaPlayer.getCurrentPosition());
        }

    }

    private void releaseServiceUiAndStop() {
        // While playing, nothing is released, so an alarm or a stop request does not cut off
        // audio.
        if (isPlaying()) {
            return;
        }

        cancelNotification();

        abandonAudioFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSession.setActive(false);
        }
        // A bound client keeps the service alive; only the notification, focus and session are
        // released.
        if (!mServiceInUse) {
            stopSelf(mServiceStartId);
        }
    }

    private boolean requestAudioFocus() {
        // Once focus has been granted, true is returned without asking the AudioManager again.
        if (!mAudioFocusGranted) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            }
        }
        return mAudioFocusGranted;
    }

    private void resetMediaPlayer() {
        if (mMediaPlayer != null) {
            // Releasing and setting the player to null lets isPlaying, getCurrentPosition and seek
            // see that no player exists.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);

        // All actions share request code 0, but their intents differ in action, so each gets its
        // own PendingIntent.
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private void scheduleDelayedShutdown() {
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device. Setting the same
        // PendingIntent again replaces the earlier alarm.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + IDLE_DELAY, mShutdownIntent);
        mShutdownScheduled = true;
    }

    /**
     * Ignored when no player exists.
     */
    private void seek(int whereto) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(whereto);
        }
    }

    private void setUpMediaSession() {

        mSession = new MediaSessionCompat(this, "Timber");
        // Transport controls map to pause, start and seek; stop also rewinds to 0 and releases the
        // notification, focus and session.
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                MusicService.this.pause();
            }

            @Override
            public void onPlay() {
                MusicService.this.start();
            }

            @Override
            public void onSeekTo(long pos) {
                MusicService.this.seek((int) pos);
            }

            @Override
            public void onSkipToNext() {
            }

            @Override
            public void onSkipToPrevious() {
            }

            @Override
            public void onStop() {
                MusicService.this.pause();
                MusicService.this.seek(0);
                MusicService.this.releaseServiceUiAndStop();
            }
        });

        // Lets the session receive transport control commands, which are routed to the callbacks
        // above.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    private void setupMediaPlayer() {

        // Any previous player is released first, so only one MediaPlayer exists at a time.
        resetMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        try {
            // Any failure while setting the source reaches the outer catch, which treats the item
            // as finished.
            mMediaPlayer.setDataSource(this, mCurrentUri);
            try {
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException | NullPointerException e) {
            e.printStackTrace();
            // A file that cannot be opened counts as finished, as a player error does (onError).
            onCompletion(mMediaPlayer);
        }

    }

    private void start() {
        if (mMediaPlayer != null) {
            // Refused focus: other music is asked to pause.
            if (!requestAudioFocus()) {
                forceMusicStop();
            }

            mMediaPlayer.start();
            mIsManualPaused = false;
            mIsComplete = false;
            // Resuming cancels the idle alarm that pause armed.
            cancelShutdown();
            if (APIVersionUtility.isLollipop()) {
                mSession.setActive(true);
            }
            updateNotification();
        }
    }

    private void updateNotification() {
        try {
            int newNotificationMode;
            // Foreground while playing, and plain background notification while paused or
            // finished.
            if (isPlaying()) {
                newNotificationMode = NOTIFICATION_MODE_FOREGROUND;
            } else {
                newNotificationMode = NOTIFICATION_MODE_BACKGROUND;
            }
            int notificationId = hashCode();
            // Leaving foreground mode calls stopForeground(false), which keeps the notification;
            // notify then updates it under the same id.
            if (mNotificationMode != newNotificationMode) {
                if (mNotificationMode == NOTIFICATION_MODE_FOREGROUND) {
                    if (APIVersionUtility.isLollipop()) {
                        stopForeground(false);
                    }
                }
            }
            if (newNotificationMode == NOTIFICATION_MODE_FOREGROUND) {
                startForeground(notificationId, buildNotification());
            } else {
                mNotificationManager.notify(notificationId, buildNotification());
            }
            mNotificationMode = newNotificationMode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void loadNextVideo() {
        if (mediaItems != null) {
            // With 3 items and index 2, 3 < 3 fails and nothing loads; playback just stops after
            // the last item.
            if (mCurrentIndex + 1 < mediaItems.size()) {
                mCurrentIndex++;
                loadVideo();
            }
        }

    }

    public void loadPreviousVideo() {
        // At index 0 nothing happens; loadVideo also does nothing without a playlist.
        if ((mCurrentIndex - 1) >= 0) {
            mCurrentIndex--;
            loadVideo();
        }

    }

    /**
     * Gives bound clients this service instance, so they can call its public methods such as
     * getCurrentPosition, loadNextVideo and loadPreviousVideo.
     */
    public class LocalBinder extends Binder {
        public MusicService getServiceInstance() {
            return MusicService.this;
        }
    }

    private class PendingPauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback is paused here before the state is packed, so the activity takes over from
            // the saved position; whether it was playing is read first.
            boolean playState = isPlaying();
            MusicService.this.pause();
            Intent playerIntent = new Intent(context, PlayerActivity.class);
            playerIntent.setAction(PlayerActivity.START_FROM_SERVICE);
            // NEW_TASK is needed because the activity is started from a receiver, not from another
            // activity.
            playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putSerializable(PLAY_LIST, (Serializable) mediaItems);
            bundle.putInt(CURRENT_INDEX, mCurrentIndex);
            // Passes the position plus 200 ms: a pause at 30000 ms hands 30200 to PlayerActivity.
            bundle.putInt(SEEK_TO, getCurrentPosition() + 200);
            bundle.putBoolean(PLAY_STATE, playState);
            playerIntent.putExtra(BUNDLE_EXTRA, bundle);
            startActivity(playerIntent);
        }
    }
}
