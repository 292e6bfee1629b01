/*
 * Builds the intro header of the start screen in code. In dual panel mode, when an intro video is
 * configured, it stacks an optional preview image, a VideoView with a custom media controller and
 * a play button. Otherwise it shows a picture from the assets, falling back to a bundled drawable.
 * Both layouts get a language button when at least two app languages exist. The playback position
 * is carried in mPosition across onPause and the fullscreen result, and onPrepared seeks back to
 * it once the video has loaded.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.MainActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrandIntroFrag extends Fragment implements MediaPlayer.OnPreparedListener {
	private VideoView mVideoView;
	private MediaController mController;
	/**
	 * Position in milliseconds to seek to after preparing; it starts at 1, and onPause and
	 * onActivityResult store 1 in place of 0.
	 */
	private int mPosition = 1;
	private Disposable mDisposable;
	/**
	 * Handler bound to the looper of the thread that creates the fragment; it defers work out of
	 * onPrepared.
	 */
	private Handler mHandler = new Handler();

	public BrandIntroFrag() {}

	public static BrandIntroFrag newInstance(boolean dualPanel) {
	    BrandIntroFrag f = new BrandIntroFrag();
	    Bundle args = new Bundle();
	    args.putBoolean("is_dual_panel", dualPanel);
	    f.setArguments(args);
	    return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Missing arguments count as single panel mode.
		boolean show2Panel = getArguments()!=null && getArguments().getBoolean("is_dual_panel",false);
		Context context = requireContext();
		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (show2Panel) {
			// Without a configured video, the dual panel layout holds only the language button.
			// The video file name is resolved against the app's private files directory.
			if (BuildConfig.INTRO_VIDEO != null){
				// getIdentifier returns 0 when no such drawable exists; then no preview is added
				// and the video view is visible from the start.
				int previewId = getResources().getIdentifier("video_preview", "drawable", "com.cynovik.guide.umweg");
				if (previewId != 0) {
					ImageView previewImage = new ImageView(context);
					previewImage.setImageResource(previewId);
					previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					previewImage.setAdjustViewBounds(true);
					layout.addView(previewImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}

				final ImageView playButton = new ImageView(context);
				
				final MediaController mediaController = new MediaController(context);
				mController = mediaController;
				// start and pause are overridden to keep the play button in step. start reveals
				// the video, which may be hidden behind the preview, and hides the button; pause
				// shows the button again.
				final VideoView videoView = new VideoView(context){
					@Override
					public void start() {
						super.start();
						mVideoView.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.GONE);
					}
					
					@Override
					public void pause() {
						super.pause();
						playButton.setVisibility(View.VISIBLE);
					}
				};
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						playButton.setVisibility(View.VISIBLE);
					}
				});
				mVideoView = videoView;
				final Uri uri = Uri.fromFile(new File(context.getFilesDir(), BuildConfig.INTRO_VIDEO));
				videoView.setVideoURI(uri);
				// With a preview present, the video stays hidden until its first start.
				if (previewId != 0) {
					mVideoView.setVisibility(View.GONE);
				}
				
				mediaController.setVideo(true);
				// The controller drives the video through this wrapper. The fullscreen toggle
				// hands the URI and the current position to FullscreenVideo, and isFullscreen
				// returns false because this view is the embedded one.
				mediaController.setMediaPlayer(new MediaController.VideoViewControl(videoView) {
					
					@Override
					public void toggleFullscreen() {
						FullscreenVideo.startFullscreenVideo(BrandIntroFrag.this, uri, videoView.getCurrentPosition());
					}
					
					@Override
					public boolean isFullscreen() {
						return false;
					}
				});
				videoView.setMediaController(new MediaControllerProxy(context, mediaController));
				// onPrepared restores mPosition once the video has loaded.
				videoView.setOnPreparedListener(this);
				layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				playButton.setImageResource(R.drawable.btn_play_movie);
				playButton.setScaleType(ImageView.ScaleType.CENTER);
				// Added last, so the button is drawn above the video and the preview.
				layout.addView(playButton);

				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						videoView.start();
						mediaController.hide();
						playButton.setVisibility(View.GONE);
					}
				});
			}
		}
		else {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setAdjustViewBounds(true);
			AssetManager assetMgr = context.getAssets();
			// try-with-resources closes the asset stream; when the asset cannot be opened, the
			// bundled intro_picture drawable is shown instead.
			try (InputStream picture = assetMgr.open("intro_picture.png")) {
			    image.setImageDrawable(Drawable.createFromStream(picture, "intro_picture.png"));
			} catch (IOException e) {
				e.printStackTrace();
				image.setImageResource(R.drawable.intro_picture);
			}
			layout.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		initLanguageButton(context, layout);
		return layout;
	}

	final void initLanguageButton(Context context, FrameLayout layout) {
		// Each pair holds a locale code, which is compared with the default locale, and a display
		// name, which is shown to the user.
		List<Pair<String, String>> languageList = LfyMaster.getInstance().getCatalogManager().getAppLanguages();

		if (languageList == null || languageList.size() < 2) {
			return;
		}

		TextView button = new TextView(context);
		button.setId(R.id.menu_language);
		// With more than two languages a tap opens a choice dialog; with exactly two, the button
		// names the other language and switches to it directly.
		if (languageList.size() > 2) {
			button.setText(R.string.menu_language);
			button.setOnClickListener(v -> {
				// The list is read again at click time, so the dialog shows the languages current
				// at that moment.
				List<Pair<String, String>> languages = LfyMaster.getInstance().getCatalogManager().getAppLanguages();

				List<String> items = new ArrayList<>(languages.size());
				// Stays -1, meaning no entry is preselected, when no code matches the default
				// locale ignoring case.
				int checkedItem = -1;
				for (Pair<String, String> language : languages) {
					items.add(language.second);
					if (StringUtils.equalsIgnoreCase(language.first, LfyMaster.getInstance().getDefaultLocale())) {
						checkedItem = languages.indexOf(language);
					}
				}

				new MaterialAlertDialogBuilder(requireContext())
					.setTitle(R.string.menu_language)
					.setSingleChoiceItems(items.toArray(new String[0]), checkedItem, new LanguageSwitchListener(this, languages))
					.setNegativeButton(R.string.cancel, null)
					.show();
			});
		} else {
			Pair<String, String> first = languageList.get(0);
			Pair<String, String> second = languageList.get(1);
			String locale;
			// Shows whichever language is not current: for [(de, Deutsch), (en, English)] and
			// default locale EN, the button reads Deutsch and switches to de; with default de it
			// reads English.
			if (!StringUtils.equalsIgnoreCase(first.first, LfyMaster.getInstance().getDefaultLocale())) {
				button.setText(first.second);
				locale = first.first;
			} else {
				button.setText(second.second);
				locale = second.first;
			}
			button.setOnClickListener(v -> ((MainActivity)requireActivity()).setNewLocale(locale));
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP|Gravity.LEFT;
		// Margins are given in dp and scaled to pixels, e.g. 15 dp at density 2.0 gives 30 px.
		lp.leftMargin = (int)(15 * getResources().getDisplayMetrics().density);
		lp.topMargin = (int)(10 * getResources().getDisplayMetrics().density);

		layout.addView(button, lp);
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A controller that is showing is hidden when the configuration changes.
		if (mController != null && mController.isShowing()){
			mController.hide();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the view references makes the posted onPrepared runnable and the configuration
		// handler skip their work once the view is gone.
		mVideoView = null;
		mController = null;
		
		if(mDisposable!=null) {
			mDisposable.dispose();
			mDisposable=null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Posted rather than run inline; the runnable rechecks both fields because the view may be
		// destroyed before it runs.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mController != null) {
					mController.hide();
				}
				if(mVideoView != null){
					final boolean isPlaying = mVideoView.isPlaying();
					// On API 21 and later, a stopped video is started, moved to mPosition and
					// paused again, so it ends paused at that position; older versions only seek.
					// A playing video just seeks.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&!isPlaying) mVideoView.start();
					mVideoView.seekTo(mPosition);
					if(!isPlaying) mVideoView.pause();
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mVideoView != null){
			// Saves the position so the next prepare resumes there; 0 is stored as 1.
			mPosition = mVideoView.getCurrentPosition();
			if(mPosition == 0) {
				mPosition=1;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result of request 2345 carries a position and a playing flag, e.g. position 0 with
		// playing true gives mPosition 1 and restarts the embedded video.
		if(requestCode == 2345){
			int position = data.getIntExtra("extra_position", 0);
			mPosition = position==0?1:position;
			if(data.getBooleanExtra("extra_playing", false)){
				mVideoView.start();
			}
		}
	}
}
