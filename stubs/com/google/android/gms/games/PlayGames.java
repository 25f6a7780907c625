// Stand-in for Play Games (v2) with a signed-in player.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {

	private static final LeaderboardsClient client = new LeaderboardsClient();

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
		return client;
	}
}
