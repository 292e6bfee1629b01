/*
 * Builds the video controller hidden and without a parent, bound to a VideoViewControl by
 * setMediaPlayer. show attaches it at the bottom of the video view's parent on its first call,
 * refreshes the play/pause icon, starts the progress loop and schedules hide after TIMEOUT; each
 * user action calls show again, which restarts that timer. The progress runnable updates the seek
 * bar every 500 ms while the controller shows, and hide removes both pending runnables. The
 * fullscreen button hands over to the control's host.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.cynovik.guide.R;

/**
 * The intro video's controller: play/pause, seek bar and fullscreen. It puts itself over the
 * bottom of the video's parent the first time it is shown and hides again after a few seconds.
 */
public class MediaController extends LinearLayout {
    /**
     * Milliseconds the controller stays after the last show.
     */
    private static final int TIMEOUT = 3000;

    private final ImageButton mPlayPause;
    private final SeekBar mSeekBar;
    private final Button mFullscreen;
    private VideoViewControl mPlayer;

    private final Runnable mHide = this::hide;
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setMax(mPlayer.getDuration());
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            // Reposts itself only while showing, so the loop ends once the controller is hidden or
            // detached.
            if (isShowing()) {
                postDelayed(this, 500);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        setVisibility(GONE);

        mPlayPause = new ImageButton(context);
        mPlayPause.setOnClickListener(v -> {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            // Refreshes the icon and restarts the hide timer after the toggle.
            show();
        });
        addView(mPlayPause);

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the progress loop also reaches this listener with fromUser
                // false; ignoring it avoids seeking to the current position every half second.
                if (fromUser) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending hide so the controller stays during a drag;
                // onStopTrackingTouch calls show to reschedule it.
                removeCallbacks(mHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show();
            }
        });
        addView(mSeekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mFullscreen = new Button(context);
        mFullscreen.setText(R.string.video_fullscreen);
        mFullscreen.setOnClickListener(v -> mPlayer.toggleFullscreen());
        addView(mFullscreen);
    }

    /** A video controller offers fullscreen; an audio one does not. */
    public void setVideo(boolean video) {
        mFullscreen.setVisibility(video ? VISIBLE : GONE);
    }

    public void setMediaPlayer(VideoViewControl player) {
        mPlayer = player;
    }

    public void show() {
        // Nothing shows until a player is set.
        if (mPlayer == null) {
            return;
        }
        // Attached only while it has no parent and the video's parent is a ViewGroup; later calls
        // reuse that place.
        if (getParent() == null && mPlayer.mVideoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPlayer.mVideoView.getParent()).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setVisibility(VISIBLE);
        mPlayPause.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Removing before posting keeps one progress loop however often show is called.
        removeCallbacks(mProgress);
        post(mProgress);
        // Restarts the timer, so each show gives a full TIMEOUT from now.
        removeCallbacks(mHide);
        postDelayed(mHide, TIMEOUT);
    }

    public void hide() {
        setVisibility(GONE);
        removeCallbacks(mHide);
        removeCallbacks(mProgress);
    }

    public boolean isShowing() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    /** What the controller drives: a VideoView plus the fullscreen switch of its host. */
    public static abstract class VideoViewControl {
        private final VideoView mVideoView;

        public VideoViewControl(VideoView videoView) {
            mVideoView = videoView;
        }

        public abstract void toggleFullscreen();

        public abstract boolean isFullscreen();

        public void start() {
            mVideoView.start();
        }

        public void pause() {
            mVideoView.pause();
        }

        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        public int getDuration() {
            return mVideoView.getDuration();
        }

        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }

        public void seekTo(int position) {
            mVideoView.seekTo(position);
        }
    }
}
