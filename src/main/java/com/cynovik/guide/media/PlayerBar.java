package com.cynovik.guide.media;

import android.view.View;

import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

/**
 * A bar that plays the active content's audio and moves between contents.
 */
public interface PlayerBar {
    enum PreviousNextButtonState { NONE, NEXT, PREVIOUS, ALL }

    /**
     * What the bar asks of its host. The bar also reports its layout changes here.
     */
    interface PlayerBarCallback extends View.OnLayoutChangeListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean isCompleted();

        void onPreviousClicked();

        void onNextClicked();

        void showContent();

        void onChallengeClicked();

        boolean isFullscreen();

        void toggleFullscreen();

        void showScoreboard();
    }

    void setCallback(PlayerBarCallback callback);

    void setContent(Content content, String status);

    void setShowPreviousNext(PreviousNextButtonState state);

    /**
     * True while the content itself is shown, so the bar is only a player.
     */
    void setShowOnlyPlayer(boolean showOnlyPlayer);

    void setTreasureStatus(String status);

    void updateGameProgress(GameProgress progress);

    /**
     * Shows the player's current state.
     */
    void update(boolean force);

    void onComplete();

    void onError();
}
