package com.cynovik.guide.view;

import android.content.Context;

/**
 * The tour's player bar while the content is hidden: a tap on it shows the content.
 */
public class TourPlayerBar extends BasePlayerBar {
    public TourPlayerBar(Context context) {
        super(context, null);
        setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.showContent();
            }
        });
    }
}
