/*
 * Plays a local video or audio item, or a playlist of them, full screen. A MediaPlayer draws onto
 * a resizable surface, and an on-screen controller calls back into this activity. onCreate takes
 * the item list and index from the intent, or only a data Uri; surfaceCreated then builds the
 * controller and player, and onPrepared sizes the view, applies any pending seek and starts.
 * Completion moves on through the list. minimize hands the list, index, position and play state to
 * MusicService and finishes, start stops that service again, and audio focus gates playback.
 */
package com.valdador.hdvideoplayer.Activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valdador.hdvideoplayer.DataLoaders.MediaItemThumbLoader;
import com.valdador.hdvideoplayer.MediaPlayerViews.MediaControllerView;
import com.valdador.hdvideoplayer.MediaPlayerViews.ResizeableSurfaceView;
import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Services.MusicService;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;
import com.valdador.hdvideoplayer.Utils.ScreenUtility;
import com.valdador.hdvideoplayer.Utils.SharedPreferencesUtility;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        MediaControllerView.MediaPlayerControlListener {

    /**
     * Broadcast action that forceMusicStop sends; the static block below replaces it on older
     * platforms, which is why it is not final.
     */
    private static String SERVICE_CMD = "com.sec.android.app.music.musicservicecommand";
    private static final String CMD_NAME = "command";
    private static final String CMD_STOP = "pause";

    /**
     * Intent action marking a launch from MusicService; onCreate then reads the playlist, index
     * and seek position from the service's bundle keys instead of the library keys.
     */
    public static String START_FROM_SERVICE = "start_from_service";

    private SharedPreferencesUtility sharedPreference;

    /**
     * What setupMediaPlayer opens; loadVideo recomputes it, with the path and title, from
     * mediaItems at mCurrentIndex.
     */
    private Uri mCurrentUri;
    private String mCurrentPath;
    private String mCurrentTitle;
    private int mCurrentIndex;
    /**
     * Stays null when the activity was opened with only a data Uri; the controller then offers no
     * minimize, and loadVideo does nothing.
     */
    private List<MediaItem> mediaItems;

    private ImageView mIvAlbumArt;
    private ResizeableSurfaceView mVideoSurface;
    private MediaControllerView mController;
    private MediaPlayer mMediaPlayer;

    /**
     * Set by onCompletion and cleared by onPrepared and start; back and leave-hint handling use it
     * to decide whether to hand off to the service.
     */
    private boolean mIsComplete;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Cleared just before prepareAsync and set in onPrepared; every playback and query method
     * checks it so the player is never started, paused or read before it is prepared.
     */
    private boolean mIsMediaPrepared = false;

    /**
     * Pending jump from a service handoff; onPrepared applies it once and then clears both fields,
     * so later items in the list start at zero.
     */
    private int mSeekTo = 0;
    private boolean mSeekRequired = false;

    private View mContentView;
    private View mLoadingView;

    /**
     * Scaling mode passed to the surface; changeScreenSize replaces it and rotation reuses it.
     */
    private String mScreenSize = "Fit Screen";

    /**
     * Cached so start asks the AudioManager only while not already granted; pause clears it, so
     * the next start asks again.
     */
    private boolean mAudioFocusGranted = false;

    /**
     * True between onResume and onPause, so regained focus restarts playback only while the
     * activity is in front.
     */
    private boolean activityRunning;

    /**
     * Regained focus restarts playback unless the user paused by hand; a lasting or transient loss
     * pauses; ducking and transient-gain cases fall through and change nothing.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    if ((mController != null &&
                            !mController.isManualPaused()) &&
                            activityRunning) {
                        start();
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    pause();
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                default: {
                    break;
                }
            }
        }
    };

    private Target mTarget;
    private MusicService mMusicService;
    private boolean mIsServiceBound = false;

    /**
     * Keeps the instance from MusicService's local binder and records whether the connection is
     * live.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) iBinder;
            mMusicService = binder.getServiceInstance();
            mIsServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsServiceBound = false;
        }
    };

    // Older platforms use the stock music app's command action
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            SERVICE_CMD = "com.android.music.musicservicecommand";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags
                (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        sharedPreference = new SharedPreferencesUtility(this);
        activityRunning = true;

        final Intent intent = getIntent();
        if (intent.getAction() != null &&
                intent.getAction().equals(START_FROM_SERVICE)) {
            Bundle bundle = intent.getBundleExtra(MusicService.BUNDLE_EXTRA);
            if (bundle != null) {
                mediaItems = (List) bundle.getSerializable(MusicService.PLAY_LIST);
                mCurrentIndex = bundle.getInt(MusicService.CURRENT_INDEX);
                mCurrentPath = mediaItems.get(mCurrentIndex).getData();
                mCurrentTitle = mediaItems.get(mCurrentIndex).getTitle();
                mCurrentUri = mediaItems.get(mCurrentIndex).getMediaType().equals("video") ?
                        MediaItemThumbLoader.getVideoContentUri(this, mCurrentPath) :
                        MediaItemThumbLoader.getAudioContentUri(this, mCurrentPath);
                mSeekTo = bundle.getInt(MusicService.SEEK_TO);
                mSeekRequired = true;
            }
        } else {
            Bundle bundle = intent.getBundleExtra("video_info");
            if (bundle != null) {
                mediaItems = (List) bundle.getSerializable("video_list");
                mCurrentIndex = bundle.getInt("video_index");
                HistoryUtility.addItem(this, mediaItems.get(mCurrentIndex));
                mCurrentPath = mediaItems.get(mCurrentIndex).getData();
                mCurrentTitle = mediaItems.get(mCurrentIndex).getTitle();
                if (mCurrentPath != null &&
                        !mCurrentPath.equals("")) {
                    mCurrentUri = mediaItems.get(mCurrentIndex).getMediaType().equals("video") ?
                            MediaItemThumbLoader.getVideoContentUri(this, mCurrentPath) :
                            MediaItemThumbLoader.getAudioContentUri(this, mCurrentPath);
                } else {
                    finish();
                }
            } else {
                mCurrentUri = intent.getData();
            }

        }

        mVideoSurface = findViewById(R.id.sv_video);
        mIvAlbumArt = findViewById(R.id.iv_album_art);
        mContentView = findViewById(R.id.lyt_media_container);
        mLoadingView = findViewById(R.id.loading);

        mVideoSurface.getHolder().addCallback(this);
        // The controller is created in setupMediaPlayer, once the surface is ready; a tap on the
        // container shows or hides it.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleControllerView();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mController != null) {
            if (mController.isLocked()) {
                return;
            }

            if (sharedPreference.getBoolean("play_in_background")) {
                if (!mIsComplete) {
                    minimize();
                    return;
                } else if (isPlaying()) {
                    minimize();
                    return;
                }
            }
            mController = null;
            resetMediaPlayer();
            super.onBackPressed();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (mController != null) {
            if (mController.isLocked()) {
                return;
            }
            if (sharedPreference.getBoolean("play_in_background")) {
                if (!mIsComplete) {
                    mMediaPlayer.pause();
                    minimize();
                } else if (isPlaying()) {
                    mMediaPlayer.pause();
                    minimize();
                }
            }
            super.onUserLeaveHint();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mMediaPlayer == null) {
            setupMediaPlayer();
        } else {
            mMediaPlayer.setDisplay(mVideoSurface.getHolder());
            if (!mController.isManualPaused()) {
                start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mController == null) {
            resetMediaPlayer();
        } else {
            if (mMediaPlayer != null) {
                pause();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are known only after onPrepared; until then rotation leaves the surface as it is.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            mVideoSurface.adjustSize(ScreenUtility.getDeviceWidth(this, "pixel"),
                    ScreenUtility.getDeviceHeight(this, "pixel"),
                    mVideoWidth,
                    mVideoHeight,
                    mScreenSize);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Acts only once onPrepared has stored nonzero sizes; it fits to the container, always in
        // Fit Screen mode, and reads the size from the player rather than from the arguments.
        if (mVideoHeight > 0 &&
                mVideoWidth > 0) {
            mVideoSurface.adjustSize(mContentView.getWidth(),
                    mContentView.getHeight(),
                    mMediaPlayer.getVideoWidth(),
                    mMediaPlayer.getVideoHeight(),
                    "Fit Screen");
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marked prepared first so that start and seekTo below pass their checks.
        mIsMediaPrepared = true;
        mController.initialSeekProgressUpdateHandler();
        mLoadingView.setVisibility(View.GONE);
        mVideoSurface.setVisibility(View.VISIBLE);
        mIsComplete = false;
        mVideoHeight = mp.getVideoHeight();
        mVideoWidth = mp.getVideoWidth();

        // Orientation follows the aspect ratio: 1920x1080 goes landscape, 1080x1920 goes portrait,
        // and equal sizes fall to portrait. Audio items report 0x0 and so get portrait.
        if (mVideoWidth > mVideoHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (mSeekRequired) {
            Log.d(">>>>>>>>>>>>", "onPrepared Activity: " + mSeekTo);
            mMediaPlayer.seekTo(mSeekTo);
            mSeekRequired = false;
            mSeekTo = 0;
        }

        // A manual pause carries over to the next item; togglePausePlay brings the controller's
        // button in line with the start.
        if (!mController.isManualPaused()) {
            start();
            mController.togglePausePlay();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // On the last item loadNextVideo does nothing, so mIsComplete stays true and playback
        // stops there.
        mIsComplete = true;
        mController.resetMediaController();
        loadNextVideo();
    }

    @Override
    public void zoomVideo(String zoom) {
        // Zoom is computed from the screen size in pixels, the video size and the current scaling
        // mode; the resulting percentage is flashed on the controller.
        mVideoSurface.zoomVideo(ScreenUtility.getDeviceWidth(this, "pixel"),
                ScreenUtility.getDeviceHeight(this, "pixel"),
                mMediaPlayer.getVideoWidth(),
                mMediaPlayer.getVideoHeight(),
                mScreenSize,
                zoom);
        mController.showInfo(mVideoSurface.getZoomPercentage() + "%");
    }


    @Override
    public void toggleRotateScreen() {
        // Decided from the requested orientation, not the actual one, so an unset request turns to
        // landscape.
        setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void changeScreenSize(String screenSize) {
        mScreenSize = screenSize;
        mVideoSurface.adjustSize(ScreenUtility.getDeviceWidth(this, "pixel"),
                ScreenUtility.getDeviceHeight(this, "pixel"),
                mVideoWidth,
                mVideoHeight,
                mScreenSize);
    }

    /**
     * Reuses the controller on later items and only resets it; minimize is offered only with a
     * playlist. Each call writes false to the play_in_background preference. The old player is
     * released before the new one is made. prepareAsync returns at once and onPrepared comes
     * later, so registering the listeners just after it still catches the event.
     */
    private void setupMediaPlayer() {
        sharedPreference.setBoolean("play_in_background", false);
        if (mController == null) {
            MediaControllerView.Builder builder = new MediaControllerView.Builder(this)
                    .withVideoTitle(mCurrentTitle)
                    .withVideoSurfaceView(mVideoSurface)
                    .withMediaControlListener(this)
                    .canControlBrightness(true)
                    .canControlVolume(true)
                    .canSeekVideo(true);
            if (mediaItems != null) {
                builder.canMinimize(true);
            } else {
                builder.canMinimize(false);
            }
            mController = builder.build(findViewById(R.id.lyt_media_surface_container));
        } else {
            mController.resetMediaController();
        }

        resetMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mMediaPlayer.setDataSource(this, mCurrentUri);
            try {
                mIsMediaPrepared = false;
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException |
                IOException | NullPointerException e) {
            e.printStackTrace();
            // A file that cannot be opened closes the player, as an item with no path does.
            finish();
            return;
        }
        mLoadingView.setVisibility(View.VISIBLE);
        try {
            mMediaPlayer.setDisplay(mVideoSurface.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Audio items hide the surface and show album art looked up by album id; a launch by bare
        // Uri leaves both views as laid out.
        if (mediaItems != null) {
            if (mediaItems.get(mCurrentIndex).getMediaType().equals("video")) {
                mVideoSurface.setVisibility(View.VISIBLE);
                mIvAlbumArt.setVisibility(View.GONE);
            } else {
                mIvAlbumArt.setVisibility(View.VISIBLE);
                mVideoSurface.setVisibility(View.GONE);
                Uri uri = MediaItemThumbLoader.getAudioAlbumArtContentUri(((Audio) mediaItems.get(mCurrentIndex)).getAlbumId());
                mIvAlbumArt.setImageURI(uri);
            }
        }
    }

    /**
     * reset then release frees the native player; nulling the field makes every other method treat
     * the player as absent, so repeat calls do nothing.
     */
    private void resetMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Rebuilds the player for the current index while keeping the controller, whose title is
     * updated first.
     */
    private void loadVideo() {
        if (mediaItems != null) {
            mCurrentPath = mediaItems.get(mCurrentIndex).getData();
            mCurrentTitle = mediaItems.get(mCurrentIndex).getTitle();
            mCurrentUri = mediaItems.get(mCurrentIndex).getMediaType().equals("video") ?
                    MediaItemThumbLoader.getVideoContentUri(this, mCurrentPath) :
                    MediaItemThumbLoader.getAudioContentUri(this, mCurrentPath);
            mController.setVideoTitle(mCurrentTitle);
            setupMediaPlayer();
        }
    }

    /**
     * With three items at index 2, 2 + 1 < 3 fails and nothing loads; without a playlist the call
     * is ignored.
     */
    public void loadNextVideo() {
        if (mediaItems != null &&
                mCurrentIndex + 1 < mediaItems.size()) {
            ++mCurrentIndex;
            loadVideo();
        }
    }

    /**
     * At index 0 the check fails; without a playlist the index stays 0, so this never reaches
     * loadVideo.
     */
    public void loadPreviousVideo() {
        if (mCurrentIndex - 1 >= 0) {
            --mCurrentIndex;
            loadVideo();
        }
    }

    /**
     * Returns true when focus was already held or is granted now; a refusal leaves the flag false,
     * so the next start asks again.
     */
    private boolean requestAudioFocus() {
        if (!mAudioFocusGranted) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            }
        }
        return mAudioFocusGranted;
    }

    private void abandonAudioFocus() {
        // The flag is cleared only when the system accepts giving up focus.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int res = audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        }
        // After exit or destroy the listener is gone; the activity is finishing at that point.
        mOnAudioFocusChangeListener = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {

    }

    @Override
    protected void onResume() {
        activityRunning = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        activityRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by back, home or minimize gives up the focus too, not only exit.
        abandonAudioFocus();
        resetMediaPlayer();
        if (mediaItems != null)
            mediaItems.clear();
    }

    @Override
    public void exit() {
        abandonAudioFocus();
        resetMediaPlayer();
        finish();
    }

    @Override
    public void minimize() {
        // Read before the pause, so the service learns whether playback was running.
        boolean playState = isPlaying();
        pause();
        Intent backgroundservice = new Intent(this, MusicService.class);
        backgroundservice.setAction(MusicService.ACTION_START_FOREGROUND);
        Bundle bundle = new Bundle();
        if (mediaItems != null)
            bundle.putSerializable(MusicService.PLAY_LIST, (Serializable) mediaItems);
        else
            bundle.putString(MusicService.CURRENT_URI, mCurrentUri.toString());

        bundle.putInt(MusicService.CURRENT_INDEX, mCurrentIndex);
        bundle.putInt(MusicService.SEEK_TO, getCurrentPosition() + 200);
        bundle.putBoolean(MusicService.PLAY_STATE, playState);
        backgroundservice.putExtra(MusicService.BUNDLE_EXTRA, bundle);
        startService(backgroundservice);
        finish();
    }

    @Override
    public void start() {
        if (mMediaPlayer != null &&
                mIsMediaPrepared) {
            // Refused focus: other music is asked to pause.
            if (!requestAudioFocus()) {
                forceMusicStop();
            }
            if (isMyServiceRunning(MusicService.class)) {
                Intent backgroundservice = new Intent(this, MusicService.class);
                backgroundservice.setAction(MusicService.ACTION_STOP_FOREGROUND);
                stopService(backgroundservice);
            }
            mMediaPlayer.start();
            mIsComplete = false;
        }

    }

    @Override
    public void pause() {
        if (mMediaPlayer != null &&
                mIsMediaPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                Log.d(">>>>>>>>>>>>>>>", "pause activity: Current Position " + mMediaPlayer.getCurrentPosition());
                mAudioFocusGranted = false;
            }
        }

    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null &&
                mIsMediaPrepared) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null &&
                mIsMediaPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seek(int position) {
        if (mMediaPlayer != null &&
                mIsMediaPrepared) {
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null &&
                mIsMediaPrepared &&
                mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public boolean isLandscape() {
        return this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Broadcasts only while some audio is playing; the extra names the pause command for the
     * receiving music app.
     */
    private void forceMusicStop() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.isMusicActive()) {
            Intent intentToStop = new Intent(SERVICE_CMD);
            intentToStop.putExtra(CMD_NAME, CMD_STOP);
            sendBroadcast(intentToStop);
        }
    }

    /**
     * Compares class names across all running services that the ActivityManager reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
}
