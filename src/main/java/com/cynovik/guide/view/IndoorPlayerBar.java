package com.cynovik.guide.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player bar below shown content: only the player.
 */
public class IndoorPlayerBar extends BasePlayerBar {
    public IndoorPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
