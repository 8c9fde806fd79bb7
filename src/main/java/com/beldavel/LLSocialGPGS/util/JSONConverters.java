/*
 * Builds JSON strings from Play Games players, achievements and leaderboard scores for the game.
 * Each converter walks a buffer, builds one JSONObject per entry and returns the array's text.
 * Player objects come from one shared helper, so a player has the same two fields alone, in a list
 * and nested in a score.
 */
package com.beldavel.LLSocialGPGS.util;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turn Play Games data into the JSON text handed to the game.
 */
public class JSONConverters {
	public static class LLPlayerJSONConverter {
		public String toJSON(Player player) {
			try {
				return toJSONObject(player).toString();
			} catch (JSONException e) {
				// A JSON failure gives an empty string, never null.
				return "";
			}
		}

		/**
		 * Private, but reachable from the other nested converters of JSONConverters, which reuse
		 * its player fields.
		 */
		private static JSONObject toJSONObject(Player player) throws JSONException {
			return new JSONObject()
					.put("playerId", player.getPlayerId())
					.put("displayName", player.getDisplayName());
		}

		public String toJSON(PlayerBuffer buffer) {
			JSONArray players = new JSONArray();
			try {
				for (Player player : buffer) {
					players.put(toJSONObject(player));
				}
			} catch (JSONException e) {
				// One failing entry discards the whole array, not just that entry.
				return "";
			}
			return players.toString();
		}
	}

	public static class LLAchievementJSONConverter {
		public String toJSON(AchievementBuffer buffer) {
			JSONArray achievements = new JSONArray();
			try {
				for (Achievement achievement : buffer) {
					// state and type are the library's integer constants, passed on as numbers.
					achievements.put(new JSONObject()
							.put("achievementId", achievement.getAchievementId())
							.put("state", achievement.getState())
							.put("type", achievement.getType())
							.put("currentSteps", achievement.getCurrentSteps())
							.put("totalSteps", achievement.getTotalSteps()));
				}
			} catch (JSONException e) {
				return "";
			}
			return achievements.toString();
		}
	}

	public static class LLLeaderboardScoreJSONConverter {
		public String toJSON(LeaderboardScoreBuffer buffer) {
			JSONArray scores = new JSONArray();
			try {
				for (LeaderboardScore score : buffer) {
					scores.put(new JSONObject()
							.put("rank", score.getRank())
							.put("rawScore", score.getRawScore())
							.put("displayScore", score.getDisplayScore())
							.put("timestamp", score.getTimestampMillis())
							.put("player", LLPlayerJSONConverter.toJSONObject(score.getScoreHolder())));
				}
			} catch (JSONException e) {
				return "";
			}
			return scores.toString();
		}
	}
}
