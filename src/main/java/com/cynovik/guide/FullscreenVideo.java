/*
 * startFullscreenVideo starts this activity for a result from the calling fragment, passing the
 * video URI and a start position in milliseconds. On back, the activity hands the current position
 * and the playing state back as its result.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/**
 * Plays a video fullscreen from a given position; back returns the position and whether it was
 * playing.
 */
public class FullscreenVideo extends Activity {
    private static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_PLAYING = "extra_playing";

    private VideoView mVideoView;

    public static void startFullscreenVideo(Fragment fragment, Uri uri, int position) {
        Intent intent = new Intent(fragment.requireContext(), FullscreenVideo.class)
                .setData(uri)
                .putExtra(EXTRA_POSITION, position);
        // Started from the fragment, so that fragment's onActivityResult receives the result under
        // request code 2345.
        fragment.startActivityForResult(intent, 2345);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(getIntent().getData());
        // Both are kept by the VideoView until the video is prepared.
        mVideoView.seekTo(getIntent().getIntExtra(EXTRA_POSITION, 0));
        mVideoView.start();
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the result goes back with it.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_POSITION, mVideoView.getCurrentPosition())
                .putExtra(EXTRA_PLAYING, mVideoView.isPlaying()));
        super.onBackPressed();
    }
}
