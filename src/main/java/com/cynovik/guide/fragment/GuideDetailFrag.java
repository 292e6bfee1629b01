/*
 * The host activity must implement ActivityCallback. Through it the fragment finds its guide by
 * index and reaches the shared FragCallback, which decides statuses, plays audio, buys, and starts
 * games and guides. refresh() asks that callback for the status each time and redraws the status
 * text, the action button and the audio button from it. It runs on resume, after clicks, on each
 * download event while resumed, and when the host reports audio, game or purchase changes.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * One guide of the catalog, picked by its index: title, status with the action it offers (a guide
 * not installed or out of date is downloaded), and a play/pause button for the guide's audio in its
 * default locale.
 */
public class GuideDetailFrag extends Fragment {
    private static final String TAG = GuideDetailFrag.class.getSimpleName();
    private static final String ARG_INDEX = "index";

    private LfyCatalogItem mGuide;
    /**
     * The last status refresh() read; onAction switches on it, so the button acts on what the
     * screen shows.
     */
    private GuideStatus mStatus;
    private TextView mStatusText;
    private TextView mMessage;
    private Button mAction;
    private Button mAudio;
    private Disposable mDownloadEvents;

    public static GuideDetailFrag newInstance(int index) {
        GuideDetailFrag frag = new GuideDetailFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        frag.setArguments(args);
        return frag;
    }

    /** The same instance each time: GuideDetailCallback compares guides by reference. */
    public LfyCatalogItem getGuide() {
        if (mGuide == null) {
            // The host must implement ActivityCallback, or this cast throws ClassCastException.
            mGuide = ((ActivityCallback) requireActivity()).getGuide(requireArguments().getInt(ARG_INDEX));
        }
        return mGuide;
    }

    private FragCallback getCallback() {
        return ((ActivityCallback) requireActivity()).getCallback();
    }

    private LfyCatalogItem.LocaleResource getLocale() {
        return getGuide().getDefaultLocale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_detail, container, false);
        ((TextView) view.findViewById(R.id.guide_title)).setText(getLocale().getTitle());
        mStatusText = view.findViewById(R.id.guide_status);
        mMessage = view.findViewById(R.id.guide_message);
        mAction = view.findViewById(R.id.guide_action);
        mAudio = view.findViewById(R.id.guide_audio);
        mAction.setOnClickListener(v -> onAction());
        mAudio.setOnClickListener(v -> {
            // Asks the callback for the current state on each click instead of keeping a local
            // flag.
            if (getCallback().isAudioPlaying(this, getLocale())) {
                getCallback().pauseAudio(this, getLocale());
            } else {
                getCallback().playAudio(this, getLocale());
            }
            refresh(0);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh(0);
        // Follows each step of a running download.
        mDownloadEvents = EventBus.getInstance().subscribeFor(LfyMaster.DownloadEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> refresh(0));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the subscription made in onResume, so each resume has exactly one live
        // subscription.
        mDownloadEvents.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only this field is cleared, and refresh() checks only this one. Updates arriving after
        // the view is gone, such as a finished download or ended audio, are therefore dropped.
        mStatusText = null;
    }

    private void onAction() {
        // Statuses with no case here, the running download states, do nothing; refresh() also
        // hides the button for them.
        switch (mStatus) {
            case BUY:
                getCallback().buyGuide(getGuide());
                break;
            case START_GAME:
                getCallback().startGame(this);
                break;
            case DOWNLOADED:
                getCallback().startGuide(this, getLocale());
                break;
            case AVAILABLE:
            case UPGRADE_AVAILABLE:
                // A failed download shows the network error dialog while this guide is on screen.
                getCallback().getDownloadManager().download(getGuide(), getLocale())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> refresh(0), e -> {
                            Log.e(TAG, "download failed: " + e);
                            // Showing a dialog after the state is saved throws
                            // IllegalStateException, so it is shown only while resumed.
                            if (isResumed()) {
                                NetworkErrorDialog.newInstance(false).show(getParentFragmentManager(), "network_error_dialog");
                            }
                            refresh(0);
                        });
                break;
        }
    }

    /** Shows the current status, its action and the audio button; message 0 keeps the old one. */
    private void refresh(int message) {
        if (mStatusText == null) {
            return;
        }
        mStatus = getCallback().getGuideStatus(this, getLocale());
        // The guide_status array is indexed by ordinal, so it must list one entry per GuideStatus
        // in declaration order, eight in all; for example, BUY is ordinal 3.
        mStatusText.setText(getResources().getStringArray(R.array.guide_status)[mStatus.ordinal()]);
        // The three running states, STARTING_DOWNLOAD, UNZIPPING and DOWNLOADING, map to 0, which
        // hides the button so a second download cannot be started from it.
        int action = mStatus == GuideStatus.BUY ? R.string.action_buy
                : mStatus == GuideStatus.START_GAME ? R.string.action_start_game
                : mStatus == GuideStatus.DOWNLOADED ? R.string.action_start_guide
                : mStatus == GuideStatus.AVAILABLE ? R.string.action_download
                : mStatus == GuideStatus.UPGRADE_AVAILABLE ? R.string.action_update : 0;
        mAction.setVisibility(action == 0 ? View.GONE : View.VISIBLE);
        if (action != 0) {
            mAction.setText(action);
        }
        // Read after any toggle, so the label follows the new state: while audio plays, the button
        // offers pause.
        mAudio.setText(getCallback().isAudioPlaying(this, getLocale()) ? R.string.audio_pause : R.string.audio_play);
        if (message != 0) {
            mMessage.setText(message);
        }
    }

    /** The audio of that locale ended. */
    public void audioPlayed(LfyCatalogItem.LocaleResource locale) {
        refresh(0);
    }

    public void gameStarted(boolean success) {
        // For example, success true shows R.string.game_started in the message line; the status
        // and buttons are refreshed as well.
        refresh(success ? R.string.game_started : R.string.game_start_failed);
    }

    public void gameLocked() {
        refresh(R.string.game_locked);
    }

    /** After a purchase: the guide's state changed. */
    public void resetInstall() {
        refresh(R.string.guide_bought);
    }

    public interface FragCallback extends NicknameDialog.NicknameCallback {
        boolean playAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale);

        boolean pauseAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale);

        boolean isAudioPlaying(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale);

        GuideStatus getGuideStatus(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale);

        void buyGuide(LfyCatalogItem guide);

        LfyMaster.LfyDownloadManager getDownloadManager();

        void startGame(GuideDetailFrag frag);

        void startGuide(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale);
    }

    public interface ActivityCallback {
        GuideDetailFrag getCurrentFrag();

        int indexOfGuide(LfyCatalogItem guide);

        LfyCatalogItem getGuide(int index);

        GuideDetailCallback getCallback();
    }

    public enum GuideStatus {
        STARTING_DOWNLOAD, UNZIPPING, DOWNLOADING, BUY, START_GAME, UPGRADE_AVAILABLE, AVAILABLE, DOWNLOADED
    }
}
