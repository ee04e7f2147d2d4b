/*
 * Copies a stage's id, title and description into Intent extras and back, so a stage can be passed
 * between activities; mLevels is not carried by either method.
 */
package com.lordavel.practicebox;

import android.content.Intent;

public class StageSettingsIntent {

	public static final String EXTRA_ID =
			"com.lordavel.practicebox.StageSettings.ID";
	public static final String EXTRA_TITLE =
			"com.lordavel.practicebox.StageSettings.TITLE";
	public static final String EXTRA_DESCRIPTION =
			"com.lordavel.practicebox.StageSettings.DESCRIPTION";

	/**
	 * Fills the caller's object in place; any extra that is absent is read as null by
	 * getStringExtra.
	 */
	public static void readSettingsFromIntent(Intent intent, StageSettings res) {
		new StageSettings();

		res.mId = intent.getStringExtra(EXTRA_ID);
		res.mTitle = intent.getStringExtra(EXTRA_TITLE);
		res.mDescription = intent.getStringExtra(EXTRA_DESCRIPTION);
	}

	public static void writeSettingsToIntent(StageSettings settings, Intent intent) {
		intent.putExtra(EXTRA_ID, settings.mId);
		intent.putExtra(EXTRA_TITLE, settings.mTitle);
		intent.putExtra(EXTRA_DESCRIPTION, settings.mDescription);
	}

}
