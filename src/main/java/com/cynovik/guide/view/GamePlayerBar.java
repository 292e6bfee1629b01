/*
 * Adds a second row below the base row with the progress text and the challenge and scoreboard
 * buttons, and a click listener on the whole bar that shows the content. Because that listener
 * exists, the base setShowOnlyPlayer makes the bar clickable only while the content is hidden, and
 * the override hides the game row at the same time.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.model.GameProgress;

/**
 * The game's player bar while the content is hidden: adds the progress, the challenge and the
 * scoreboard buttons; a tap on it shows the content.
 */
public class GamePlayerBar extends BasePlayerBar {
    private final LinearLayout mGameRow;
    private final TextView mProgress;

    public GamePlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGameRow = newRow();
        mProgress = addText(mGameRow);
        addButton(mGameRow, android.R.drawable.ic_menu_help, R.string.player_bar_challenge,
                () -> mCallback.onChallengeClicked());
        addButton(mGameRow, android.R.drawable.star_big_on, R.string.player_bar_scoreboard,
                () -> mCallback.showScoreboard());
        // Setting this listener is what makes hasOnClickListeners true in the base
        // setShowOnlyPlayer.
        setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.showContent();
            }
        });
    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        super.setShowOnlyPlayer(showOnlyPlayer);
        mGameRow.setVisibility(showOnlyPlayer ? GONE : VISIBLE);
    }

    @Override
    public void updateGameProgress(GameProgress progress) {
        // The format receives completed, total and score in that order, e.g. 3, 8 and 120.
        mProgress.setText(getContext().getString(R.string.game_progress, progress.completed, progress.total,
                progress.score));
    }
}
