package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * The floor of an indoor guide: content shown before any region, with its own background audio.
 */
public class IndoorFloor extends Content {
    private final File mBackgroundAudio;
    private final boolean mLoopBackgroundAudio;

    public IndoorFloor(File root, PListDict dict) {
        super(root, dict);
        String audio = PListUtils.getStringOrNull(dict, "background_audio");
        mBackgroundAudio = StringUtils.isNotEmpty(audio) ? new File(root, audio) : null;
        mLoopBackgroundAudio = PListUtils.getBooleanWithDefault(dict, "loop_background_audio", false);
    }

    /**
     * Null when the floor has no background audio.
     */
    public File getBackgroundAudio() {
        return mBackgroundAudio;
    }

    public boolean loopBackgroundAudio() {
        return mLoopBackgroundAudio;
    }
}
