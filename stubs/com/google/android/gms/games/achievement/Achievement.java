// Stand-in for Google Play Games (game service): one achievement of a player.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final int type;
    private final int currentSteps;
    private final int totalSteps;
    private final boolean unlocked;

    public Achievement(String achievementId, int type, int currentSteps, int totalSteps, boolean unlocked) {
        this.achievementId = achievementId;
        this.type = type;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.unlocked = unlocked;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    /**
     * Never gives a hidden state here, unlike the real class, which can also report a hidden
     * achievement.
     */
    public int getState() {
        return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
