package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that stores all the floating parameters that describes configuration
 * for the game. It contains pointers to levels and other static configuration
 * elements too.
 */
public class GameConfiguration {
	/** id used to interact with application preferences */
	public static final String PREFERENCES_ID = "com.lordavel.practicebox.GameConfiguration";
	/** preference key to store tuning value */
	private static final String PREFERENCES_TUNING = "tuning";
    /** preference key to store note-by-note option */
    private static final String PREFERENCES_NOTE_BY_NOTE = "noteByNote";
	/** preference key to store sound notifications option */
	private static final String PREFERENCES_SOUND_NOTIFICATIONS = "soundNotifications";
    /** preference key to store phrase pause factor option */
    private static final String PREFERENCES_PHRASE_PAUSE_FACTOR = "phrasePauseFactor";
    /** preference key to store hear answer mode option */
    private static final String PREFERENCES_HEAR_ANSWER_MODE = "hearAnswerMode";
	/** preference key to store instrument tonality */
	private static final String PREFERENCES_INSTRUMENT_TONALITY = "instrumentTonality";
    /** preference key to store microphone muted status */
    private static final String PREFERENCES_MICROPHONE_MUTED = "microphoneMuted";
	/** preference key to store note names configuration */
	private static final String PREFERENCES_NOTE_NAMES = "noteNames";
	/** preference key to store voice description option */
	private static final String PREFERENCES_VOICE_DESCRIPTION = "voiceDescription";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_WELCOME  = "tutorial.welcome";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_ADJUST  = "tutorial.adjust";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_DICTATION  = "tutorial.dictation";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_SING  = "tutorial.sing";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_PRACTICE  = "tutorial.practice";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_LEVEL_UI = "tutorial.levelUI";
	/** preference suf key to store tutorials */
	private static final String PREFERENCES_TUTORIAL_GAME_UI = "tutorial.gameUI";
	/** preference suf key to store has rated already */
	private static final String PREFERENCES_HAS_RATED = "hasRated";
	/** preference suf key to store has asked for review after level game */
	private static final String PREFERENCES_HAS_ASKED = "hasAsked";
	/** preference suf key to store overall number of games played */
	private static final String PREFERENCES_NB_OF_GAMES_PLAYED = "totalNbOfGamesPlayed";
	/** preference suf key to store overall number of notes hit */
	private static final String PREFERENCES_NB_OF_NOTES_GUESSED = "totalNbOfNotesGuessed";
	/** preference suf key to store overall number of notes total */
	private static final String PREFERENCES_NB_OF_NOTES_TOTAL = "totalNbOfNotesTotal";
	/** preference suf used for best score preferences */
	private static final String PREFERENCES_BEST_SCORE = "best.";
	/** preference suf used for active override preferences */
	private static final String PREFERENCES_ACTIVE_OVERRIDE = "override.";
	
	/** Tutorial key of welcome tutorial */
	public static final int TUTORIAL_WELCOME = 0;
	/** Tutorial key of adjust help */
	public static final int TUTORIAL_ADJUST = 2;
	/** Tutorial key of dictation help */
	public static final int TUTORIAL_DICTATION = 3;
	/** Tutorial key of sing help */
	public static final int TUTORIAL_SING = 4;
	/** Tutorial key of practice help */
	public static final int TUTORIAL_PRACTICE = 1;
	/** Tutorial key of level ui help */
	public static final int TUTORIAL_LEVEL_UI = 5;
	/** Tutorial key of game ui help */
	public static final int TUTORIAL_GAME_UI = 6;
	
	/** used to store tutorial status and reset function */
	private static final String[] mTutorialPreferences = {
		PREFERENCES_TUTORIAL_WELCOME, PREFERENCES_TUTORIAL_PRACTICE,
		PREFERENCES_TUTORIAL_ADJUST, PREFERENCES_TUTORIAL_DICTATION,
		PREFERENCES_TUTORIAL_SING, PREFERENCES_TUTORIAL_LEVEL_UI,
		PREFERENCES_TUTORIAL_GAME_UI
	};
	/** contains which tutorials has been shown */
	private Map<Integer, Boolean> mTutorials = new HashMap<Integer, Boolean>();

	/** contains the best scores of the player for each level */
	private HashMap<String, GameScoring.Lite> mBestScores = new HashMap<String, GameScoring.Lite>();
	/** contains the selected overrides per level */
	private HashMap<String, String> mActiveOverrides = new HashMap<String, String>();
	
	/** contains all the levels */
	private HashMap<String, GameSettings> mLevels = new HashMap<String, GameSettings>();
	private List<GameSettings> mLevelList;
    /** contains all the stages */
	private HashMap<String, StageSettings> mStages = new HashMap<String, StageSettings>();
	private List<StageSettings> mStageList;
	
	/** tuning used in game */
	private int mTuning = 0;
	/** instrument tonality, affecting preset notes frequencies */
	private int mInstrumentTonality = 0;
	/** is note by note practice enabled ? */
	private boolean mNoteByNote = true;
	/** is microphone muted ? */
	private boolean mMicrophoneMuted = false;
	/** is voice description enabled ? */
	private boolean mVoiceDescription = true;
	/** note naming used in-game */
	private int mNoteNames = MusicEngine.NoteNames.C_D_E_F_G.ordinal();
	/** when is activated hear your answer button ? */
	private HearAnswerMode mHearAnswerMode = HearAnswerMode.IfDifferent;
	/** what is the size of the pause pause between notes */
	private PauseFactor mPhrasePauseFactor = DEFAULT_PHRASE_PAUSE_FACTOR;
	/** used sound theme */
	private SoundTheme.Theme mSoundNotifications = SoundTheme.Theme.Default;

    /** Default phrase pause factor used if no valid option has been chosen by the user */
    public static final PauseFactor DEFAULT_PHRASE_PAUSE_FACTOR = PauseFactor.ShortPause;

	/** Indicate to wait until 'Next' is pressed */
	public static final int INFINITE_PHRASE_PAUSE_FACTOR = -1;
	
	/*
	 * How many games we played
	 */	
	private int mNbOfGamesPlayed;
	/*
	 * How many notes we guessed
	 */	
	private int mNbOfNotesGuessed;
	/*
	 * How many notes in total we played
	 */	
	private int mNbOfNotesTotal;

	/*
	 * Has the player already rated or reviewed during an earlier session
	 */
	private boolean mHasRated;

	/*
	 * Has the player already been asked for a review
	 */
	private boolean mHasAsked;
	
	/**
	 * Static initializers run in textual order, so this line has to stay below
	 * DEFAULT_PHRASE_PAUSE_FACTOR. The instance field initializer reads that constant while this
	 * object is built. The maps are empty and the lists null until load() runs.
	 */
	private static GameConfiguration ourInstance = new GameConfiguration();

    /**
     * When the player's answer can be heard back
     */
    public enum HearAnswerMode {
        /**
         * This enum is persisted by ordinal under the hearAnswerMode key, so the order of
         * constants is the stored format. IfDifferent, at ordinal 0, is the default. Reordering or
         * inserting constants changes what saved values mean.
         */
        IfDifferent,
        Never,
        Always;

        @Override
        public String toString() {
            switch (this) {
                case Never:
                    return "Never";
                case Always:
                    return "Always";
                case IfDifferent:
                    return "Only if the answer is not just repeating the question";
                default:
                    throw new IllegalArgumentException("Unknown enum value");
            }
        }
    }

    public enum PauseFactor {
        /**
         * mFactor, not the ordinal, is the value written to preferences. get() maps it back, so
         * these numbers must stay in step with the cases there. -1 equals
         * INFINITE_PHRASE_PAUSE_FACTOR.
         */
        NoPause(0),
        ShortPause(1),
        LongPause(3),
        InfinitePause(-1);

        public int mFactor;
        PauseFactor(int f) {
            mFactor = f;
        }

        @Override
        public String toString() {
            String s;
            switch (this) {
                case NoPause:
                    s = "Do not mark a pause";
                    break;
                case ShortPause:
                    s = "Mark a short pause";
                    break;
                case LongPause:
                    s = "Mark a long pause";
                    break;
                case InfinitePause:
                    s = "Wait until 'Next' is pressed";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown enum value");
            }
            return s;
        }

        /** Maps a stored factor value back to its pause factor */
        static PauseFactor get(int f) {
            // Any unmatched stored value maps to the default pause. For example, 2 yields
            // ShortPause.
            PauseFactor factor;
            switch (f) {
                case 0:
                    factor = NoPause;
                    break;
                case 1:
                    factor = ShortPause;
                    break;
                case 3:
                    factor = LongPause;
                    break;
                case INFINITE_PHRASE_PAUSE_FACTOR:
                    factor = InfinitePause;
                    break;
                default:
                    factor = DEFAULT_PHRASE_PAUSE_FACTOR;
                    break;
            }
            return factor;
        }
    }

    /**
     * Gets the only instance
     * @return the only instance
     */
    public static GameConfiguration getInstance() {
        return ourInstance;
    }

    /**
     * Constructor
     */
    private GameConfiguration() {
    }

    public HearAnswerMode getHearAnswerMode() {
        return mHearAnswerMode;
    }

    /**
     * Retrieves tuning
     * @return tuning static
     */
    public int getTuning() {
        return mTuning;
    }

	/**
	 * Retrieves tonality
	 * @return tonality adjustment
	 */
	public int getInstrumentTonality() {
		return mInstrumentTonality;
	}
	
	public SoundTheme.Theme getSoundTheme() {
		return mSoundNotifications;
	}

    /**
     * Gets all the levels
     * @return all the levels
     */
    public List<GameSettings> getLevels() {
        return mLevelList;
    }

    /**
     * Gets all the levels of the given stage, or null if no stage is found for the given id
     * @param stageId id of stage
     * @return all levels for a stage, or null
     */
    public List<GameSettings> getLevels(String stageId) {
        StageSettings stage = mStages.get(stageId);
        return stage != null ? stage.mLevels : null;
    }

    /**
     * Gets stage settings by id
     * @param stageId stage id
     * @return the stage settings, or null if not found
     */
    public StageSettings getStage(String stageId) {
        return mStages.get(stageId);
    }

    /**
     * Gets the level by level id
     * @param levelId level id
     * @return the level, or null if not found
     */
    public GameSettings getLevel(String levelId) {
        return mLevels.get(levelId);
    }

	/**
	 * Gets stage settings by level
	 * @param level level
	 * @return the stage, or null if not found
	 */
	public StageSettings getStage(GameSettings level) {
		// Level ids have the form "stage.level", so "1.3" looks up stage "1". An id with no dot or
		// more than one dot gives null.
		String[] stageAndLevel = level.mId.split("\\.");
		return stageAndLevel.length == 2 ? getStage(stageAndLevel[0]) : null;
	}

	/**
     * Gets the best scored scored for the given level, or null if best score is not set yet
     * @param levelId id of best score to get
     * @return best score scored for the given level
     */
    public GameScoring.Lite getBestScore(String levelId) {
        return mBestScores.get(levelId);
    }

    /**
     * Tells GameConfiguration to register the given score, only if this score is better than
     * the best score for the given level
     * @param score score to register
     * @param levelId level id of registered level
     * @param activity activity context with application preferences
     * @return true if the given score is now the best score for the given level, for false if not
     *         registered since another score is better
     */
    public boolean registerScore(GameScoring.Lite score, String levelId, Context activity) {
        GameScoring.Lite bestScore = getBestScore(levelId);
        // Only a strictly higher percent replaces the stored best. An equal score is not
        // registered, and the method returns false.
        boolean better = bestScore == null || bestScore.getPercent() < score.getPercent();
        if (better) {
            // store the last user score
            mBestScores.put(levelId, score);
            // save preferences
            commit(activity, levelId);
        }
        return better;
    }

    /**
     * An empty level id makes commit() write every best score held in memory.
     */
    private void commit(Context activity) {
    	commit(activity, "");
    }

    /**
     * Stores current best scores into given activity preferences, all of them if levelId is empty
     * @param activity Activity in which we retrieve preferences
     */
    private void commit(Context activity, String levelId) {
        // app preferences
        SharedPreferences p = activity.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
        // The single-level path reads mBestScores for levelId, so a score must already be stored
        // for it. registerScore puts the score before calling. apply() writes asynchronously,
        // unlike commitPreferenceInt and commitPreferenceBoolean.
        SharedPreferences.Editor editor = p.edit();
        // stores best scores
        if (levelId.isEmpty()) {
	        for (String key : mBestScores.keySet()) {
	            editor.putString(PREFERENCES_BEST_SCORE + key, mBestScores.get(key).toString());
	        }
        }
        else {
            editor.putString(PREFERENCES_BEST_SCORE + levelId, mBestScores.get(levelId).toString());
        }
        // commit
        editor.apply();
    }

    /**
     * Change the active override to the given values
     * @param activity Activity in which we retrieve preferences
     * @param levelId level id of game settings to override
     * @param overrideId override id of override settings used to override the setting
     */
    public void setActiveOverride(Context activity, String levelId, String overrideId) {
        // app preferences
        SharedPreferences p = activity.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        // store active override in preferences
        editor.putString(PREFERENCES_ACTIVE_OVERRIDE + levelId, overrideId);
        // The in-memory map is updated together with the preference, so getActiveOverride sees the
        // new value without reloading.
        mActiveOverrides.put(levelId, overrideId);
        // commit
        editor.apply();
    }

    /**
     * Gets the active override for the given level
     * @param levelId level id of game settings
     * @return the selected override matching the given level
     */
    public String getActiveOverride(String levelId) {
        return mActiveOverrides.get(levelId);
    }

    /**
     * Clear best scores
     * @param activity Activity in which we retrieve preferences
     */
    public void clearBestScores(Context activity) {
        // Only keys currently held in mBestScores are removed from preferences.
        SharedPreferences p = activity.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        // clear best scores
        for (String key : mBestScores.keySet()) {
            editor.remove(PREFERENCES_BEST_SCORE + key);
        }
        editor.apply();
        // The map is cleared after the loop, because the loop takes the preference keys to remove
        // from it.
        mBestScores.clear();
    }

    /**
     * Load ourSettings data, configuration, values, etc
     * @param activity current activity context to retrieve static preferences
     */
    public void load(Context activity) {
        // check that configuration has not been already initialized
        if (mBestScores.isEmpty()) {
            // load overrides
            GameSettingsOverrides.loadAllOverrides(activity);
            // load levels
            loadLevels(activity);
            // load preferences
            SharedPreferences p = activity.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
            // best scores
            Map<String,?> preferences = p.getAll();
            // Best scores and active overrides are stored under prefixed keys, one per level. For
            // example, "best.1.2" yields level "1.2", and "override.1.2" also yields level "1.2".
            for(String key : preferences.keySet()) {
                if (key.startsWith(PREFERENCES_BEST_SCORE)) {
                    GameScoring.Lite scoring =
                            new GameScoring.Lite(p.getString(key, ""));
                    mBestScores.put(key.replace(PREFERENCES_BEST_SCORE, ""), scoring);
                }
                else if (key.startsWith(PREFERENCES_ACTIVE_OVERRIDE)) {
                    String overrideId = p.getString(key, "");
                    String levelId = key.replace(PREFERENCES_ACTIVE_OVERRIDE, "");
                    // store active override
                    mActiveOverrides.put(levelId, overrideId);
                }
            }
            // load other options
            mTuning = p.getInt(PREFERENCES_TUNING, 0);
            // Each default here matches the field initializer and the reset in clear(), so a
            // missing key behaves like a fresh install.
            mInstrumentTonality = p.getInt(PREFERENCES_INSTRUMENT_TONALITY, 0);
            mNoteByNote = p.getBoolean(PREFERENCES_NOTE_BY_NOTE, true);
            mMicrophoneMuted = p.getBoolean(PREFERENCES_MICROPHONE_MUTED, false);
            mNoteNames = p.getInt(PREFERENCES_NOTE_NAMES, MusicEngine.NoteNames.C_D_E_F_G.ordinal());
            mVoiceDescription = p.getBoolean(PREFERENCES_VOICE_DESCRIPTION, true);
            // The stored int is mFactor rather than an ordinal. Values that no longer match fall
            // back to ShortPause.
            mPhrasePauseFactor = PauseFactor.get(
                    p.getInt(PREFERENCES_PHRASE_PAUSE_FACTOR, DEFAULT_PHRASE_PAUSE_FACTOR.mFactor));
            // The theme is stored as its ordinal and is pushed into SoundTheme straight away, so
            // notifications use it before any settings screen opens.
            mSoundNotifications = SoundTheme.Theme.values()[p.getInt(
                    PREFERENCES_SOUND_NOTIFICATIONS, SoundTheme.Theme.Default.ordinal())];
			SoundTheme.setTheme(mSoundNotifications);
            // This stored ordinal indexes HearAnswerMode.values(), so it must be a valid index
            // there.
            mHearAnswerMode = HearAnswerMode.values()[p.getInt(
                    PREFERENCES_HEAR_ANSWER_MODE, HearAnswerMode.IfDifferent.ordinal())];
			// This must run after loadLevels, because applyNoteNamesOnLevels writes into the
			// levels indexed by it.
			MusicEngine.setNoteNames(MusicEngine.NoteNames.values()[mNoteNames]);
			applyNoteNamesOnLevels();
			
            // A missing key reads as false, meaning the tutorial has not been shown yet.
            mTutorials.put(TUTORIAL_WELCOME, p.getBoolean(PREFERENCES_TUTORIAL_WELCOME, false));
            mTutorials.put(TUTORIAL_ADJUST, p.getBoolean(PREFERENCES_TUTORIAL_ADJUST, false));
            mTutorials.put(TUTORIAL_DICTATION, p.getBoolean(PREFERENCES_TUTORIAL_DICTATION, false));
            mTutorials.put(TUTORIAL_SING, p.getBoolean(PREFERENCES_TUTORIAL_SING, false));
            mTutorials.put(TUTORIAL_PRACTICE, p.getBoolean(PREFERENCES_TUTORIAL_PRACTICE, false));
            mTutorials.put(TUTORIAL_LEVEL_UI, p.getBoolean(PREFERENCES_TUTORIAL_LEVEL_UI, false));
            mTutorials.put(TUTORIAL_GAME_UI, p.getBoolean(PREFERENCES_TUTORIAL_GAME_UI, false));

			// some overall stats
			mNbOfGamesPlayed = p.getInt(PREFERENCES_NB_OF_GAMES_PLAYED, 0);
			mNbOfNotesGuessed = p.getInt(PREFERENCES_NB_OF_NOTES_GUESSED, 0);
			mNbOfNotesTotal = p.getInt(PREFERENCES_NB_OF_NOTES_TOTAL, 0);
			mHasRated = p.getBoolean(PREFERENCES_HAS_RATED, false);
			mHasAsked = p.getBoolean(PREFERENCES_HAS_ASKED, false);
        }
    }

	/**
	 * Levels "1.1" to "1.6" must exist in the loaded levels. Any naming other than C_D_E_F_G gets
	 * the Do/Re/Mi wording.
	 */
	private void applyNoteNamesOnLevels() {
		MusicEngine.NoteNames n = MusicEngine.NoteNames.values()[mNoteNames];
		mLevels.get("1.1").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"A simple dictation using only C, D and E." :
				"A simple dictation using only Do, Re and Mi.";
		mLevels.get("1.2").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"Now a dictation with C, D, E and G." :
				"Now a dictation with Do, Re, Mi and Sol.";
		mLevels.get("1.3").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"A dictation with the 5 first notes of the C major scale: C, D, E, F, G." :
				"A dictation with the 5 first notes of the Do major scale: Do, Re, Mi, Fa, Sol.";
		mLevels.get("1.4").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"A dictation with the notes of the C major triad: C, E, G and C (+8ve)." :
				"A dictation with the notes of the Do major triad: Do, Mi, Sol and Do (+8ve).";
		mLevels.get("1.5").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"A dictation with the full pentatonic C major scale: C, D, E, G, A, C (+8ve)." :
				"A dictation with the full pentatonic Do major scale: Do, Re, Mi, Sol, La, Do (+8ve).";
		mLevels.get("1.6").mDescription = n == MusicEngine.NoteNames.C_D_E_F_G ?
				"There you go: a dictation with the full C major scale: C, D, E, F, G, A, B, C (+8ve)." :
				"There you go: a dictation with the full Do major scale: Do, Re, Mi, Fa, Sol, La, Si, Do (+8ve).";
	}

	public void setTuning(int t, Context context) {
		mTuning = t;
		commitPreferenceInt(t, PREFERENCES_TUNING, context);
	}

	/**
	 * These are running totals across all games. Each total is written with its own synchronous
	 * commit. For example, playing 7 of 10 notes adds 1 game, 7 guessed notes and 10 total notes.
	 */
	public void newGamePlayed(int guessedNotes, int totalNotes, Context context) {
		mNbOfGamesPlayed++;
		mNbOfNotesGuessed += guessedNotes;
		mNbOfNotesTotal += totalNotes;
		commitPreferenceInt(mNbOfGamesPlayed, PREFERENCES_NB_OF_GAMES_PLAYED, context);
		commitPreferenceInt(mNbOfNotesGuessed, PREFERENCES_NB_OF_NOTES_GUESSED, context);
		commitPreferenceInt(mNbOfNotesTotal, PREFERENCES_NB_OF_NOTES_TOTAL, context);
	}

	public boolean hasRated() {
		return mHasRated;
	}

	public void setAlreadyRated(Context c) {
		mHasRated = true;
		commitPreferenceBoolean(true, PREFERENCES_HAS_RATED, c);
	}

	public boolean hasAsked() {
		return mHasAsked;
	}

	public void setAlreadyAsked(Context c) {
		mHasAsked = true;
		commitPreferenceBoolean(true, PREFERENCES_HAS_ASKED, c);
	}

	public int getNbOfGamesPlayed() {
		return mNbOfGamesPlayed;
	}

	public int getNbOfNotesGuessed() {
		return mNbOfNotesGuessed;
	}

	public int getNbOfNotesTotal() {
		return mNbOfNotesTotal;
	}

	public void setInstrumentTonality(int t, Context context) {
		mInstrumentTonality = t;
		commitPreferenceInt(t, PREFERENCES_INSTRUMENT_TONALITY, context);
	}

	public void setSoundTheme(SoundTheme.Theme t, Context context) {
		SoundTheme.setTheme(t);
		mSoundNotifications = t;
		// Ordinals are stored, so the order of Theme constants is part of the saved format.
		commitPreferenceInt(t.ordinal(), PREFERENCES_SOUND_NOTIFICATIONS, context);
	}

    public void setHearAnswerMode(HearAnswerMode m, Context context) {
        mHearAnswerMode = m;
        // Ordinals are stored, so the order of HearAnswerMode constants is part of the saved
        // format.
        commitPreferenceInt(m.ordinal(), PREFERENCES_HEAR_ANSWER_MODE, context);
    }

	public void setNoteByNotePractice(boolean v, Context context) {
		mNoteByNote = v;
		commitPreferenceBoolean(v, PREFERENCES_NOTE_BY_NOTE, context);
	}

    public void setMicrophoneMuted(boolean v, Context context) {
        mMicrophoneMuted = v;
        commitPreferenceBoolean(v, PREFERENCES_MICROPHONE_MUTED, context);
    }

	public void setVoiceDescription(boolean on, Context context) {
		mVoiceDescription = on;
		commitPreferenceBoolean(on, PREFERENCES_VOICE_DESCRIPTION, context);
	}

	/**
	 * commit() writes synchronously, so the value is on disk when this returns.
	 */
	private void commitPreferenceInt(int value, String key, Context context) {
		SharedPreferences p = context.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void commitPreferenceBoolean(boolean value, String key, Context context) {
		SharedPreferences p = context.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private void loadLevels(Context context) {
		// On an XMLException the stack trace is printed, and the lists keep their previous values,
		// which are null on the first load.
		InputStream stream = context.getResources().openRawResource(R.raw.levels);
		try {
			LevelLoader levelLoader = new LevelLoader();
			levelLoader.load(stream);
			mLevelList = levelLoader.getLevels();
			mStageList = levelLoader.getStages();
			// index levels by id
			for (GameSettings l : mLevelList) { mLevels.put(l.mId, l); }
            // index stages by id
            for (StageSettings s : mStageList) { mStages.put(s.mId, s); }
		} catch (LevelLoader.XMLException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tells if the given level is unlocked (has complete his unlock condition or no need to)
	 * @param level level to check
	 * @return true if level is unlocked, or false if not
	 */
	public boolean isUnlocked(GameSettings level) {
		// A null level is locked, and a level without a condition is unlocked. Otherwise any
		// single successful condition level unlocks it. For example, with conditions {"1.1","1.2"}
		// and only "1.2" succeeded, it is unlocked. An empty condition array stays locked.
		boolean res = true;
		if (level != null) {
			// unlocked as soon as one of the condition levels has been succeeded
			if (level.mUnlockCondition != null) {
				res = false;
				for (int i = 0; i < level.mUnlockCondition.length; i++) {
					GameScoring.Lite conditionBestScore = mBestScores.get(level.mUnlockCondition[i]);
					res |= conditionBestScore != null && conditionBestScore.isSuccess();					
				}
			}
		}
		else { res = false; }
		return res;
	}
	
	/**
	 * The order matters here. Preferences and in-memory values are reset first. Emptying
	 * mBestScores lets load() pass its guard and rerun, which reapplies the theme and note names
	 * and refills the tutorials as not shown. The stats are zeroed last.
	 */
	public void clear(Context context) {
		// clear preferences
		SharedPreferences p = context.getSharedPreferences(GameConfiguration.PREFERENCES_ID, Context.MODE_PRIVATE);
		p.edit().clear().commit();
		// clear overrides
		GameSettingsOverrides.clearPreferences(context);
		// clear settings
		GameSettings.clearPreferences(context);
		// clear cached scores
		mBestScores.clear();
		mActiveOverrides.clear();
		mTuning = 0;
		mInstrumentTonality = 0;
		mNoteByNote = true;
		mMicrophoneMuted = false;
        mPhrasePauseFactor = DEFAULT_PHRASE_PAUSE_FACTOR;
		mSoundNotifications = SoundTheme.Theme.Default;
		SoundTheme.setTheme(mSoundNotifications);
		mHearAnswerMode = HearAnswerMode.IfDifferent;
		mVoiceDescription = true;
		mNoteNames = MusicEngine.NoteNames.C_D_E_F_G.ordinal();
		mTutorials.clear();
		// load this again
		load(context);
		// reset stats
		mNbOfGamesPlayed = 0;
		mNbOfNotesGuessed = 0;
		mNbOfNotesTotal = 0;
		mHasRated = false;
		mHasAsked = false;
	}

	/**
	 * Get all the stages of this software
	 * @return all the stages
	 */
	public List<StageSettings> getStages() {
		return mStageList;
	}

	/**
	 * Tells if the given stage is unlocked
	 * @param settings Stage to check
	 * @return true if stage is unlocked, or false if not
	 */
	public boolean isUnlocked(StageSettings settings) {
		// by default if first level is unlocked, stage is unlocked
		return isUnlocked(settings.mLevels.get(0));
	}

	/**
	 * Gets the next level to the one given by parameter
	 * @param level given level used as a reference
	 * @return the next level in the level order, or null if there is none
	 */
	public GameSettings getNextLevel(GameSettings level) {
		// indexOf returns -1 for a level not in the list, so the result is then the first level.
		// The last level gives null.
		int nextIndex = mLevelList.indexOf(level) + 1;
		return nextIndex < mLevelList.size() ? mLevelList.get(nextIndex) : null;
	}

    /**
     * Is note by note practice enabled ?
     * @return note by note practice mode
     */
    public boolean isNoteByNotePractice() {
        return mNoteByNote;
    }

    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

	public boolean isVoiceDescriptionActive() {
		return mVoiceDescription;
	}

	/**
	 * Clear all tutorials messages
	 * @param context
	 */
	public void clearTutorials(Context context) {
		mTutorials.clear();
		for (int i = 0; i < mTutorialPreferences.length; i++) {
			commitPreferenceBoolean(false, mTutorialPreferences[i], context);
		}
	}

	/**
	 * Display the given tutorial message to user
	 * @param key tutorial key
	 * @param context activity, as context, to run
	 * @param tutorialShown callback to run after tutorial has been displayed
	 */
	public void showTutorial(final int key, final Context context, final Runnable tutorialShown) {
		// A key never seen, or recorded as false, counts as not shown. Otherwise the callback runs
		// at once, without a dialog.
		if (!mTutorials.containsKey(key) || !mTutorials.get(key)) {
			mTutorials.put(key, true);
			// mTutorialPreferences is indexed by the TUTORIAL_ key values. Its entry order has to
			// follow those values: welcome 0, practice 1, adjust 2, dictation 3, sing 4, level UI
			// 5, game UI 6.
			commitPreferenceBoolean(true, mTutorialPreferences[key], context);
			// The tutorial is marked as shown and persisted before the dialog opens. It is
			// therefore not offered again, even if the dialog is dismissed at once.
			showHelp(key, context, tutorialShown);
		}
		else {
			tutorialShown.run();
		}
	}

	private void showHelp(
			final int key, final Context context, final Runnable tutorialShown) {
		int resourceId = -1;
		int titleId = -1;
		// Keys 0 to 4 show a string message, while the two UI keys show an inflated layout
		// instead.
		switch (key) {
		case TUTORIAL_WELCOME :
			resourceId = R.string.tutorial_welcome_text;
			titleId = R.string.tutorial_welcome_title;
			break;
		case TUTORIAL_ADJUST :
			resourceId = R.string.tutorial_adjust_text;
			titleId = R.string.tutorial_adjust_title;
			break;
		case TUTORIAL_DICTATION :
			resourceId = R.string.tutorial_dictation_text;
			titleId = R.string.tutorial_dictation_title;
			break;
		case TUTORIAL_SING :
			resourceId = R.string.tutorial_sing_text;
			titleId = R.string.tutorial_sing_title;
			break;
		case TUTORIAL_PRACTICE :
			resourceId = R.string.tutorial_practice_text;
			titleId = R.string.tutorial_practice_title;
			break;
		case TUTORIAL_LEVEL_UI:
			resourceId = R.layout.layout_help_level;
			titleId = R.string.tutorial_level_ui_title;
			break;
		case TUTORIAL_GAME_UI:
			resourceId = R.layout.layout_help_game;
			titleId = R.string.tutorial_game_ui_title;
			break;
		}
		// setup popup and show it
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (key) {
		case TUTORIAL_WELCOME :
		case TUTORIAL_ADJUST :
		case TUTORIAL_PRACTICE :
		case TUTORIAL_DICTATION :
		case TUTORIAL_SING :
			builder.setMessage(resourceId);
			break;
		case TUTORIAL_LEVEL_UI:
		case TUTORIAL_GAME_UI:
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(resourceId, null);
			builder.setView(v);
			break;
		}
		builder.setPositiveButton("Ok", null).setCancelable(true).setTitle(titleId);
		AlertDialog d = builder.create();
		// The dismiss listener fires on Ok, back or touching outside, because the dialog is
		// cancelable. The callback therefore runs however the dialog closes.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				tutorialShown.run();
			}
		});
		d.show();
	}

	public int getNoteNames() {
		return mNoteNames;
	}

	public void setNoteNames(int n, Context context) {
		mNoteNames = n;
		commitPreferenceInt(n, PREFERENCES_NOTE_NAMES, context);
		// n is a NoteNames ordinal and has to index NoteNames.values(). The level descriptions are
		// rewritten so they match the new naming.
		MusicEngine.setNoteNames(MusicEngine.NoteNames.values()[n]);
		applyNoteNamesOnLevels();
	}

    public PauseFactor getPhrasePauseFactor() {
        return mPhrasePauseFactor;
    }

    public void setPhrasePauseFactor(PauseFactor n, Context context) {
        mPhrasePauseFactor = n;
        // mFactor is stored rather than the ordinal, matching how load() reads it through
        // PauseFactor.get.
        commitPreferenceInt(n.mFactor, PREFERENCES_PHRASE_PAUSE_FACTOR, context);
    }

	public static void rateTheApp(Context c) {
		// The app is marked as rated before the store is opened, so this is recorded even if no
		// store can be launched.
		GameConfiguration.getInstance().setAlreadyRated(c);
		final String appPackageName = c.getPackageName();
		try {
			c.startActivity(new Intent(
					Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			// If nothing handles the market: scheme, the same listing opens through the web store
			// page.
			c.startActivity(new Intent(
					Intent.ACTION_VIEW, Uri.parse(
							"https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public static final String EMAIL = "feedback@mail.example";
	public static void sendFeedback(Context c) {
		// Sending feedback also sets hasRated, so anything checking hasRated() treats feedback
		// like a rating.
		GameConfiguration.getInstance().setAlreadyRated(c);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", EMAIL, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		// A chooser lets the user pick a mail app for the mailto: intent.
		c.startActivity(Intent.createChooser(emailIntent, "Send feedback email..."));
	}
}
