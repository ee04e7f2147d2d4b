package com.lordavel.practicebox;

/**
 * Holds the current sound theme as global state. It maps each event constant to the sound to play
 * for it.
 */
public class SoundTheme {
	// Different sound themes to play on specific events
	public enum Theme {
		Default,
		No_sounds,
		No_sounds_at_all;

		@Override
		public String toString() {
			String description;
			switch (this) {
			case Default:
				description = "Play sound notifications for good & bad notes, and more game sounds";
				break;

			case No_sounds:
				description = "No sounds during the game";
				break;

			case No_sounds_at_all:
				description = "No sounds during the game, nor when showing results";
				break;

			default:
				throw new IllegalArgumentException("Unknown enum value");
			}

			return description;
		}
		
		/**
		 * Only Default plays sounds.
		 */
		public boolean hasSound() {
			boolean result;
			
			switch (this) {
			case No_sounds:
			case No_sounds_at_all:
				result = false;
				break;

			default:
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * These constants are indexes into the theme arrays. Every theme array needs one entry per
	 * constant, in this order, 14 in all. A negative entry refers to a sound; NO_SOUND means play
	 * nothing.
	 */
	public static final int NO_SOUND = 0;
	public static final int GOOD_PHRASE = 1;
	public static final int BAD_PHRASE = 2;
	public static final int NEXT_BONUS = 3;
	public static final int LEVEL_WON = 4;
	public static final int LEVEL_LOOSE = 5;
	public static final int SILENCE = 6;

	// A tick for the progress bar during the play/record phase
	public static final int TICK = 7;

	// The ticks during the end-of-game presentation
	public static final int STAR_1 = 8;
	public static final int STAR_2 = 9;
	public static final int STAR_3 = 10;
	public static final int SCORE_TICK_1 = 11;
	public static final int SCORE_TICK_2 = 12;
	public static final int NEW_RECORD = 13;
	
	// Sound theme: values[GOOD_PHRASE] = sound id for good phrase
	// values[BAD_PHRASE] = sound id for bad phrase, etc
	// 
	// A value of zero means to play no sound at all.
	private final static int [] defaultTheme = {	
		NO_SOUND,				// (Not to be used)
		-GOOD_PHRASE,
		-BAD_PHRASE,
		-NEXT_BONUS,
		-LEVEL_WON,
		-LEVEL_LOOSE,
		-SILENCE,
		-TICK,
		-STAR_1,
		-STAR_2,
		-STAR_3,
		-SCORE_TICK_1,
		-SCORE_TICK_2,
		-NEW_RECORD
	};
	
	private final static int [] pianoTheme = {	
		NO_SOUND,				// (Not to be used)
		MediaFileNotePlayer.ID_2_GOOD_PHRASE,	// For good phrase.
		NO_SOUND,			// For bad phrase
		-NEXT_BONUS,
		-LEVEL_WON,
		-LEVEL_LOOSE,
		-SILENCE,
		-TICK,
		-STAR_1,
		-STAR_2,
		-STAR_3,
		-SCORE_TICK_1,
		-SCORE_TICK_2,
		-NEW_RECORD
	};

	/**
	 * Drops the in-game event sounds but keeps silence, the progress tick and the end-of-game
	 * sounds.
	 */
	private final static int [] noSoundsTheme = {	
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		-SILENCE,
		-TICK,
		-STAR_1,
		-STAR_2,
		-STAR_3,
		-SCORE_TICK_1,
		-SCORE_TICK_2,
		-NEW_RECORD
	};
	
	/**
	 * Keeps only the silence entry.
	 */
	private final static int [] noSoundsAtAllTheme = {	
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		-SILENCE,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND,
		NO_SOUND
	};

	/**
	 * These start out matching Theme.Default, so getSoundId works before setTheme is ever called.
	 */
	private static int [] mValues = defaultTheme;
	private static Theme mTheme = Theme.Default;
	
	////////////////////////////////////////////////////////////////////
	public static Theme getTheme() {
		return mTheme;
	}

	////////////////////////////////////////////////////////////////////
	public static void setTheme(Theme theme)  {
		mTheme = theme;
		
		switch (theme) {
		case Default:
			mValues = defaultTheme;
			break;

		case No_sounds:
			mValues = noSoundsTheme;
			break;

		case No_sounds_at_all:
			mValues = noSoundsAtAllTheme;
			break;
			
		default:
			// Nothing
		}
	}

	////////////////////////////////////////////////////////////////////
	public static int getSoundId(int soundId) {
		// soundId must be 0..13; any other value throws ArrayIndexOutOfBoundsException.
		return mValues[soundId];
	}

}
