/*
 * Builds the player's control overlay and passes each button press, seek-bar move and gesture on
 * the video surface to a MediaPlayerControlListener, which does the playback work. The Builder
 * collects the activity, surface, listener and capability flags, and build adds the view over an
 * anchor. The constructor inflates the layout, applies the flags and wires the listeners and
 * gestures. It calls the listener straight away, so a listener must be given before build. Lock,
 * shown or hidden, manual pause and the screen-size index live in this view, and the player reads
 * two of them through isLocked and isManualPaused. One Handler runs a once-a-second progress loop
 * and the timer that hides info text, and both are cleared when the view leaves its window.
 */
package com.valdador.hdvideoplayer.MediaPlayerViews;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.SharedPreferencesUtility;
import com.valdador.hdvideoplayer.Utils.TimeAndDateUtility;

/**
 * The player's controls over the video: title, play/pause, seek bar, next and previous, lock,
 * rotate, screen size, exit and, where allowed, background play and minimize. Over the video, a
 * tap shows or hides the controls, a pinch zooms, and a vertical drag sets the brightness (left
 * half) or the volume (right half).
 */
public class MediaControllerView extends FrameLayout {

    /**
     * What the controls act on: the player.
     */
    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        /**
         * The position is in the units of getCurrentPosition and getDuration, since the seek bar's
         * max is the duration and its progress is shown as milliseconds.
         */
        void seek(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean isComplete();

        boolean isLandscape();

        void toggleRotateScreen();

        /**
         * Receives one of ResizeableSurfaceView.SCREEN_SIZES, in the order the screen-size button
         * steps through them.
         */
        void changeScreenSize(String screenSize);

        /**
         * Receives ResizeableSurfaceView.ZOOM_IN or ZOOM_OUT, one call per scale event of a pinch.
         */
        void zoomVideo(String zoom);

        void loadNextVideo();

        void loadPreviousVideo();

        void minimize();

        void exit();
    }

    /**
     * Each capability flag stays false unless its method is called, so brightness, volume, seeking
     * and minimizing are off by default.
     */
    public static class Builder {
        private Activity context;
        private String videoTitle;
        private ResizeableSurfaceView surfaceView;
        private MediaPlayerControlListener listener;
        private boolean canControlBrightness;
        private boolean canControlVolume;
        private boolean canSeekVideo;
        private boolean canMinimize;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder withVideoTitle(String videoTitle) {
            this.videoTitle = videoTitle;
            return this;
        }

        public Builder withVideoSurfaceView(ResizeableSurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public Builder withMediaControlListener(MediaPlayerControlListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder canControlBrightness(boolean canControlBrightness) {
            this.canControlBrightness = canControlBrightness;
            return this;
        }

        public Builder canControlVolume(boolean canControlVolume) {
            this.canControlVolume = canControlVolume;
            return this;
        }

        public Builder canSeekVideo(boolean canSeekVideo) {
            this.canSeekVideo = canSeekVideo;
            return this;
        }

        public Builder canMinimize(boolean canMinimize) {
            this.canMinimize = canMinimize;
            return this;
        }

        /**
         * Builds the controller over the whole of anchorView, with its controls shown.
         */
        public MediaControllerView build(FrameLayout anchorView) {
            MediaControllerView controllerView = new MediaControllerView(this);
            // MATCH_PARENT on both sides makes the overlay cover the anchor, so the controls lie
            // over the whole video area.
            anchorView.addView(controllerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return controllerView;
        }
    }

    /**
     * The preference key for the background-play switch. It is read at construction and on reset,
     * and written on every change of the switch.
     */
    private static final String PLAY_IN_BACKGROUND = "play_in_background";
    /**
     * Milliseconds between runs of the progress updater.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Milliseconds an info text stays visible after its last update.
     */
    private static final int INFO_TIMEOUT = 1500;

    private Activity mContext;
    private MediaPlayerControlListener mListener;
    private SharedPreferencesUtility mPreferences;
    private boolean mCanControlBrightness;
    private boolean mCanControlVolume;
    private boolean mCanSeekVideo;

    /**
     * Starts true to match the freshly inflated layout, in which the controls are visible.
     */
    private boolean mIsShowing = true;
    private boolean mIsLocked = false;
    private boolean mIsManualPaused = false;
    /**
     * An index into ResizeableSurfaceView.SCREEN_SIZES. It starts at 0, which is "Fit Screen".
     */
    private int mScreenSizeIndex = 0;
    // Brightness (0-1) and volume when a drag starts; the drag's length changes them from there.
    private float mDragStartBrightness;
    private int mDragStartVolume;

    private View mControls;
    private TextView mTvTitle;
    private TextView mTvCurrentTime;
    private TextView mTvTotalTime;
    private TextView mTvInfo;
    private ImageButton mIbPlayPause;
    private Button mBtnLock;
    private Button mBtnScreenSize;
    private CompoundButton mSwBackground;
    private SeekBar mSeekBar;

    /**
     * Created with the view, so both runnables below run on the thread that built the controller.
     */
    private Handler mHandler = new Handler();
    /**
     * Reposts itself each second and never stops on its own. Only removeCallbacks in
     * initialSeekProgressUpdateHandler or onDetachedFromWindow ends the loop.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            setProgress();
            mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
    };
    private Runnable mInfoHider = new Runnable() {
        @Override
        public void run() {
            mTvInfo.setVisibility(GONE);
        }
    };

    private MediaControllerView(Builder builder) {
        super(builder.context);
        mContext = builder.context;
        mListener = builder.listener;
        mPreferences = new SharedPreferencesUtility(mContext);
        mCanControlBrightness = builder.canControlBrightness;
        mCanControlVolume = builder.canControlVolume;
        mCanSeekVideo = builder.canSeekVideo;
        // attachToRoot is true, so the layout's views become children of this FrameLayout, and the
        // findViewById calls below can only find them after this line.
        LayoutInflater.from(mContext).inflate(R.layout.media_controller, this, true);

        mControls = findViewById(R.id.lyt_controls);
        mTvTitle = findViewById(R.id.tv_title);
        mTvCurrentTime = findViewById(R.id.tv_current_time);
        mTvTotalTime = findViewById(R.id.tv_total_time);
        mTvInfo = findViewById(R.id.tv_info);
        mIbPlayPause = findViewById(R.id.ib_play_pause);
        mBtnLock = findViewById(R.id.btn_lock);
        mBtnScreenSize = findViewById(R.id.btn_screen_size);
        mSwBackground = findViewById(R.id.sw_background);
        mSeekBar = findViewById(R.id.sb_progress);

        setVideoTitle(builder.videoTitle);
        mBtnScreenSize.setText(ResizeableSurfaceView.SCREEN_SIZES[mScreenSizeIndex]);
        // While disabled, the user cannot drag the bar, so the seek listener never gets a fromUser
        // change.
        mSeekBar.setEnabled(mCanSeekVideo);
        if (!builder.canMinimize) {
            mSwBackground.setVisibility(GONE);
            findViewById(R.id.btn_minimize).setVisibility(GONE);
        }
        // Restored before setListeners attaches the switch's listener, so setting the saved value
        // does not write it straight back.
        mSwBackground.setChecked(mPreferences.getBoolean(PLAY_IN_BACKGROUND));
        // Calls mListener.isPlaying(), which needs the builder's listener to be non-null.
        togglePausePlay();
        setListeners();
        // The gestures go on the surface, not on this overlay, so the surface passed to the
        // builder must be non-null.
        setGestures(builder.surfaceView);
    }

    private void setListeners() {
        mIbPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pause from this button is remembered, so nothing but this button resumes.
                if (mListener.isPlaying()) {
                    mListener.pause();
                    mIsManualPaused = true;
                } else {
                    mListener.start();
                    mIsManualPaused = false;
                }
                togglePausePlay();
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.loadNextVideo();
            }
        });
        findViewById(R.id.btn_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.loadPreviousVideo();
            }
        });
        mBtnLock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked only this button is left.
                mIsLocked = !mIsLocked;
                mBtnLock.setText(mIsLocked ? R.string.unlock : R.string.lock);
                // Shows the controls again on unlock without checking mIsShowing. This is
                // consistent because the lock button can only be pressed while the controls are
                // meant to be shown.
                mControls.setVisibility(mIsLocked ? GONE : VISIBLE);
            }
        });
        findViewById(R.id.btn_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toggleRotateScreen();
            }
        });
        mBtnScreenSize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around the array. For example, index 3 ("100%") becomes (3 + 1) % 4 = 0,
                // which is "Fit Screen".
                mScreenSizeIndex = (mScreenSizeIndex + 1) % ResizeableSurfaceView.SCREEN_SIZES.length;
                String screenSize = ResizeableSurfaceView.SCREEN_SIZES[mScreenSizeIndex];
                mBtnScreenSize.setText(screenSize);
                mListener.changeScreenSize(screenSize);
                showInfo(screenSize);
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.exit();
            }
        });
        findViewById(R.id.btn_minimize).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.minimize();
            }
        });
        mSwBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.setBoolean(PLAY_IN_BACKGROUND, isChecked);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress moves the bar every second with fromUser false, so only a drag by
                // the user seeks and the updater causes no feedback loop.
                if (fromUser) {
                    mListener.seek(progress);
                    // Updates the time text at once instead of waiting up to a second for the next
                    // updater run.
                    mTvCurrentTime.setText(TimeAndDateUtility.parseTimeFromMilliseconds(String.valueOf(progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Taps, pinches and drags over the video surface.
     */
    private void setGestures(ResizeableSurfaceView surfaceView) {
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Saves the starting brightness and volume on each touch-down, so onScroll sets an
                // absolute value from the total drag instead of adding up small steps.
                mDragStartBrightness = mContext.getWindow().getAttributes().screenBrightness;
                // A negative screenBrightness means the window has no brightness of its own.
                if (mDragStartBrightness < 0) {
                    // The window follows the system's brightness; a drag starts from the middle.
                    mDragStartBrightness = 0.5f;
                }
                mDragStartVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControllerView();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A locked controller ignores drags, and a scroll whose first event is missing has
                // no starting point to measure from.
                if (mIsLocked || e1 == null) {
                    return false;
                }
                // Up is positive; a drag over the view's whole height spans the whole range.
                float dragged = (e1.getY() - e2.getY()) / getHeight();
                // The side is chosen by where the drag began, so a drag that crosses the middle
                // keeps changing the same setting.
                if (e1.getX() < getWidth() / 2f) {
                    if (mCanControlBrightness) {
                        setBrightness(mDragStartBrightness + dragged);
                    }
                } else if (mCanControlVolume) {
                    int maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Math.round(float) gives an int. For example, with a maximum of 15 and a drag
                    // of 0.25, round(3.75) = 4 steps are added to the starting volume.
                    setVolume(mDragStartVolume + Math.round(dragged * maxVolume), maxVolume);
                }
                return true;
            }
        });
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each scale event whose factor is not 1 sends one zoom step, so one long pinch
                // can zoom several steps.
                if (!mIsLocked && detector.getScaleFactor() != 1f) {
                    mListener.zoomVideo(detector.getScaleFactor() > 1f ? ResizeableSurfaceView.ZOOM_IN : ResizeableSurfaceView.ZOOM_OUT);
                }
                return true;
            }
        });
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first. While a pinch is in progress the
                // gesture detector is skipped, so a two-finger pinch does not also toggle the
                // controls or change brightness or volume.
                scaleGestureDetector.onTouchEvent(event);
                if (!scaleGestureDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                // Returns true for every event, so the surface consumes all touches on it.
                return true;
            }
        });
    }

    private AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams params = mContext.getWindow().getAttributes();
        // Clamps the value to 0.01–1. For example, a start of 0.9 plus a drag of 0.3 gives 1.2,
        // which is stored as 1 and shown as 100.
        params.screenBrightness = Math.max(0.01f, Math.min(1f, brightness));
        mContext.getWindow().setAttributes(params);
        showInfo(mContext.getString(R.string.brightness, Math.round(params.screenBrightness * 100)));
    }

    private void setVolume(int volume, int maxVolume) {
        // Clamps to the stream's range, so a long drag stops at 0 or at the maximum.
        volume = Math.max(0, Math.min(maxVolume, volume));
        // The flags are 0, so the system shows no volume panel and the info text is the only
        // feedback.
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        showInfo(mContext.getString(R.string.volume, volume));
    }

    /**
     * Moves the seek bar and the times to the player's position and duration.
     */
    private void setProgress() {
        int position = mListener.getCurrentPosition();
        int duration = mListener.getDuration();
        // Sets the max before the progress, so a longer new duration does not clamp the position
        // to the old max.
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTvCurrentTime.setText(TimeAndDateUtility.parseTimeFromMilliseconds(String.valueOf(position)));
        mTvTotalTime.setText(TimeAndDateUtility.parseTimeFromMilliseconds(String.valueOf(duration)));
        // Refreshes the icon every second, so a pause or a finish that did not come from the
        // button still shows on screen.
        togglePausePlay();
    }

    /**
     * Starts keeping the seek bar up to date, once the player is prepared; it goes on through
     * every later item and replay.
     */
    public void initialSeekProgressUpdateHandler() {
        // Removes any pending run first, so calling this again (for a new item or a replay) never
        // starts a second loop.
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.post(mProgressUpdater);
    }

    /**
     * Sets the play/pause button's icon to what the player does now.
     */
    public void togglePausePlay() {
        // Despite the name, this does not switch playback. It only sets the icon from isPlaying().
        mIbPlayPause.setImageResource(mListener.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Shows the controls when they are hidden, and hides them when they are shown. While locked
     * only the lock button comes and goes.
     */
    public void toggleControllerView() {
        // The flag flips even while locked, so a tap hides or shows the lock button, but the other
        // controls stay hidden until unlock.
        mIsShowing = !mIsShowing;
        mBtnLock.setVisibility(mIsShowing ? VISIBLE : GONE);
        mControls.setVisibility(mIsShowing && !mIsLocked ? VISIBLE : GONE);
    }

    /**
     * Readies the controls for the next item: back at the start, not paused by hand.
     */
    public void resetMediaController() {
        mIsManualPaused = false;
        mSeekBar.setProgress(0);
        mTvCurrentTime.setText(TimeAndDateUtility.parseTimeFromMilliseconds("0"));
        // The switch's listener is attached by now, so this writes the same saved value back to
        // the preferences.
        mSwBackground.setChecked(mPreferences.getBoolean(PLAY_IN_BACKGROUND));
        togglePausePlay();
    }

    /**
     * A short text over the video, gone after a moment.
     */
    public void showInfo(String info) {
        mTvInfo.setText(info);
        mTvInfo.setVisibility(VISIBLE);
        // Cancels the pending hide, so each new text gets the full timeout. During a drag the text
        // stays up and disappears 1.5 s after the last change.
        mHandler.removeCallbacks(mInfoHider);
        mHandler.postDelayed(mInfoHider, INFO_TIMEOUT);
    }

    public void setVideoTitle(String title) {
        mTvTitle.setText(title);
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public boolean isManualPaused() {
        return mIsManualPaused;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears both runnables, which stops the self-reposting progress loop from calling the
        // listener after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
