/*
 * Shows the items of an indoor guide as pages in a horizontal pager above a bottom player bar, and
 * keeps the audio player, the pager and the host activity in step. The host implements
 * ContentInterface and supplies the items; pager position p shows item p - 1, so the first page
 * asks for item -1. A page change starts from a swipe or from the bar's previous and next buttons,
 * and both ask the host to activate an item; setContentIndex then switches to that item, plays its
 * audio and moves the pager. mPendingItemIndex holds the target pager position during this round
 * trip, and the scroll may wait for the audio player's onPrepared or onError. Web pages receive
 * the challenge status through queued JavaScript and read their item's data through a JavaScript
 * bridge.
 */
package com.cynovik.museum.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.game.AudioPlayer;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.view.GamePlayerBar;
import com.cynovik.guide.view.IndoorPlayerBar;
import com.cynovik.guide.view.TourPlayerBar;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.NewChallengeStatus;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to the media player for prepare, error and completion, and to its own pager for the idle
 * state that ends a scroll.
 */
public class IndoorContentFrag extends Fragment implements
        TourGuideMediaPlayer.MediaPlayerCallback, ViewPager.OnPageChangeListener {
    private static final String TAG = IndoorContentFrag.class.getName();

    private static final String ARG_CONTENT_INDEX = "arg_content_index";
    /**
     * Whether the pager with the pages is visible; when false, the player bar takes its tour or
     * game form.
     */
    private static final String ARG_SHOW_CONTENT = "arg_show_content";

    /**
     * Marks that no page move is pending; it is lower than the pager positions used here, so
     * finishPendingScroll can test with greater-than.
     */
    private static final int INVALID_ITEM_INDEX = -100;

    private ContentInterface mCallback;
    private TourGuideMediaPlayer mPlayer;

    private PlayerBar mPlayerBar;
    private Content mContent;

    private ViewPager mViewPager;
    /**
     * Item index of the shown content; onAttach falls back to -1 when the arguments carry no
     * index.
     */
    private int mContentIndex = -1;
    /**
     * Pager position (item index + 1) that a button press, a swipe or a deferred scroll is heading
     * for.
     */
    private int mPendingItemIndex = INVALID_ITEM_INDEX;
    private boolean mShowContent = true;
    /**
     * Status string kept for a bar that is not built yet; onViewCreated and invalidatePlayerBar
     * apply it, and onViewCreated clears it at its end.
     */
    private String mChallengeStatus;

    /**
     * Player bar height in pixels, first from a dimension resource and later from the bar's layout
     * changes; web pages use it as bottom padding.
     */
    private int mPlayerBarHeight;

    /**
     * Stays true until updateTreasureStatus receives a status with unfinished challenges.
     */
    private boolean mChallengeFinished = true;

    public IndoorContentFrag() {
        // We need a no-argument constructor for the framework to use.
    }

    /**
     * Keeps the index and the visibility in the arguments so they survive recreation; onAttach and
     * onViewCreated read them back.
     */
    public static IndoorContentFrag newInstance(int contentIndex, boolean showContent) {
        IndoorContentFrag f = new IndoorContentFrag();

        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_INDEX, contentIndex);
        args.putBoolean(ARG_SHOW_CONTENT, showContent);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // When the fragment is declared in a layout without arguments, content is shown only in
        // horizontal orientation; the missing index makes onAttach use -1.
        if (savedInstanceState == null && getArguments() == null) {
            Bundle args = new Bundle();
            boolean showContent = IndoorGuideActivity.isHorizontal(getResources().getConfiguration());
            args.putBoolean(ARG_SHOW_CONTENT, showContent);
            setArguments(args);
        }
    }

    /**
     * Keeps the current bar when its type already fits the new mode and only switches its
     * player-only flag; in every other case invalidatePlayerBar rebuilds the bar and picks the
     * type by the same rules. Example: hiding content in a game while an IndoorPlayerBar is
     * attached reaches the last branch, which replaces it with a GamePlayerBar.
     */
    public void setContentVisibility(boolean showContent) {
        mShowContent = showContent;
        if (mViewPager != null) {
            mViewPager.setVisibility(mShowContent ? View.VISIBLE : View.GONE);
        }

        // When a bar exists in the lauschtour build, only its player-only flag changes here.
        if (GuideApp.isLauschtour() && mPlayerBar != null) {
            mPlayerBar.setShowOnlyPlayer(showContent);
        } else if (mShowContent && mPlayerBar instanceof IndoorPlayerBar) {
            mPlayerBar.setShowOnlyPlayer(true);
        } else if (!mShowContent && isGame() && mPlayerBar instanceof GamePlayerBar) {
            mPlayerBar.setShowOnlyPlayer(false);
        } else if (!mShowContent && !isGame() && mPlayerBar instanceof TourPlayerBar) {
            mPlayerBar.setShowOnlyPlayer(false);
        } else {
            invalidatePlayerBar();
        }
    }

    private boolean isGame() {
        return mCallback != null && mCallback.isGame();
    }

    /**
     * Does nothing before the view exists; otherwise it swaps the old bar in the root view for a
     * new one and anchors the new bar at the bottom.
     */
    private void invalidatePlayerBar() {
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) return;

        View playerBarView = (View) mPlayerBar;
        if (playerBarView != null) {
            rootView.removeView(playerBarView);
        }

        if (mShowContent) {
            mPlayerBar = new IndoorPlayerBar(requireContext(), null);
        } else if (isGame()) {
            mPlayerBar = new GamePlayerBar(requireContext(), null);
        } else {
            mPlayerBar = new TourPlayerBar(requireContext());
        }

        // The new bar gets the same callback, content, stored status and button state that
        // onViewCreated gives the bar from the layout.
        mPlayerBar.setCallback(mPlayerBarCallback);
        mPlayerBar.setContent(mContent, mChallengeStatus);
        mPlayerBar.setShowPreviousNext(getButtonState());
        mPlayerBar.setShowOnlyPlayer(mShowContent);

        CoordinatorLayout.LayoutParams playerParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        playerParams.gravity = Gravity.BOTTOM;
        rootView.addView((View) mPlayerBar, playerParams);
    }

    /**
     * When the item really changes, this starts its audio and a floor's background audio, then
     * moves the pager to pos + 1. If a button or swipe already set mPendingItemIndex to pos + 1
     * and audio is starting, the move waits for onPrepared or onError. Example: next pressed on
     * position 3 sets pending 4; pos 3 with playing audio defers the move, and without audio the
     * pager scrolls smoothly to 4 at once.
     */
    public void setContentIndex(int pos, boolean showStatus, NewChallengeStatus status) {
        if (mContentIndex != pos) {
            mContentIndex = pos;
            // Written back into the arguments so that a recreated fragment restores this index in
            // onAttach.
            getArguments().putInt(ARG_CONTENT_INDEX, mContentIndex);
        }

        if (mCallback != null) {
            Content newContent = mCallback.getContent(mContentIndex);
            // This is a reference comparison, so asking again for the item already shown changes
            // nothing.
            if (newContent != mContent) {
                mContent = newContent;

                boolean audioPlaying = false;
                if (mContent.getAudioFile() != null) {
                    audioPlaying = mPlayer.playMedia(mContent.getAudioFile().getAbsolutePath(),
                            mContent.autoPlayAudio());
                }
                if (mContent instanceof IndoorFloor) {
                    IndoorFloor floor = ((IndoorFloor) mContent);
                    mBackgroundPlayer.playAudio(
                            floor.getBackgroundAudio(), true, floor.loopBackgroundAudio(), null);
                }
                if (mPlayerBar != null) {
                    mPlayerBar.setContent(mContent, status != null ? status.getStatusString() : null);
                }
                if (mViewPager != null) {
                    int nextPageIndex = mContentIndex + 1;
                    if (mPendingItemIndex != nextPageIndex || !audioPlaying) {
                        mViewPager.getAdapter().notifyDataSetChanged();
                        // The scroll is smooth only when a button or swipe asked for this move;
                        // any other index change jumps.
                        setCurrentItem(nextPageIndex, mPendingItemIndex == nextPageIndex);
                    }
                }
            } else {
                // The item is the same, so no page move follows that could clear the pending
                // index.
                mPendingItemIndex = INVALID_ITEM_INDEX;
            }

            if (mPlayerBar != null) {
                mPlayerBar.setShowPreviousNext(getButtonState());
                // With showStatus, the bar shows the status and the callback asks the host to
                // reveal content in vertical orientation.
                if (showStatus) {
                    mPlayerBar.setTreasureStatus(status != null ? status.getStatusString() : null);
                    mPlayerBarCallback.showContent();
                }
            }
        }
    }

    public void updateGameProgress(GameProgress gameProgress) {
        if (mPlayerBar != null) {
            mPlayerBar.updateGameProgress(gameProgress);
        }
    }

    /**
     * Sends the status to the bar, or keeps its string for a bar built later, and to the web page
     * on screen. A null status counts as finished.
     */
    public void updateTreasureStatus(NewChallengeStatus status) {
        mChallengeStatus = null;
        if (mPlayerBar != null) {
            mPlayerBar.setTreasureStatus(status != null ? status.getStatusString() : null);
        } else {
            mChallengeStatus = status != null ? status.getStatusString() : null;
        }

        updateChallengeStatusInTemplate(status);

        mChallengeFinished = status == null || status.getUnfinished() == 0;
    }

    public boolean isChallengeFinished() {
        return mChallengeFinished;
    }

    public Content getContent() {
        return mContent;
    }

    public int getContentIndex() {
        return mContentIndex;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContentIndex = getArguments().getInt(ARG_CONTENT_INDEX, -1);
        // The host activity must implement ContentInterface, or this cast throws.
        mCallback = (ContentInterface) context;
        mContent = mCallback.getContent(mContentIndex);

        mPlayer = IndoorGuideActivity.getPlayer(this);
        if (mPlayer != null) {
            // Audio fades between tracks, and saving of playback progress follows the build
            // configuration.
            mPlayer.setFadeAudios(true);
            mPlayer.setSaveProgress(BuildConfig.SAVE_INDOOR_AUDIO_PROGRESS);
        }
        mBackgroundPlayer = AudioPlayer.getInstance(context);
    }

    /**
     * Items run from -1 to count - 2, matching the pager's count positions. Example with count 6:
     * index -1 or 0 gives NEXT, index 4 gives PREVIOUS, and index 2 gives ALL.
     */
    private PlayerBar.PreviousNextButtonState getButtonState() {
        if (!mCallback.showPreviousNextButtons()) {
            return PlayerBar.PreviousNextButtonState.NONE;
        }
        if (mContentIndex <= 0) {
            return PlayerBar.PreviousNextButtonState.NEXT;
        }
        if (mContentIndex >= mCallback.getContentCount() - 2) {
            return PlayerBar.PreviousNextButtonState.PREVIOUS;
        }
        return PlayerBar.PreviousNextButtonState.ALL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_indoor_content_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = view.findViewById(R.id.content_pager);

        mPlayerBarHeight = getResources().getDimensionPixelSize(R.dimen.indoor_guide_bottom_bar);

        mPlayerBar = view.findViewById(R.id.layout);
        // The layout's bar is configured before setContentVisibility, which may replace it with
        // another type that carries the same settings.
        mPlayerBar.setCallback(mPlayerBarCallback);
        mPlayerBar.setContent(mContent, mChallengeStatus);
        mPlayerBar.setShowPreviousNext(getButtonState());
        setContentVisibility(getArguments().getBoolean(ARG_SHOW_CONTENT, false));

        // Only the page on screen is resumed by this adapter behaviour.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 maps to item -1, so the host's getContent must accept -1.
                int index = position - 1;
                Content content = mCallback.getContent(index);
                Fragment contentFragment;
                // A locked, unfinished game item shows only a placeholder text.
                if (isGame() && content.isLocked() && !content.isCompleted()) {
                    contentFragment = new TextViewFragment();
                    Bundle args = new Bundle();
                    args.putString(TextViewFragment.ARG_TEXT, getString(R.string.future_pin_popup_snippet));
                    contentFragment.setArguments(args);
                } else if (content.getPageFile() != null) {
                    contentFragment = new WebViewFragmentWithPadding();
                    Bundle args = new Bundle();
                    // The local page file loads as a file URL; ARG_INDEX lets the page ask for its
                    // item through the bridge.
                    args.putString(WebViewFragmentWithPadding.ARG_WEBVIEW_URL, "file:///" + content.getPageFile().getAbsolutePath());
                    args.putString(WebViewFragmentWithPadding.ARG_TITLE, content.getTitle());
                    args.putInt(WebViewFragmentWithPadding.ARG_INDEX, index);
                    contentFragment.setArguments(args);
                } else {
                    contentFragment = ContentFragment.newInstance(content.getTitle(), content.getSubtitle(),
                            0, content.getImageFile(), 0, null, mPlayerBarHeight);
                }
                return contentFragment;
            }

            @Override
            public int getCount() {
                // The count equals the host's item count, so the last position shows item count -
                // 2.
                return mCallback != null ? mCallback.getContentCount() : 0;
            }

            // A placeholder page whose content was unlocked since is made again.
            @Override
            public long getItemId(int position) {
                Content content = mCallback.getContent(position - 1);
                // Example: a locked item at position 3 gets id -4, and once unlocked it gets 3, so
                // the two ids differ.
                return isGame() && content.isLocked() && !content.isCompleted() ? -position - 1 : position;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // notifyDataSetChanged drops only placeholder pages and keeps all others.
                return object instanceof TextViewFragment ? POSITION_NONE : POSITION_UNCHANGED;
            }
        });

        mViewPager.setCurrentItem(mContentIndex + 1);
        // The listener is added only after the first page is set.
        mViewPager.addOnPageChangeListener(this);

        // The stored status has now been handed to the bar.
        mChallengeStatus = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for media events on each resume, then refreshes the bar.
        mPlayer.setMediaCallback(this);
        mPlayerBar.update(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPlayerBar.setCallback(null);
        mPlayerBar = null;
        // Clearing the adapter lets the pager release its child pages before the view references
        // are dropped.
        mViewPager.setAdapter(null);
        mViewPager.removeOnPageChangeListener(this);
        mViewPager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        mPlayer = null;
        mBackgroundPlayer = null;
    }

    @Override
    public void onStart(String url) {

    }

    @Override
    public void onPrepared(String url) {
        // Prepare ends the wait set in setContentIndex, so a deferred scroll runs now.
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
        finishPendingScroll();
    }

    @Override
    public void onMediaPlayed(String url) {
        // When the current item has no audio, playMedia gets a null path; then the bar and the
        // host learn that playback has ended.
        if (mContent.getAudioFile() == null) {
            mPlayer.playMedia(null, false);
        }
        if (mPlayerBar != null) {
            mPlayerBar.onComplete();
        }
        if (mCallback != null) {
            mCallback.onMediaPlayed(mContentIndex);
        }
    }

    @Override
    public void onError(String url) {
        if (mPlayerBar != null) {
            mPlayerBar.onError();
        }
        // An error also ends the wait, so the deferred page move still happens.
        finishPendingScroll();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    @Override
    public void onAudioFocusLoss() {
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
    }

    /**
     * In the cases this method clears, no scroll reaches SCROLL_STATE_IDLE; a real smooth scroll
     * keeps the pending index until onPageScrollStateChanged.
     */
    private void setCurrentItem(int index, boolean smooth) {
        int oldIndex = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(index, smooth);
        // A hidden pager does not scroll, so no idle state would clear the pending index.
        if (oldIndex == index || !smooth || !mViewPager.isShown()) {
            mPendingItemIndex = INVALID_ITEM_INDEX;
        }
    }

    /**
     * Moves to the page deferred in setContentIndex, if any. The refresh may end a running scroll
     * and clear the pending index, so it is read first.
     */
    private void finishPendingScroll() {
        int pendingItemIndex = mPendingItemIndex;
        if (mViewPager != null && pendingItemIndex > INVALID_ITEM_INDEX) {
            mViewPager.getAdapter().notifyDataSetChanged();
            setCurrentItem(pendingItemIndex, true);
        }
    }

    @Override
    public void showVideoDisplay() {

    }

    @Override
    public void hideVideoDisplay() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle with no pending move means the user swiped, so the new position becomes pending and
        // its item is activated. Idle with a pending move means a requested scroll has ended, so
        // the pending index is cleared.
        if (state == ViewPager.SCROLL_STATE_IDLE && mCallback != null) {
            if (mPendingItemIndex == INVALID_ITEM_INDEX) {
                mPendingItemIndex = mViewPager.getCurrentItem();
                mCallback.activateContent(mPendingItemIndex - 1);
            } else {
                mPendingItemIndex = INVALID_ITEM_INDEX;
            }
        }
    }

    /**
     * Only a web page on screen receives the status; other pages and a missing fragment are
     * skipped.
     */
    private void updateChallengeStatusInTemplate(NewChallengeStatus status) {
        if (mCallback != null && mViewPager != null) {
            // The page on screen (the adapter's tag), not a new one from getItem.
            Fragment item = getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
                    + ((FragmentPagerAdapter) mViewPager.getAdapter()).getItemId(mViewPager.getCurrentItem()));
            if (item instanceof WebViewFragmentWithPadding) {
                ((WebViewFragmentWithPadding) item).updateChallengeStatus(status);
            }
        }
    }

    /**
     * Connects the player bar to the media player, the background audio and the host.
     */
    private PlayerBar.PlayerBarCallback mPlayerBarCallback = new PlayerBar.PlayerBarCallback() {
        @Override
        public void start() {
            // At the end of the track, play restarts from the beginning.
            if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) {
                mPlayer.seekTo(0);
            }
            mPlayer.start();
            mBackgroundPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
            mBackgroundPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            // The bar treats the player as playing whenever it can pause.
            return mPlayer.canPause();
        }

        @Override
        public boolean isCompleted() {
            return mPlayer.isCompleted();
        }

        @Override
        public void onPreviousClicked() {
            // Presses are ignored while a move is pending, so repeated taps do not skip pages
            // before the first move completes.
            if (mPendingItemIndex != INVALID_ITEM_INDEX) {
                return;
            }
            // Example: on position 3 (item 2) this sets pending 2 and activates item 1.
            mPendingItemIndex = mViewPager.getCurrentItem() - 1;
            mCallback.activateContent(mPendingItemIndex - 1);
        }

        @Override
        public void onNextClicked() {
            if (mPendingItemIndex != INVALID_ITEM_INDEX) {
                return;
            }
            // Example: on position 3 (item 2) this sets pending 4 and activates item 3.
            mPendingItemIndex = mViewPager.getCurrentItem() + 1;
            mCallback.activateContent(mPendingItemIndex - 1);
        }

        @Override
        public void showContent() {
            // The host is asked to toggle with false only in vertical orientation.
            if (!IndoorGuideActivity.isHorizontal(getResources().getConfiguration())) {
                if (mCallback != null) {
                    mCallback.shouldToggle(false);
                }
            }
        }

        @Override
        public void onChallengeClicked() {
            if (mCallback != null) {
                mCallback.onChallengeClicked();
            }
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public void toggleFullscreen() {
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Stored for the bottom padding that web pages apply after loading.
            mPlayerBarHeight = bottom - top;
            Log.d(TAG, "onLayoutChange, player bar height: " + mPlayerBarHeight);
        }

        @Override
        public void showScoreboard() {
            if (mCallback != null) {
                mCallback.showScoreboard();
            }
        }
    };

    /**
     * Background audio for floors; it is started and paused together with the main player.
     */
    private AudioPlayer mBackgroundPlayer;

    /**
     * Placeholder page that shows ARG_TEXT centred, in black 20 sp text.
     */
    public static class TextViewFragment extends Fragment {
        public static final String ARG_TEXT = "arg_text";

        public TextViewFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(20);
            textView.setTextColor(Color.BLACK);
            textView.setText(getArguments().getString(ARG_TEXT));
            return textView;
        }
    }

    /**
     * Web page for one item. Scripts sent before loading ends are kept and run in onPageFinished,
     * which also sets the bottom padding.
     */
    public static class WebViewFragmentWithPadding extends Fragment {
        public static final String ARG_WEBVIEW_URL = "arg_webview_url";
        static final String ARG_TITLE = "arg_title";
        static final String ARG_INDEX = "arg_index";

        private boolean mPageFinished;
        /**
         * Holds one script only; a second executeJs call before loading ends overwrites the first.
         */
        private String mJsToExecute;

        private ContentInterface mCallback;

        public WebViewFragmentWithPadding() {
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reset for each new view, so scripts wait for the new load.
            mPageFinished = false;
            WebView webView = new WebView(getContext());
            webView.setContentDescription(getArguments().getString(ARG_TITLE, "Content"));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A null URL is consumed without loading anything.
                    if (url == null) return true;

                    Uri uri = Uri.parse(url);
                    // A link with scheme cynovik and host challenge_pressed reports a challenge
                    // click to the host activity; every other link loads in this same WebView.
                    if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik")) {
                        if (StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_pressed")) {
                            if (requireActivity() instanceof ContentInterface) {
                                ((ContentInterface) requireActivity()).onChallengeClicked();
                            }
                            return true;
                        }
                    }

                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mPageFinished = true;
                    if (mJsToExecute != null) {
                        executeJs(mJsToExecute);
                        mJsToExecute = null;
                    }
                    updatePagePadding();
                }
            });

            // Bridge exposed to page scripts as Lfy; getPoint returns the JSON of this page's
            // item, or null when the host has none.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                @Keep
                @KeepName
                public String getPoint() {
                    int index = getArguments().getInt(ARG_INDEX, 0);
                    Content content = mCallback.getContent(index);
                    return content != null ? content.getJson() : null;
                }
            }, "Lfy");

            webView.loadUrl(getArguments().getString(ARG_WEBVIEW_URL));

            return webView;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (context instanceof ContentInterface) {
                mCallback = (ContentInterface) context;
                int index = getArguments().getInt(ARG_INDEX, 0);
                // The view does not exist yet, so executeJs queues this status until the page
                // finishes loading.
                updateChallengeStatus(mCallback.getChallengeStatus(index));
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mCallback = null;
        }

        /**
         * Example: finished, number 5, unfinished 2, score 30 and locale de give
         * {"gameFinished":1,"number":5,"unfinished":2,"pointsEarned":30,"languageCode":"de"}; the
         * same JSON is set as window.challengeStatus and passed in single quotes to the page's
         * updateChallengeStatus.
         */
        void updateChallengeStatus(NewChallengeStatus status) {
            if (mCallback == null || status == null) {
                return;
            }
            String json = String.format("{\"gameFinished\":%s,\"number\":%s,\"unfinished\":%s,\"pointsEarned\":%s,\"languageCode\":\"%s\"}",
                    status.getGameFinished() ? 1 : 0,
                    status.getNumber(),
                    status.getUnfinished(),
                    status.getScore(),
                    mCallback.getLocale());

            executeJs(String.format("window.challengeStatus=%s; updateChallengeStatus('%s')", json, json));
        }

        /**
         * Converts the bar height from pixels to CSS pixels by dividing by density, so 168 px at
         * density 2.0 gives 84.0px. It runs only after loading on KitKat or later, and the parent
         * must be an IndoorContentFrag.
         */
        private void updatePagePadding() {
            if (mPageFinished && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView webView = (WebView) getView();
                if (webView != null) {
                    int bottom = ((IndoorContentFrag) getParentFragment()).mPlayerBarHeight;
                    webView.evaluateJavascript("document.body.style.paddingBottom = '" + bottom / getResources().getDisplayMetrics().density + "px';", value -> {
                        // do nothing
                    });
                }
            }
        }

        /**
         * Queues the script when there is no view or the page is still loading; otherwise it runs
         * the script with evaluateJavascript, or through a javascript: URL below KitKat.
         */
        public void executeJs(String js) {
            WebView webView = (WebView) getView();
            if (webView == null) {
                mJsToExecute = js;
                return;
            } else if (!mPageFinished) {
                mJsToExecute = js;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }

    /**
     * Contract that the host activity fulfils. Item indices here are pager positions minus one, so
     * getContent can be asked for -1.
     */
    public interface ContentInterface {
        String getLocale();

        int getContentCount();

        Content getContent(int index);

        NewChallengeStatus getChallengeStatus(int index);

        boolean shouldToggle(boolean show);

        /**
         * Receives the target item index after a button press or a swipe.
         */
        void activateContent(int index);

        boolean showPreviousNextButtons();

        void onMediaPlayed(int position);

        void onChallengeClicked();

        void showScoreboard();

        boolean isGame();
    }
}
