package com.cynovik.sdk.core.model;

import android.net.Uri;

/**
 * A category shown with an icon, optionally nested under a parent of the same kind.
 */
public interface IconCategory<T> {
    int getId();

    String getTitle();

    /** Null for a top-level category. */
    T getParent();

    Uri getIconUri();

    boolean shouldShowOnTop();
}
