package com.cynovik.museum;

/**
 * The challenge state of one region in an indoor game, as the content screen and its page show it.
 */
public class NewChallengeStatus {
    private final String mStatusString;
    private final int mUnfinished;
    private final boolean mGameFinished;
    private final int mNumber;
    private final int mScore;

    /**
     * @param unfinished 1 while the region's challenge is open, else 0
     * @param number the region's number, counted from 1
     * @param score the points earned in the whole game
     */
    public NewChallengeStatus(String statusString, int unfinished, boolean gameFinished, int number, int score) {
        mStatusString = statusString;
        mUnfinished = unfinished;
        mGameFinished = gameFinished;
        mNumber = number;
        mScore = score;
    }

    public String getStatusString() {
        return mStatusString;
    }

    public int getUnfinished() {
        return mUnfinished;
    }

    public boolean getGameFinished() {
        return mGameFinished;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getScore() {
        return mScore;
    }
}
