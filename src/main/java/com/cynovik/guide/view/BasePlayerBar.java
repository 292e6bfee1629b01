/*
 * Builds the bar in code: the constructor adds a first row of previous button, title, play/pause
 * and next, and subclasses add rows below it with newRow, addText and addButton. Every button
 * action runs only while a callback is set; the play button toggles through the callback and then
 * redraws its icon with update. The title text joins the content title from setContent with the
 * treasure status. setCallback also registers the callback as the bar's layout listener, replacing
 * the previous one.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.Content;

/**
 * The row every player bar shares: previous, the title with the treasure status below it,
 * play/pause and next.
 */
abstract class BasePlayerBar extends LinearLayout implements PlayerBar {
    protected PlayerBarCallback mCallback;
    private final TextView mTitle;
    private final ImageButton mPrevious;
    private final ImageButton mPlay;
    private final ImageButton mNext;
    /**
     * Kept so setTreasureStatus can rebuild the text with the title when only the status changes.
     */
    private String mContentTitle;

    BasePlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF303030);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.indoor_guide_bottom_bar));
        LinearLayout row = newRow();
        mPrevious = addButton(row, android.R.drawable.ic_media_previous, R.string.player_bar_previous,
                () -> mCallback.onPreviousClicked());
        mTitle = addText(row);
        // Asks the callback whether it plays, toggles, then update(true) redraws the icon from the
        // new state.
        mPlay = addButton(row, android.R.drawable.ic_media_play, R.string.player_bar_play, () -> {
            if (mCallback.isPlaying()) {
                mCallback.pause();
            } else {
                mCallback.start();
            }
            update(true);
        });
        mNext = addButton(row, android.R.drawable.ic_media_next, R.string.player_bar_next,
                () -> mCallback.onNextClicked());
    }

    /**
     * Adds a row below the existing ones.
     */
    protected LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row);
        return row;
    }

    /**
     * Adds a white text that takes the row's free width.
     */
    protected TextView addText(ViewGroup row) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        // Width 0 with weight 1 gives the text the space the row's buttons leave over.
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return text;
    }

    /**
     * Adds a button whose action runs only while a callback is set.
     */
    protected ImageButton addButton(ViewGroup row, int icon, int description, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setContentDescription(getContext().getString(description));
        // The check lets buttons be built before any callback exists; taps before setCallback do
        // nothing.
        button.setOnClickListener(v -> {
            if (mCallback != null) {
                action.run();
            }
        });
        row.addView(button);
        return button;
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        // Removing the old callback first keeps a single layout listener; null only removes.
        if (mCallback != null) {
            removeOnLayoutChangeListener(mCallback);
        }
        mCallback = callback;
        if (callback != null) {
            addOnLayoutChangeListener(callback);
        }
        update(true);
    }

    @Override
    public void setContent(Content content, String status) {
        mContentTitle = content != null ? content.getTitle() : null;
        // Re-enabled here because onError disables play until the next content.
        mPlay.setEnabled(true);
        setTreasureStatus(status);
        update(true);
    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState state) {
        boolean all = state == PreviousNextButtonState.ALL;
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        mPrevious.setVisibility(all || state == PreviousNextButtonState.PREVIOUS ? VISIBLE : INVISIBLE);
        mNext.setVisibility(all || state == PreviousNextButtonState.NEXT ? VISIBLE : INVISIBLE);
    }

    /**
     * A bar that opens the content on a tap does so only while the content is not shown.
     */
    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        // hasOnClickListeners is true only for a subclass that sets a listener on the bar; any
        // other bar stays unclickable.
        setClickable(!showOnlyPlayer && hasOnClickListeners());
    }

    @Override
    public void setTreasureStatus(String status) {
        // Title "Hall" with status "2 of 5" shows "Hall\n2 of 5"; an empty or null status shows
        // the title alone, and a null title shows the status alone.
        mTitle.setText(TextUtils.isEmpty(status) ? mContentTitle
                : (mContentTitle != null ? mContentTitle + "\n" : "") + status);
    }

    @Override
    public void updateGameProgress(GameProgress progress) {
    }

    @Override
    public void update(boolean force) {
        // Without a callback the button shows play.
        boolean playing = mCallback != null && mCallback.isPlaying();
        mPlay.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlay.setContentDescription(getContext().getString(playing ? R.string.player_bar_pause : R.string.player_bar_play));
    }

    @Override
    public void onComplete() {
        update(true);
    }

    /**
     * The audio could not be played: play stays disabled until the next content.
     */
    @Override
    public void onError() {
        mPlay.setEnabled(false);
        update(true);
    }
}
