/*
 * Holds one MediaPlayer at a time in a process-wide instance. playAudio replaces that player and
 * prepares the new file asynchronously. mPrepared tells start and pause whether the player may be
 * used yet. mPlayWhenPrepared carries a start or pause that arrives before preparation ends over
 * to the prepared listener.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.media.MediaPlayer;

import com.cynovik.guide.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays one background audio (an indoor floor's) beside the guide's own audio.
 */
public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static AudioPlayer sInstance;

    private MediaPlayer mPlayer;
    private File mFile;
    private boolean mPrepared;
    private boolean mPlayWhenPrepared;

    public static synchronized AudioPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioPlayer();
        }
        return sInstance;
    }

    /**
     * Switches to file; null stops. The file already loaded keeps playing as it was.
     *
     * @param onCompletion told when a file that does not loop ends; may be null
     */
    public void playAudio(File file, boolean autoPlay, boolean loop, MediaPlayer.OnCompletionListener onCompletion) {
        // The same file again returns before anything changes, so new autoPlay, loop or listener
        // values are ignored.
        if (file != null && file.equals(mFile)) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mFile = file;
        // Reset with each switch, so start and pause only record the request until the new player
        // is ready.
        mPrepared = false;
        mPlayWhenPrepared = autoPlay;
        if (file == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(loop);
        mPlayer.setOnCompletionListener(onCompletion);
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mPlayWhenPrepared) {
                mp.start();
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "cannot play " + file + " (" + what + ")");
            mPrepared = false;
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        try {
            mPlayer.setDataSource(file.getAbsolutePath());
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure the player stays unprepared, so later start and pause calls only set the
            // flag.
            Log.w(TAG, "cannot play " + file + ": " + e);
        }
    }

    public void start() {
        mPlayWhenPrepared = true;
        if (mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        mPlayWhenPrepared = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }
}
