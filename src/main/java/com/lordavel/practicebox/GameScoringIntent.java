/*
 * Passes a GameScoring.Lite through one string extra, written by the Lite's toString and parsed
 * back by its String constructor as correct then total.
 */
package com.lordavel.practicebox;

import android.content.Intent;

public class GameScoringIntent {

	public static final String EXTRA_SCORING_LITE = "com.lordavel.practicebox.GameScoring.SCORING_LITE";
	
	public static GameScoring.Lite readScoringFromIntent(Intent intent) {
		return new GameScoring.Lite(intent.getStringExtra(EXTRA_SCORING_LITE));
	}
	
	public static void writeScoringToIntent(GameScoring.Lite value, Intent intent) {
		intent.putExtra(EXTRA_SCORING_LITE, value.toString());
	}
}
