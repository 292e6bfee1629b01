/*
 * Reuses one MediaPlayer for every file: playMedia resets it and prepares the new path
 * asynchronously, and onPrepared seeks to a saved position, starts if autoplay was asked and then
 * tells the callback. start requests audio focus and, when fading is on, ramps the volume from 0
 * to 1 over FADE_MILLIS; losing the focus pauses and reports to the callback. mPath, mPrepared and
 * mCompleted are the state every method checks, since most MediaPlayer calls are only valid after
 * preparation. onError resets the player and forgets the path, and after release the object is not
 * used again.
 */
package com.cynovik.guide.tour;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.cynovik.guide.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one audio file at a time, prepared asynchronously. It can fade the audio in on start,
 * remember where each file stopped, and pauses when another app takes the audio focus.
 */
public class TourGuideMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = TourGuideMediaPlayer.class.getSimpleName();
    private static final long FADE_MILLIS = 1000;

    public interface MediaPlayerCallback {
        void onStart(String url);

        void onPrepared(String url);

        /**
         * The file played to its end.
         */
        void onMediaPlayed(String url);

        void onError(String url);

        void onVideoSizeChanged(int width, int height);

        void onAudioFocusLoss();

        void showVideoDisplay();

        void hideVideoDisplay();
    }

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final AudioManager mAudioManager;
    /**
     * Saved positions keyed by path: written in playMedia when switching away from a prepared
     * file, read in onPrepared.
     */
    private final Map<String, Integer> mPositions = new HashMap<>();
    private MediaPlayerCallback mCallback;
    private ValueAnimator mFade;
    private String mPath;
    private boolean mPrepared;
    private boolean mCompleted;
    /**
     * Set by playMedia and by start before preparation, cleared by pause, so a pause during
     * preparation cancels the pending start.
     */
    private boolean mAutoPlay;
    private boolean mFadeAudios;
    private boolean mSaveProgress;

    /**
     * Only permanent and transient losses are handled; any other change, including regaining
     * focus, does nothing, so playback stays paused until start is called again.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
            if (mCallback != null) {
                mCallback.onAudioFocusLoss();
            }
        }
    };

    public TourGuideMediaPlayer(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mCallback != null) {
                mCallback.onVideoSizeChanged(width, height);
            }
        });
    }

    public void setFadeAudios(boolean fadeAudios) {
        mFadeAudios = fadeAudios;
    }

    /**
     * With true, a file played again resumes where it stopped.
     */
    public void setSaveProgress(boolean saveProgress) {
        mSaveProgress = saveProgress;
    }

    public void setMediaCallback(MediaPlayerCallback callback) {
        mCallback = callback;
    }

    /**
     * Switches to the file at path; null stops playing. The file already loaded keeps its state.
     *
     * @return true while a new file is being prepared
     */
    public boolean playMedia(String path, boolean autoPlay) {
        // The same path returns false and leaves the playback or preparation in progress
        // untouched; null always passes, so the player is reset even after an earlier null.
        if (path != null && path.equals(mPath)) {
            return false;
        }
        // Stores the position of the file being left, or 0 if it played to its end so it starts
        // over; e.g. a file stopped at 42000 ms is sought to 42000 when it is prepared again.
        if (mSaveProgress && mPrepared) {
            mPositions.put(mPath, mCompleted ? 0 : mPlayer.getCurrentPosition());
        }
        stopFade();
        // reset drops any preparation of the previous file and returns the player to the idle
        // state that setDataSource requires.
        mPlayer.reset();
        mPath = path;
        mPrepared = false;
        mCompleted = false;
        mAutoPlay = autoPlay;
        // With null the player stays reset with no file loaded.
        if (path == null) {
            return false;
        }
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
            return true;
        } catch (IOException | RuntimeException e) {
            // Reported once the caller is done, as MediaPlayer reports its own errors.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Drops the report if another playMedia switched files before it ran.
                if (path.equals(mPath)) {
                    onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        Integer position = mSaveProgress ? mPositions.get(mPath) : null;
        // Only positive positions seek; the 0 saved for a completed file plays it from the start.
        if (position != null && position > 0) {
            mp.seekTo(position);
        }
        if (mAutoPlay) {
            // Started before the callback runs, so onPrepared already sees the player playing.
            start();
        }
        if (mCallback != null) {
            mCallback.onPrepared(mPath);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCompleted = true;
        if (mCallback != null) {
            mCallback.onMediaPlayed(mPath);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Kept before mPath is cleared, so the callback still receives the failing path.
        String path = mPath;
        Log.w(TAG, "cannot play " + path + " (" + what + ", " + extra + ")");
        // Forgetting the path lets the same file be tried again.
        mPath = null;
        mPrepared = false;
        mp.reset();
        if (mCallback != null) {
            mCallback.onError(path);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (mPrepared) {
            mPlayer.seekTo(position);
            // A seek after the end makes the file count as not completed again.
            mCompleted = false;
        }
    }

    /**
     * Before the file is prepared this only asks to play once it is.
     */
    public void start() {
        if (!mPrepared) {
            mAutoPlay = true;
            return;
        }
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Cancels a running fade first so two animators don't set the volume together.
        stopFade();
        if (mFadeAudios) {
            mFade = ValueAnimator.ofFloat(0f, 1f).setDuration(FADE_MILLIS);
            mFade.addUpdateListener(animator -> {
                float volume = (float) animator.getAnimatedValue();
                mPlayer.setVolume(volume, volume);
            });
            mFade.start();
        } else {
            // Full volume is set explicitly because a cancelled fade may have left it lower.
            mPlayer.setVolume(1f, 1f);
        }
        mPlayer.start();
        mCompleted = false;
        if (mCallback != null) {
            mCallback.onStart(mPath);
        }
    }

    public void pause() {
        // Cleared even when nothing plays, so a start asked for before preparation is dropped too.
        mAutoPlay = false;
        if (canPause()) {
            mPlayer.pause();
        }
    }

    /**
     * True while playing.
     */
    public boolean canPause() {
        // isPlaying is asked only after preparation.
        return mPrepared && mPlayer.isPlaying();
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    /**
     * Frees the player; it can't be used afterwards.
     */
    public void release() {
        stopFade();
        mPrepared = false;
        mPlayer.release();
        // The focus is given up with the same listener that start registered.
        mAudioManager.abandonAudioFocus(mFocusListener);
    }

    private void stopFade() {
        if (mFade != null) {
            mFade.cancel();
            mFade = null;
        }
    }
}
