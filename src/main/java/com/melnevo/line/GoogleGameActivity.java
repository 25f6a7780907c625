/*
 * Reads the score and distance extras, which are 0 when absent, and submits each to its own
 * leaderboard through the Play Games leaderboards client. It then starts the all-leaderboards
 * screen for a result, and closes itself once that screen returns.
 */
package com.melnevo.line;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;

// Submits the score and the distance to their leaderboards, then shows all leaderboards until that screen returns.
public class GoogleGameActivity extends Activity {

	private static final String TAG = "Line";
	private static final int RC_LEADERBOARDS = 9004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int score = getIntent().getIntExtra("score", 0);
		int distance = getIntent().getIntExtra("distance", 0);
		Log.i(TAG, "submit score=" + score + ",distance=" + distance);

		LeaderboardsClient leaderboards = PlayGames.getLeaderboardsClient(this);
		leaderboards.submitScore("YOUR_SCORE_LEADERBOARD_ID", score);
		leaderboards.submitScore("YOUR_DISTANCE_LEADERBOARD_ID", distance);
		// The screen starts only from the success callback, so if the intent task never succeeds
		// the activity stays open with nothing shown.
		leaderboards.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				startActivityForResult(intent, RC_LEADERBOARDS);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying this request code finishes the activity, whatever resultCode says,
		// so backing out of the leaderboards also leaves.
		if (requestCode == RC_LEADERBOARDS) finish();
	}
}
