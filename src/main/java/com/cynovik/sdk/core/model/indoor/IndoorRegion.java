package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

/**
 * One region of an indoor guide. In a game its challenge is the question, answered by the answer,
 * which earns the points.
 */
public class IndoorRegion extends Content {
    private final String mQuestion;
    private final String mAnswer;
    private final int mPoints;

    public IndoorRegion(File root, PListDict dict) {
        super(root, dict);
        mQuestion = PListUtils.getStringOrNull(dict, "question");
        mAnswer = PListUtils.getStringOrNull(dict, "answer");
        mPoints = PListUtils.getIntWithDefault(dict, "points", 0);
    }

    /**
     * Null when the region has no challenge.
     */
    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public int getPoints() {
        return mPoints;
    }
}
