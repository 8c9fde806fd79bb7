// Stand-in for Google Play Games (game service): leaderboards shared by every player. A span ranks each
// player's best score submitted since the span began (today, this week, or ever).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, List<LeaderboardScore>> submitted = new HashMap<>();

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (submitted) {
            if (!submitted.containsKey(leaderboardId)) submitted.put(leaderboardId, new ArrayList<LeaderboardScore>());
            submitted.get(leaderboardId).add(new LeaderboardScore(0, score, System.currentTimeMillis(), player));
        }
    }

    /**
     * The collection is ignored, so social and public requests both rank every player, and
     * maxResults is not held to the real service's range of 1 to 25.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId, span);
        return answer(ranked.subList(0, Math.min(maxResults, ranked.size())));
    }

    /** The rows around the player's own, or the top rows when the player has no score. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int collection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId, span);
        int own = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(player.getPlayerId())) own = i;
        }
        int from = Math.max(0, Math.min(own - (maxResults - 1) / 2, ranked.size() - maxResults));
        return answer(ranked.subList(from, Math.min(from + maxResults, ranked.size())));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    private static Task<AnnotatedData<LeaderboardScores>> answer(List<LeaderboardScore> rows) {
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(rows))));
    }

    /** Each player's best score in the span, best first, with its rank. */
    private static List<LeaderboardScore> ranked(String leaderboardId, int span) {
        // Daily and weekly spans start at the device's local midnight, the week on the locale's
        // first day, unlike the real service, which resets them at midnight Pacific time.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        long since = span == LeaderboardVariant.TIME_SPAN_ALL_TIME ? Long.MIN_VALUE : start.getTimeInMillis();

        Map<String, LeaderboardScore> best = new LinkedHashMap<>();
        synchronized (submitted) {
            List<LeaderboardScore> scores = submitted.get(leaderboardId);
            for (LeaderboardScore score : scores == null ? new ArrayList<LeaderboardScore>() : scores) {
                LeaderboardScore old = best.get(score.getScoreHolder().getPlayerId());
                if (score.getTimestampMillis() >= since && (old == null || score.getRawScore() > old.getRawScore())) {
                    best.put(score.getScoreHolder().getPlayerId(), score);
                }
            }
        }
        List<LeaderboardScore> ranked = new ArrayList<>(best.values());
        ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        for (int i = 0; i < ranked.size(); i++) {
            LeaderboardScore score = ranked.get(i);
            ranked.set(i, new LeaderboardScore(i + 1, score.getRawScore(), score.getTimestampMillis(), score.getScoreHolder()));
        }
        return ranked;
    }
}
