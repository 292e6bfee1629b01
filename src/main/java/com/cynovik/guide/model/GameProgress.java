package com.cynovik.guide.model;

/**
 * An indoor game's progress: completed regions of all regions, and the points earned.
 */
public class GameProgress {
    public final int completed;
    public final int total;
    public final int score;

    public GameProgress(int completed, int total, int score) {
        this.completed = completed;
        this.total = total;
        this.score = score;
    }
}
