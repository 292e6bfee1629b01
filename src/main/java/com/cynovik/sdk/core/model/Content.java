/*
 * Holds one guide page built from a plist dict: the constructor copies each text and media-name
 * key once, and the file getters resolve those names against the guide folder only when asked. The
 * locked and completed flags are the only mutable state, and callers change them through the
 * setters.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * One page of a guide: texts, media file names (relative to the guide folder) and the game's
 * locked/completed state, which starts unlocked and not completed.
 */
public class Content {
    private final File mRoot;
    private final String mTitle;
    private final String mSubtitle;
    private final String mImage;
    private final String mAudio;
    private final String mPage;
    private final String mJson;
    private final boolean mAutoPlay;
    private boolean mLocked;
    private boolean mCompleted;

    public Content(File root, PListDict dict) {
        mRoot = root;
        mTitle = PListUtils.getStringOrNull(dict, "title");
        mSubtitle = PListUtils.getStringOrNull(dict, "subtitle");
        mImage = PListUtils.getStringOrNull(dict, "image");
        mAudio = PListUtils.getStringOrNull(dict, "audio");
        mPage = PListUtils.getStringOrNull(dict, "page");
        mJson = PListUtils.getStringOrNull(dict, "json");
        // Auto-play stays on when the key is absent, but any present value other than "true"
        // (ignoring case and surrounding spaces), such as "false" or "no", turns it off.
        mAutoPlay = PListUtils.getBooleanWithDefault(dict, "auto_play", true);
    }

    /** Resolves a file name under the guide folder; null when the name is unset. */
    protected File getFile(String name) {
        // An empty name counts as unset. With root guides/7/en and name "a.png" the result is
        // guides/7/en/a.png, and whether that file exists is not checked.
        return StringUtils.isNotEmpty(name) ? new File(mRoot, name) : null;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public File getAudioFile() {
        return getFile(mAudio);
    }

    public boolean autoPlayAudio() {
        return mAutoPlay;
    }

    public File getImageFile() {
        return getFile(mImage);
    }

    public File getPageFile() {
        return getFile(mPage);
    }

    public String getJson() {
        return mJson;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }
}
