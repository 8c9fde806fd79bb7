// Stand-in for Google Play Games (game service): a player's best score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final long timestampMillis;
    private final Player scoreHolder;

    public LeaderboardScore(long rank, long rawScore, long timestampMillis, Player scoreHolder) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.timestampMillis = timestampMillis;
        this.scoreHolder = scoreHolder;
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * Raw score as plain digits here; the real class formats it as the leaderboard defines.
     */
    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }
}
