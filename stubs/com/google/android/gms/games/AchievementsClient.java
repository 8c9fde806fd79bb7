// Stand-in for Google Play Games (game service): a player's achievements. An achievement comes into
// being when it is first unlocked (standard) or incremented (incremental, unlocked at
// INCREMENTAL_TOTAL_STEPS).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    /**
     * Every incremental achievement has 10 steps here, while real ones take their step count from
     * the game's configuration.
     */
    private static final int INCREMENTAL_TOTAL_STEPS = 10;
    private static final Map<String, Map<String, Achievement>> byPlayer = new HashMap<>();

    private final Map<String, Achievement> achievements;

    AchievementsClient(Player player) {
        synchronized (byPlayer) {
            if (!byPlayer.containsKey(player.getPlayerId())) byPlayer.put(player.getPlayerId(), new LinkedHashMap<String, Achievement>());
            achievements = byPlayer.get(player.getPlayerId());
        }
    }

    public void unlock(String id) {
        Achievement old = achievements.get(id);
        achievements.put(id, old == null ? new Achievement(id, Achievement.TYPE_STANDARD, 0, 0, true)
            : new Achievement(id, old.getType(), old.getTotalSteps(), old.getTotalSteps(), true));
    }

    /**
     * An unknown or standard id becomes incremental here, unlike the real service, which rejects
     * ids the game does not define.
     */
    public void increment(String id, int steps) {
        Achievement old = achievements.get(id);
        int current = Math.min((old == null ? 0 : old.getCurrentSteps()) + steps, INCREMENTAL_TOTAL_STEPS);
        achievements.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, current, INCREMENTAL_TOTAL_STEPS,
            current == INCREMENTAL_TOTAL_STEPS));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> all = new ArrayList<>(achievements.values());
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(all)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
