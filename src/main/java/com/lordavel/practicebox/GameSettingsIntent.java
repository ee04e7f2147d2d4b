/*
 * Copies a GameSettings into Intent extras and back, one key per field. On reading, missing
 * numbers and flags fall back to the values of a freshly built GameSettings, while missing strings
 * and string arrays come back null. The three pattern fields travel as their string representation
 * and are rebuilt by the generators' create methods. Each field must be written with the same key
 * and the same extra type that the reader asks for, or the typed getter returns its default.
 */
package com.lordavel.practicebox;

import android.content.Intent;

/**
 * Send and retrieve game settings to Intents
 *
 */
public class GameSettingsIntent {
	
	/**
	 * Writer and reader both use these constants; a key changed on one side only makes the reader
	 * fall back to defaults or null.
	 */
	public static final String EXTRA_NB_OF_NOTES = "com.lordavel.practicebox.GameSettings.NB_OF_NOTES";
	public static final String EXTRA_BPM = "com.lordavel.practicebox.GameSettings.BPM";
	public static final String EXTRA_NB_OF_PHRASES = "com.lordavel.practicebox.GameSettings.NB_OF_PHRASES";
	public static final String EXTRA_ANSWER_TIME_FACTOR = "com.lordavel.practicebox.GameSettings.ANSWER_TIME_FACTOR";
	public static final String EXTRA_BASE_NOTE = "com.lordavel.practicebox.GameSettings.BASE_NOTE";
	public static final String EXTRA_MATERIAL = "com.lordavel.practicebox.GameSettings.MATERIAL";
	public static final String EXTRA_MATERIAL_PATTERNS = "com.lordavel.practicebox.GameSettings.MATERIAL_PATTERN";
	public static final String EXTRA_TRANSPOSE_PERIOD = "com.lordavel.practicebox.GameSettings.TRANSPOSE_PERIOD";
	public static final String EXTRA_TRANSPOSE_INTERVAL = "com.lordavel.practicebox.GameSettings.TRANSPOSE_INTERVAL";
	public static final String EXTRA_TRANSPOSITION_PATTERNS = "com.lordavel.practicebox.GameSettings.TRANSPOSITION_PATTERNS";
	public static final String EXTRA_PATTERNS = "com.lordavel.practicebox.GameSettings.PATTERNS";
	public static final String EXTRA_DEGREES = "com.lordavel.practicebox.GameSettings.DEGREES";
	public static final String EXTRA_WINNING_PERCENT = "com.lordavel.practicebox.GameSettings.WINNING_PERCENT";
	public static final String EXTRA_SHOW_FIRST = "com.lordavel.practicebox.GameSettings.SHOW_FIRST";
	public static final String EXTRA_IS_PRACTICE = "com.lordavel.practicebox.GameSettings.IS_PRATICE";
	
	public static final String EXTRA_BONUS_NB_OF_PHRASES = "com.lordavel.practicebox.GameSettings.BONUS_NB_OF_PHRASES";
	public static final String EXTRA_BONUS_NOTE_FACTOR = "com.lordavel.practicebox.GameSettings.BONUS_NOTE_FACTOR";
	public static final String EXTRA_BONUS_BPM_INCREMENT = "com.lordavel.practicebox.GameSettings.BONUS_BPM_INCREMENT";
	public static final String EXTRA_BONUS_WINNING_PERCENT = "com.lordavel.practicebox.GameSettings.BONUS_WINNING_PERCENT";
	public static final String EXTRA_ID = "com.lordavel.practicebox.GameSettings.ID";
	public static final String EXTRA_DESCRIPTION = "com.lordavel.practicebox.GameSettings.DESCRIPTION";
	public static final String EXTRA_TITLE = "com.lordavel.practicebox.GameSettings.TITLE";
	public static final String EXTRA_UNLOCK_CONDITION = "com.lordavel.practicebox.GameSettings.UNLOCK_CONDITION";
	
	public static void readSettingsFromIntent(Intent intent, GameSettings settings) {
		// Built only to supply default values, so a missing extra leaves the field as a new
		// GameSettings would have it, not as settings held it before the call.
		final GameSettings defaultSettings = new GameSettings();
		
		settings.mNbOfNotes = intent.getIntExtra(EXTRA_NB_OF_NOTES, defaultSettings.mNbOfNotes);
		settings.mBPM = intent.getIntExtra(EXTRA_BPM, defaultSettings.mBPM);
		settings.mNbOfPhrases = intent.getIntExtra(EXTRA_NB_OF_PHRASES, defaultSettings.mNbOfPhrases);
		settings.mAnswerTimeFactor = intent.getFloatExtra(EXTRA_ANSWER_TIME_FACTOR, defaultSettings.mAnswerTimeFactor);
		settings.mBaseNote = intent.getIntExtra(EXTRA_BASE_NOTE, defaultSettings.mBaseNote);
		settings.mTransposePeriod = intent.getIntExtra(EXTRA_TRANSPOSE_PERIOD, defaultSettings.mTransposePeriod);
		settings.mTransposeInterval = intent.getIntExtra(EXTRA_TRANSPOSE_INTERVAL, defaultSettings.mTransposeInterval);
		// String extras have no default here: a missing material or degree string sets the field
		// to null, replacing whatever settings held.
		settings.mMaterialString = intent.getStringExtra(EXTRA_MATERIAL);
		settings.mDegreeString = intent.getStringExtra(EXTRA_DEGREES);
		settings.mWinningPercent = intent.getIntExtra(EXTRA_WINNING_PERCENT, defaultSettings.mWinningPercent);
		settings.mShowFirstNote = intent.getBooleanExtra(EXTRA_SHOW_FIRST, defaultSettings.mShowFirstNote);
		// Gets null when the writer had no material pattern, since writeSettingsToIntent stores
		// null for it, and create is handed that null as is.
		settings.mMaterialPatterns = PatternSequenceGenerator.create(intent.getStringExtra(EXTRA_MATERIAL_PATTERNS));
		// Transposition and plain patterns share PatternGenerator and its string form, and only
		// the Mode argument tells the two readings apart.
		settings.mTranspositionPatterns = PatternGenerator.create(intent.getStringExtra(EXTRA_TRANSPOSITION_PATTERNS), PatternGenerator.Mode.Transposition);
		settings.mPatterns = PatternGenerator.create(intent.getStringExtra(EXTRA_PATTERNS), PatternGenerator.Mode.Pattern);
		settings.mIsPracticeMode = intent.getBooleanExtra(EXTRA_IS_PRACTICE, defaultSettings.mIsPracticeMode);
		settings.mBonusNbOfPhrases = intent.getIntExtra(EXTRA_BONUS_NB_OF_PHRASES, defaultSettings.mBonusNbOfPhrases);
		settings.mBonusWinningPercent = intent.getIntExtra(EXTRA_BONUS_WINNING_PERCENT, defaultSettings.mBonusWinningPercent);
		settings.mBonusNoteFactor = intent.getFloatExtra(EXTRA_BONUS_NOTE_FACTOR, defaultSettings.mBonusNoteFactor);
		settings.mBonusBPMIncrement = intent.getIntExtra(EXTRA_BONUS_BPM_INCREMENT, defaultSettings.mBonusBPMIncrement);
		// Id, title and description likewise become null when absent.
		settings.mId = intent.getStringExtra(EXTRA_ID);
		settings.mTitle = intent.getStringExtra(EXTRA_TITLE);
		settings.mDescription = intent.getStringExtra(EXTRA_DESCRIPTION);
		// Read as a String array, matching the String[] overload the writer uses.
		settings.mUnlockCondition = intent.getStringArrayExtra(EXTRA_UNLOCK_CONDITION);
	}

	public static void writeSettingsToIntent(GameSettings settings, Intent intent) {
		// putExtra picks its overload from each field's static type, and that stored type must
		// match the getter in readSettingsFromIntent, such as getFloatExtra for the answer time
		// factor.
		intent.putExtra(EXTRA_NB_OF_NOTES, settings.mNbOfNotes);
		intent.putExtra(EXTRA_BPM, settings.mBPM);
		intent.putExtra(EXTRA_NB_OF_PHRASES, settings.mNbOfPhrases);
		intent.putExtra(EXTRA_ANSWER_TIME_FACTOR, settings.mAnswerTimeFactor);
		intent.putExtra(EXTRA_BASE_NOTE, settings.mBaseNote);
		// Extras are looked up by key, so writing interval before period while the reader takes
		// period first has no effect.
		intent.putExtra(EXTRA_TRANSPOSE_INTERVAL, settings.mTransposeInterval);
		intent.putExtra(EXTRA_TRANSPOSE_PERIOD, settings.mTransposePeriod);
		intent.putExtra(EXTRA_MATERIAL, settings.mMaterialString);
		intent.putExtra(EXTRA_DEGREES, settings.mDegreeString);
		intent.putExtra(EXTRA_WINNING_PERCENT, settings.mWinningPercent);
		intent.putExtra(EXTRA_SHOW_FIRST, settings.mShowFirstNote);
		// A missing pattern is written as a null string, which the reader passes on to create.
		intent.putExtra(EXTRA_MATERIAL_PATTERNS, settings.mMaterialPatterns != null ? settings.mMaterialPatterns
				.getStringRepresentation() : null);
		intent.putExtra(EXTRA_PATTERNS, settings.mPatterns != null ? settings.mPatterns.getStringRepresentation() : null);
		intent.putExtra(EXTRA_TRANSPOSITION_PATTERNS, settings.mTranspositionPatterns != null ? settings.mTranspositionPatterns
				.getStringRepresentation()
				: null);
		intent.putExtra(EXTRA_IS_PRACTICE, settings.mIsPracticeMode);
		
		intent.putExtra(EXTRA_BONUS_NB_OF_PHRASES, settings.mBonusNbOfPhrases);
		intent.putExtra(EXTRA_BONUS_NOTE_FACTOR, settings.mBonusNoteFactor);
		intent.putExtra(EXTRA_BONUS_BPM_INCREMENT, settings.mBonusBPMIncrement);
		intent.putExtra(EXTRA_BONUS_WINNING_PERCENT, settings.mBonusWinningPercent);
		intent.putExtra(EXTRA_ID, settings.mId);
		intent.putExtra(EXTRA_TITLE, settings.mTitle);
		intent.putExtra(EXTRA_DESCRIPTION, settings.mDescription);
		intent.putExtra(EXTRA_UNLOCK_CONDITION, settings.mUnlockCondition);
	}
	
}
