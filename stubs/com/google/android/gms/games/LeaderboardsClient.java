// Stand-in for Play Games' leaderboards client: keeps the player's best score per leaderboard in memory; the leaderboards screen's intent carries them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

	private final Map<String, Long> best = new HashMap<String, Long>();

	public void submitScore(String leaderboardId, long score) {
		Long old = best.get(leaderboardId);
		// Keeps scores locally; the real client sends them to Play Games' servers.
		if (old == null || score > old) best.put(leaderboardId, score);
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		for (Map.Entry<String, Long> e : best.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		return new Task<Intent>(intent);
	}
}
