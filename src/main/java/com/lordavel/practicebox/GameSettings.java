/*
 * Holds every setting of a training session, builds sessions from one another, and edits the
 * settings through their string forms. The material string ("Kind:Name") and the degree string
 * ("degrees/moveWeights/noteWeights") are parsed by parseMaterial into the int arrays mMaterial,
 * mDegrees, mDegreesWeights and mDegreesMoveWeights. The pattern generators decide the game Type
 * and MaterialType in commonLoad. load() does the full parse. loadLite(), which the copy
 * constructor runs, only builds the scale and the types. The setters edit string forms in place,
 * so the arrays and types stay stale until load() or loadLite() runs again.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This config object is used to configure all aspects of a training session.
 *
 */
public class GameSettings {

    /**
     * Only a material string whose kind before the first ':' equals this yields a parsed scale;
     * any other kind makes parseMaterialOnly return null, and parseMaterial then returns null.
     */
    private static final String XML_VALUE_SCALE = "Scale";

    public static final int DEFAULT_MATERIAL[] = null;
    public static final String DEFAULT_MATERIAL_STRING = "Scale:Major";
    public static final String DEFAULT_DEGREE_STRING = "";
    public static final int DEFAULT_DEGREES[] = null;
    public static final int[] DEFAULT_DEGREES_WEIGHT = null;
    public static final int[] DEFAULT_DEGREES_MOVE_WEIGHT = null;
    public static final String[] DEFAULT_UNLOCK_CONDITION = null; // no condition
    public static final PatternGenerator DEFAULT_PATTERN = null;
    public static final PatternSequenceGenerator DEFAULT_MATERIAL_PATTERN = null;
    public static final PatternGenerator DEFAULT_TRANSPOSITION_PATTERN = null;
    public static final int DEFAULT_BPM = 60;
    public static final int DEFAULT_NB_OF_NOTES = 4;
    public static final int DEFAULT_BASE_NOTE = 6000;
    public static final int DEFAULT_TRANSPOSE_PERIOD = 0;
    public static final int DEFAULT_TRANSPOSE_INTERVAL = 0;
    public static final int DEFAULT_NB_OF_PHRASES = 4;
    public static final int DEFAULT_WINNING_PERCENT = 70;
    public static final float DEFAULT_ANSWER_TIME_FACTOR = 1.0f;
    public static final boolean DEFAULT_PRACTICE_MODE = false;
    public static final boolean DEFAULT_SHOW_FIRST_NOTE = false;
    public static final int DEFAULT_BONUS_BPM_INCREMENT = 5;
    public static final float DEFAULT_BONUS_NOTE_FACTOR = 0.5f;
    public static final int DEFAULT_BONUS_NB_OF_PHRASES = 4;
    public static final int DEFAULT_BONUS_WINNING_PERCENT = 80;
    public static final String DEFAULT_ID = "0";
    public static final String DEFAULT_TITLE = "Playground";
    public static final String DEFAULT_DESCRIPTION = "";

    /**
     * toString prints "No bonus" when mBonusWinningPercent equals this value; it lies outside the
     * 0..100 range that isValid accepts for a winning percent.
     */
    public static final int NO_BONUS_PERCENT = 110;

    /**
     * The only non-positive phrase count isValid accepts; getPracticeCopy sets it.
     */
    public static final int INFINITE_PHRASES = -1;
    /**
     * getStandardDegrees treats this name exactly like an empty degree string and swaps in its
     * default degree pattern.
     */
    public static final String STD_ONE_OCTAVE = "One_octave";
    public static final int TRANSPOSE_INTERVAL_ALEATORY = 777;

    public int mBPM = DEFAULT_BPM;
    public int mNbOfNotes = DEFAULT_NB_OF_NOTES;
    public int mBaseNote = DEFAULT_BASE_NOTE;
    public int mTransposePeriod = DEFAULT_TRANSPOSE_PERIOD;
    public int mTransposeInterval = DEFAULT_TRANSPOSE_INTERVAL;
    public int mNbOfPhrases = DEFAULT_NB_OF_PHRASES;
    public int mWinningPercent = DEFAULT_WINNING_PERCENT;
    /**
     * Form "Kind:Name", optionally followed by "/..."; only the part before the first '/' is
     * parsed, e.g. "Scale:Major" gives kind "Scale" and scale name "Major".
     */
    public String mMaterialString = DEFAULT_MATERIAL_STRING;
    public int[] mMaterial;
    /**
     * Up to three '/'-separated segments: degree selection, move weights, note weights; either
     * weight segment may be empty, as in "A//W".
     */
    public String mDegreeString = DEFAULT_DEGREE_STRING;
    public int[] mDegrees;
    /**
     * One weight per selected degree, aligned with mDegrees; stays null unless the third
     * degree-string segment is present and load() has run.
     */
    public int[] mDegreesWeights = DEFAULT_DEGREES_WEIGHT;
    /**
     * Indexed by move size in steps (index 0 is a repeated note), sized like mDegrees; null when
     * no move-weight segment is given.
     */
    public int[] mDegreesMoveWeights = DEFAULT_DEGREES_MOVE_WEIGHT;
    public float mAnswerTimeFactor = DEFAULT_ANSWER_TIME_FACTOR;
    public boolean mShowFirstNote = DEFAULT_SHOW_FIRST_NOTE;
    public PatternSequenceGenerator mMaterialPatterns = DEFAULT_MATERIAL_PATTERN; // by default no degree patterns
    public PatternGenerator mPatterns = DEFAULT_PATTERN; // by default no patterns
    public PatternGenerator mTranspositionPatterns = DEFAULT_TRANSPOSITION_PATTERN; // by default no transpositions
    public boolean mIsPracticeMode = DEFAULT_PRACTICE_MODE;
    public int mBonusBPMIncrement = DEFAULT_BONUS_BPM_INCREMENT;
    public float mBonusNoteFactor = DEFAULT_BONUS_NOTE_FACTOR;
    public int mBonusNbOfPhrases = DEFAULT_BONUS_NB_OF_PHRASES;
    public int mBonusWinningPercent = DEFAULT_BONUS_WINNING_PERCENT;
    public String mDescription = DEFAULT_DESCRIPTION;
    public String mId = DEFAULT_ID;
    public String mTitle = DEFAULT_TITLE;
    public String[] mUnlockCondition = DEFAULT_UNLOCK_CONDITION;
    public static final String PREFERENCES_ID = "com.lordavel.practicebox.GameSettings";

    /**
     * getPracticeCopy stores Infinite.ordinal() as the answer time factor, so the constant order
     * matters: moving Infinite from first place changes that factor from 0.
     */
    public static enum AnswerTime {Infinite, Quick, Medium, MediumSlow, Slow;

        @Override
        public String toString() {
            // Only MediumSlow gets a display label different from its constant name.
            String res;
            switch( this ) {
                case MediumSlow:
                    res = "Medium-slow";
                    break;
                default:
                    res = name();
                    break;
            }
            return res;
        }
    }

    /**
     * Each constant carries a weight pattern of "degree=weight" entries; the last entry "r=n"
     * gives the weight of every degree not listed.
     */
    public static enum NoteWeight {

        Tonal("{1=2,3=2,5=2,r=1}"),
        Random("{r=1}"),
        Fundamental_more_frequent("{1=3,r=1}"),
        Augmented_triad_for_whole_tone("{1=2,3=2,5=2,r=1}"),
        Diminished_triad("{1=2,3=2,5=2,7=2,r=1}"),
        Augmented_triad_for_altered("{1=2,4=2,6=2,r=1}"),
        Major_triad_for_inv_dim("{1=2,4=2,6=2,r=1}"),
        Major_triad_for_chromatic("{1=3,5=3,8=3,r=1}"),
        Triad_very_frequent("{1=4,3=2,5=4,r=1}");

        String mValue;

        public String getValue() {
            return mValue;
        }

        NoteWeight(String aValue) {
            mValue = aValue;
        }

        /**
         * Matches the display text from toString, not name(); unknown text falls back to Random.
         * getStandardWeight instead matches name(), so the two lookups take different inputs.
         */
        static NoteWeight getEnum(String enumToString) {
            for (NoteWeight e : NoteWeight.values()) {
                if (e.toString().equals(enumToString))
                    return e;
            }
            return Random;
        }

        @Override
        public String toString() {
            return (this == Random) ? "Even: all notes are as likely to occur." : name().replace("_", " ");
        }
    }

    /**
     * Each constant carries "steps=weight" entries for melodic moves; the trailing "r=0" leaves
     * every unlisted move size at weight 0, except Random, which weights all sizes 1.
     */
    public static enum MoveWeight {
        Super_linear("{1=5,2=1,r=0}"),
        Linear("{1=5,2=2,r=0}"),
        Mostly_linear("{1=6,2=3,3=1,r=0}"),
        A_bit_open("{1=5,2=3,3=1,4=1,r=0}"),
        Open("{1=6,2=4,3=2,4=2,5=1,r=0}"),
        Very_open("{1=7,2=5,3=3,4=3,5=2,6=1,7=1,r=0}"),
        Random("{r=1}");

        String mValue;

        public String getValue() {
            return mValue;
        }

        MoveWeight(String aValue) {
            mValue = aValue;
        }

        /**
         * Matches the display text (underscores turned into spaces); unknown text yields Random.
         */
        static MoveWeight getEnum(String enumToString) {
            for (MoveWeight e : MoveWeight.values()) {
                if (e.toString().equals(enumToString))
                    return e;
            }
            return Random;
        }

        @Override
        public String toString() {
            return name().replace("_", " ");
        }
    }

    /**
     * Not stored directly: commonLoad derives it from which pattern generators are present.
     */
    public static enum Type {Dictation, Sing, Recognize}

    public static enum Prefix {
        None, Prefix, Suffix, Both;

        @Override
        public String toString() {
            // Display labels for the settings UI; None falls into the default branch and shows
            // "Never".
            String res;
            switch (this) {
                case Prefix:
                    res = "Before";
                    break;
                case Suffix:
                    res = "After";
                    break;
                case Both:
                    res = "Before & After";
                    break;
                default:
                    res = "Never";
                    break;
            }
            return res;
        }
    }

    public static enum MaterialType {Note, Chord, Scale, Chord_Progression, Interval;

        @Override
        public String toString() {
            return name().replace("_", " ");
        }
    }


    /**
     * Temporary holder for parseMaterial's results; load() copies each array into the public field
     * of the same name.
     */
    private static class Material {
        int[] mMaterial;
        int[] mDegrees;
        int[] mDegreesWeights = null;
        int[] mDegreesMoveWeights = null;
    }

    private Type mType;
    private MaterialType mMaterialType;

    /**
     * Cache from scale length (1..12) to every degree name for that length, filled on first use by
     * getAllDegreesStringArray.
     */
    static private Map<Integer, String[]> sAllPossibleDegrees = null;

    public static String[] getAllDegreesStringArray(int nbOfScaleDegrees) {
        // Fills the cache for all 12 lengths at once; any length outside 1..12 then gets null from
        // the map.
        if (sAllPossibleDegrees == null) {
            sAllPossibleDegrees = new HashMap<Integer, String[]>();
            // lazy loading: create array:
            for (int i = 1; i <= 12; i++) {
                // Six entries per scale degree, e.g. 42 names for a 7-note scale, each produced by
                // MusicEngine.AbsoluteDegree.createFromInt(u, i, -2).
                String[] allDegrees = new String[6 * i];
                for (int u = 0; u < allDegrees.length; u++) {
                    allDegrees[u] = MusicEngine.AbsoluteDegree.createFromInt(u, i, -2).toString();
                }
                sAllPossibleDegrees.put(i, allDegrees);
            }
        }
        return sAllPossibleDegrees.get(nbOfScaleDegrees);
    }


    private static Pair<String,Integer> parseEquality( String str ) {
        // "3=2" gives ("3", 2). A token without '=' throws ArrayIndexOutOfBoundsException, and a
        // non-numeric right side throws NumberFormatException.
        String[] list = str.split( "=" );
        return new Pair<String, Integer>( list[0], Integer.parseInt(list[1]) );
    }

    private static MusicEngine.Scale parseMaterialOnly( String materialString ) {
        // "Scale:Major/x" becomes "Scale:Major", then ["Scale","Major"], so Scale.valueOf("Major")
        // is returned; anything after the first '/' is ignored.
        String materialValues[] = materialString.split("/")[0].split(":");
        return materialValues[0].equals(XML_VALUE_SCALE) ? MusicEngine.Scale.valueOf(materialValues[1]) : null;
    }

    private static Material parseMaterial( String materialString, String degreeString ) {
        // Returns null for an empty or non-Scale material string, leaving load() to keep the
        // previous arrays. Otherwise it builds the scale, selects degrees from segment 0 of the
        // degree string, and fills the optional move and note weights from segments 1 and 2.
        Material res = null;
        if( !materialString.isEmpty() ) {
            MusicEngine.Scale base = parseMaterialOnly( materialString );
            if( base != null ) {
                res = new Material();
                res.mMaterial = MusicEngine.generateScale( base );
                // String.split drops trailing empty segments, so "A/M/" has length 2 and "A//W"
                // has length 3 with an empty move segment.
                String degreeStrings[] = degreeString.split("/");
                // The scale length chooses which table of degree names the degree pattern is
                // resolved against.
                MusicEngine.AbsoluteDegree degreeIds[] = getAbsoluteDegrees( degreeStrings[0], res.mMaterial.length );
                res.mDegrees = MusicEngine.getSubScale( base, degreeIds );
                if( degreeStrings.length > 1 ) { // contains move weight and possibly weights
                    String moveWeightString = degreeStrings[1];
                    String weightString = degreeStrings.length==3 ? degreeStrings[2] : "";
                    if( !moveWeightString.isEmpty() ) {
                        res.mDegreesMoveWeights = new int[res.mDegrees.length];
                        moveWeightString = getStandardMoveWeight(moveWeightString);
                        // The weight string is first expanded from a MoveWeight name, so "Linear"
                        // becomes "{1=5,2=2,r=0}". With 7 degrees and entries 1=5, 2=2, r=0, the
                        // result is [0,5,2,0,0,0,0].
                        String[] probabilisticMoveStrings = Misc.parsePatternValues(moveWeightString, null);
                        Pair<String,Integer> lastDegrees = parseEquality(probabilisticMoveStrings[probabilisticMoveStrings.length - 1]);
                        int maxIndex = 0;
                        // Only a trailing "r" entry fills a default and is excluded from the
                        // explicit loop; without one, unlisted move sizes keep the array's initial
                        // 0.
                        if (lastDegrees.first.equals("r")) {
                            Arrays.fill(res.mDegreesMoveWeights, lastDegrees.second);
                            maxIndex = 1;
                        }
                        // a move of zero steps gets no weight unless given explicitly
                        res.mDegreesMoveWeights[0] = 0;
                        // Keys here are move sizes used directly as array indexes, unlike note
                        // weights, which are keyed by degree index.
                        for (int i = 0; i < probabilisticMoveStrings.length - maxIndex; i++) {
                            Pair<String, Integer> wd = parseEquality(probabilisticMoveStrings[i]);
                            int index = Integer.parseInt(wd.first);
                            if( index < res.mDegreesMoveWeights.length ) // prevent weight out of scope
                                res.mDegreesMoveWeights[index] = wd.second;
                        }
                    }
                    if( !weightString.isEmpty() ) {
                        res.mDegreesWeights = new int[res.mDegrees.length];
                        weightString = getStandardWeight(weightString);
                        String[] probabilisticDegreeStrings = Misc.parsePatternValues(weightString, null);
                        Pair<String,Integer> lastDegrees = parseEquality(probabilisticDegreeStrings[probabilisticDegreeStrings.length - 1]);
                        int maxIndex = 0;
                        // A trailing "r=n" sets the weight of unlisted degrees to n; without it,
                        // unlisted degrees default to 1, not 0 as for moves.
                        if (lastDegrees.first.equals("r")) {
                            Arrays.fill(res.mDegreesWeights, lastDegrees.second);
                            maxIndex = 1;
                        }
                        else
                            Arrays.fill(res.mDegreesWeights, 1);
                        HashMap<Integer,Integer> degreeIndexToWeight = new HashMap<Integer,Integer>();
                        for (int i = 0; i < probabilisticDegreeStrings.length - maxIndex; i++) {
                            Pair<String, Integer> wd = parseEquality(probabilisticDegreeStrings[i]);
                            degreeIndexToWeight.put(Integer.parseInt(wd.first), wd.second);
                        }
                        // Maps by each selected degree's mIndex, not by its position. With Tonal
                        // ("{1=2,3=2,5=2,r=1}"), selected degrees whose index is 1, 3 or 5 weigh 2
                        // and all others 1. This needs degreeIds to have at least as many entries
                        // as mDegrees.
                        for( int i=0; i<res.mDegreesWeights.length; i++ ) {
                            Integer weight = degreeIndexToWeight.get(degreeIds[i].mIndex);
                            if( weight != null )
                                res.mDegreesWeights[i] = weight.intValue();
                        }
                    }
                }
            }
        }
        return res;
    }

    public static String getStandardMoveWeight( String weightStr ) {
        // Compares against name() with underscores, so "Mostly_linear" expands to its pattern; any
        // other string, such as a literal "{...}" pattern, is returned unchanged.
        MoveWeight[] weights = MoveWeight.values();
        for( MoveWeight w : weights ) {
            if( w.name().equals(weightStr) ) {
                weightStr = w.getValue();
                break;
            }
        }
        return weightStr;
    }

    public static String getStandardDegrees( String degreeString ) {
        // Empty input or STD_ONE_OCTAVE becomes the fixed default pattern; any other string passes
        // through as is.
        if( degreeString.isEmpty() || degreeString.equals(STD_ONE_OCTAVE) )
            degreeString = "{1_1>2_1}";
        return degreeString;
    }

    private static String getStandardWeight( String weightStr ) {
        // Same lookup as getStandardMoveWeight, but over NoteWeight names.
        NoteWeight[] noteWeights = NoteWeight.values();
        for( NoteWeight w : noteWeights ) {
            if( w.name().equals(weightStr) ) {
                weightStr = w.getValue();
                break;
            }
        }
        return weightStr;
    }

    public static MusicEngine.AbsoluteDegree[] getAbsoluteDegrees( String degreeString, int ofScaleLenght ) {
        // The scale length picks the cached name table given to Misc.parsePatternValues. A length
        // outside 1..12 passes null as that table.
        degreeString = getStandardDegrees(degreeString);
        // Special string: whole scale
        String[] probabilisticDegreeStrings = Misc.parsePatternValues(degreeString, getAllDegreesStringArray(ofScaleLenght));
        return MusicEngine.AbsoluteDegree.parse(probabilisticDegreeStrings);
    }


    public static GameSettings buildSettings(GameSettings base, int bonusPercent) {
        // Scales each bonus increment by bonusPercent. With defaults and bonusPercent 3: BPM
        // 60+15=75, phrases 4+12=16, notes (int)(4+1.5)=5, and the winning percent switches to the
        // bonus 80. With 0 only the copy is made.
        GameSettings res = new GameSettings(base);
        res.mWinningPercent = bonusPercent > 0 ? base.mBonusWinningPercent : res.mWinningPercent;
        // Compound assignment narrows the float sum back to int, so fractional note bonuses are
        // truncated toward zero.
        res.mNbOfNotes += bonusPercent * base.mBonusNoteFactor;
        res.mBPM += bonusPercent * base.mBonusBPMIncrement;
        res.mNbOfPhrases += bonusPercent * base.mBonusNbOfPhrases;
        return res;
    }

    /**
     * Make a shallow copy of settings. Use the two-argument constructor to get a deep copy,
     * i.e. a copy of the pattern generators as well.
     *
     * @param settings
     */

    public GameSettings(GameSettings settings) {
        // Delegates with deepCopy false, so the pattern generators are shared between both
        // objects.
        this(settings, false);
    }

    private int[] getCopy(int aa[], boolean deepCopy) {
        // Gives a new array when deepCopy is set and the array is non-null; otherwise returns the
        // same reference.
        return deepCopy && aa != null ? Arrays.copyOf(aa, aa.length) : aa;
    }

    public GameSettings(GameSettings settings, boolean deepCopy) {
        // Copies only the string forms and scalars. mMaterial is rebuilt by loadLite, while
        // mDegrees, mDegreesWeights and mDegreesMoveWeights stay at their initial values until
        // load() is called on the copy.
        mBPM = settings.mBPM;
        mNbOfNotes = settings.mNbOfNotes;
        mBaseNote = settings.mBaseNote;
        mTransposePeriod = settings.mTransposePeriod;
        mTransposeInterval = settings.mTransposeInterval;
        mNbOfPhrases = settings.mNbOfPhrases;
        mWinningPercent = settings.mWinningPercent;
        mMaterialString = settings.mMaterialString;
        mDegreeString = settings.mDegreeString;
        mAnswerTimeFactor = settings.mAnswerTimeFactor;
        mShowFirstNote = settings.mShowFirstNote;
        // With deepCopy, each non-null generator is rebuilt through its copy constructor, so
        // pattern edits on the copy do not reach the source.
        mMaterialPatterns = !deepCopy || settings.mMaterialPatterns == null ? settings.mMaterialPatterns : new PatternSequenceGenerator(settings.mMaterialPatterns);
        mPatterns = !deepCopy || settings.mPatterns == null ? settings.mPatterns : new PatternGenerator(settings.mPatterns);
        mTranspositionPatterns = !deepCopy || settings.mTranspositionPatterns == null ? settings.mTranspositionPatterns : new PatternGenerator(settings.mTranspositionPatterns);
        mIsPracticeMode = settings.mIsPracticeMode;
        mBonusBPMIncrement = settings.mBonusBPMIncrement;
        mBonusNoteFactor = settings.mBonusNoteFactor;
        mBonusNbOfPhrases = settings.mBonusNbOfPhrases;
        mBonusWinningPercent = settings.mBonusWinningPercent;
        mDescription = settings.mDescription;
        mId = settings.mId;
        mTitle = settings.mTitle;
        // The unlock-condition array is shared by reference even in a deep copy.
        mUnlockCondition = settings.mUnlockCondition;
        // Recomputes mType and mMaterialType, which are not copied from the source.
        loadLite();
    }


    public GameSettings() {
    }


    public int notePeriod() {
        // Milliseconds per beat: 60 bpm gives 1000 and 90 bpm gives round(666.67)=667. A BPM of 0
        // yields Integer.MAX_VALUE through Math.round of infinity.
        return  Math.round( 60 * 1000.0f / mBPM );
    }

    public int getBaseNoteHT() {
        return MusicEngine.centsToHT(mBaseNote);
    }

    public Type getType() {
        return mType;
    }

    public MaterialType getMaterialType() {
        return mMaterialType;
    }


    public String getMaterialString() {
        // Returns "" for Dictation, and also before load()/loadLite() has set mType, because
        // getType() is then null.
        Type type = getType();
        String res = "";
        if( type == Type.Sing || type == Type.Recognize ) {
            PatternGenerator generator = type == Type.Sing ? mPatterns : mMaterialPatterns;
            // Takes the representation up to the first '.', then the second ':'-separated field,
            // so "Kind:Value.Rest" yields "Value".
            res = generator.getStringRepresentation().split("\\.")[0].split(":")[1];
        }
        return res;
    }

    /**
     * Checks if the settings represent a valid and consistent game.
     *
     * @return true iff the game is valid
     */
    public boolean isValid() {
        boolean res = true;
        res &= !mId.isEmpty();
        res &= mNbOfNotes > 0;
        // Practice copies pass this check through the INFINITE_PHRASES exception.
        res &= mNbOfPhrases > 0 || mNbOfPhrases == INFINITE_PHRASES;
        res &= mBPM > 0;
        res &= mBaseNote >= 0;
        res &= mMaterialString != null && !mMaterialString.isEmpty();
        res &= mWinningPercent >= 0 && mWinningPercent <= 100;
        res &= mAnswerTimeFactor >= 0;
        return res;
    }

    @Override
    public String toString() {
        // Each element is one summary field. The transpose detail appears only when
        // mTransposePeriod is positive, and the bonus line is replaced by "No bonus" when the
        // bonus percent is NO_BONUS_PERCENT.
        String[] res = {
                mId,
                (mIsPracticeMode ? "[Practice] " : "") + mTitle + " : " + mDescription,
                mUnlockCondition != null ? "lockedBy " + Arrays.toString(mUnlockCondition) : "unlocked",
                String.format("%d x %d notes at %d bpm %s", mNbOfPhrases, mNbOfNotes, mBPM, mShowFirstNote ? "(Show first)" : ""),
                String.format("Base: %d%s",mBaseNote, mTransposePeriod>0 ? String.format(" (transpose %d each %d", mTransposeInterval, mTransposePeriod  ) : "" ),
                String.format("Material: %s%s%s", mMaterialString, mDegreeString != null ? "; degrees=" + mDegreeString : "", mMaterialPatterns != null ? " with pattern: " + mMaterialPatterns.getStringRepresentation() : ""),
                String.format("Win: %d %%", mWinningPercent ),
                String.format("ATF: %.1f", mAnswerTimeFactor),
                String.format("Transformation=P:%s / T:%s", mPatterns != null ? mPatterns : "-", mTranspositionPatterns != null ? mTranspositionPatterns : "-"),
                mBonusWinningPercent == NO_BONUS_PERCENT ? "No bonus" :
                        String.format("Bonus: bpm +%d, note + %.1f, %d phrases, win %d %%",
                                mBonusBPMIncrement, mBonusNoteFactor, mBonusNbOfPhrases, mBonusWinningPercent)
        };
        // Arrays.toString joins the fields as "[a, b, ...]".
        return Arrays.toString(res);
    }

    public static void clearPreferences(Context context) {
        // Removes every entry of the preferences file named PREFERENCES_ID; commit() writes
        // synchronously before returning.
        context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE)
                .edit()
                .clear().commit();
    }

    /**
     * Test equality with other settings. Note that equality means
     * - same class
     * - same Id
     *
     * @param other
     * @return true iff both objects shall be considered the same.
     */
    @Override
    public boolean equals(Object other) {
        // Settings with equal ids compare equal even when every other field differs, such as a
        // bonus version from buildSettings.
        return other != null && other.getClass() == getClass() && ((GameSettings) other).mId.equals(mId);
    }

    public String levelNumber() {
        // Returns the part after the first '.', e.g. "3.12" gives "12". An id without a dot, such
        // as DEFAULT_ID "0", throws ArrayIndexOutOfBoundsException.
        return mId.split("\\.")[1];
    }

    /**
     * Parse data to make all members ready to go.
     */
    public void load() {
        // Generators are loaded before commonLoad reads their string representations and
        // emptiness.
        if (mMaterialPatterns != null)
            mMaterialPatterns.load();
        if (mPatterns != null)
            mPatterns.load();
        if (mTranspositionPatterns != null)
            mTranspositionPatterns.load();

        Material mat = parseMaterial(mMaterialString, mDegreeString);
        // A null result (non-Scale or empty material) leaves the previous arrays in place rather
        // than clearing them.
        if (mat != null) {
            mMaterial = mat.mMaterial;
            mDegrees = mat.mDegrees;
            mDegreesWeights = mat.mDegreesWeights;
            mDegreesMoveWeights = mat.mDegreesMoveWeights;
        }
        commonLoad();
    }

    private void commonLoad() {
        // A non-null mPatterns makes the game Sing even when material patterns also exist;
        // Recognize requires non-empty material patterns and no mPatterns.
        if (mPatterns == null && (mMaterialPatterns == null || mMaterialPatterns.isEmpty()))
            mType = Type.Dictation;
        else {
            if (mPatterns != null)
                mType = Type.Sing;
            else
                mType = Type.Recognize;
        }

        // identify materialType
        mMaterialType = MaterialType.Note;
        // Reached only for Sing or Recognize, where the chosen generator is non-null. A
        // representation with no known prefix keeps the type Note.
        PatternGenerator materialPattern = null;
        if (mType == Type.Sing || mType == Type.Recognize) {
            materialPattern = mType == Type.Sing ? mPatterns : mMaterialPatterns;
            if (materialPattern.getStringRepresentation().startsWith("Chord:")) {
                mMaterialType = MaterialType.Chord;
            } else if (materialPattern.getStringRepresentation().startsWith("Scale:")) {
                mMaterialType = MaterialType.Scale;
            } else if (materialPattern.getStringRepresentation().startsWith("Interval:")) {
                mMaterialType = MaterialType.Interval;
            } else if (materialPattern.getStringRepresentation().startsWith("StdCadence:")) {
                mMaterialType = MaterialType.Chord_Progression;
            }
        }

    }

    /**
     * Lite load is for maximum speed: it prepares the material and the game type, and then stops.
     */
    public void loadLite() {
        // Builds the scale only once; an array already set, for instance by load(), is kept. It
        // does not parse degrees or weights.
        if (mMaterial == null)
            mMaterial = MusicEngine.generateScale(parseMaterialOnly(mMaterialString));
        commonLoad();
    }

    /**
     * Get transposition values.
     *
     * @return integer string separated with comas, or an empty string when there are none.
     */
    public String getTranspositionIntervalsString() {
        // Uses the same "Kind:Value.Rest" extraction as getMaterialString, returning the interval
        // list.
        return mTranspositionPatterns != null ?
                mTranspositionPatterns.getStringRepresentation().split("\\.")[0].split(":")[1] :
                "";
    }


    /**
     * Check if prefix and suffix patterns are activated.
     *
     * @return the combination of prefix and suffix currently active.
     */
    public Prefix getPrefix() {
        Prefix res;
        // Without material patterns nothing can be prefixed, so the result is None.
        if (mMaterialPatterns == null)
            res = Prefix.None;
        else {
            boolean hasPrefix = mMaterialPatterns.hasPrefix();
            boolean hasSuffix = mMaterialPatterns.hasSuffix();
            res = hasPrefix ? (hasSuffix ? Prefix.Both : Prefix.Prefix) : (hasSuffix ? Prefix.Suffix : Prefix.None);
        }
        return res;
    }

    public void setPrefix(Prefix prefix) {

        // Creates a material generator on demand so both flags always have a target; mType is not
        // recomputed until load() or loadLite().
        if (mMaterialPatterns == null)
            mMaterialPatterns = PatternSequenceGenerator.create("Prefix");
        mMaterialPatterns.setPrefix(prefix == Prefix.Prefix || prefix == Prefix.Both);
        mMaterialPatterns.setSuffix(prefix == Prefix.Suffix || prefix == Prefix.Both);
    }

    /**
     * Get number of voices used in the material patterns.
     */

    public int getVoices() {
        // A single voice is assumed when no material generator exists.
        return mMaterialPatterns != null ? mMaterialPatterns.getVoices() : 1;
    }

    public void setVoices(int v) {
        // Creates a generator from a "Voice:{v}" representation when none exists, then sets the
        // count on whichever generator is present.
        if (mMaterialPatterns == null)
            mMaterialPatterns = PatternSequenceGenerator.create(String.format("%s:{%d}","Voice",v));
        mMaterialPatterns.setVoices(v);
    }

    public void setDegreesString(String degrees) {
        // Replaces only the first segment: "A/M/W" with "X" becomes "X/M/W". Because split drops
        // trailing empties, "A/M/" becomes "X/M".
        if (mDegreeString == null)
            mDegreeString = degrees;
        else {
            String split[] = mDegreeString.split("/");
            split[0] = degrees;
            mDegreeString = TextUtils.join("/", split);
        }
    }

    public String getDegreesString() {
        // Segment 0 of "A/M/W", or "" when no degree string is set.
        return mDegreeString == null ? "" : mDegreeString.split("/")[0];
    }

    public String getMoveWeightsString() {
        String res;
        if (mDegreeString == null)
            res = "";
        else {
            String split[] = mDegreeString.split("/");
            // Segment 1, or "" when only degrees are present.
            res = split.length > 1 ? split[1] : "";
        }
        return res;
    }

    public void setMoveWeightsString(String moveWeights) {
        if (mDegreeString == null)
            mDegreeString = "";
        // The -1 limit keeps empty segments, so "A//W" keeps its weights when the moves are
        // replaced. "A" plus "M" becomes "A/M", and "A//W" plus "M" becomes "A/M/W".
        String split[] = mDegreeString.split("/", -1);
        if (split.length == 1) {
            mDegreeString = mDegreeString + "/" + moveWeights;
        } else {
            split[1] = moveWeights;
            mDegreeString = TextUtils.join("/", split);
        }
    }

    public String getWeightsString() {
        String res;
        if (mDegreeString == null)
            res = "";
        else {
            String split[] = mDegreeString.split("/");
            // Segment 2, or "" when fewer than three segments exist.
            res = split.length > 2 ? split[2] : "";
        }
        return res;
    }

    public void setWeightsString(String weights) {
        if (mDegreeString == null)
            mDegreeString = "";
        // Inserts empty segments as needed: "A" becomes "A//w", "A/M" becomes "A/M/w", and a third
        // segment is replaced in place.
        String split[] = mDegreeString.split("/", -1);
        if (split.length == 1) {
            mDegreeString = mDegreeString + "//" + weights;
        } else if (split.length == 2) {
            mDegreeString = mDegreeString + "/" + weights;
        } else {
            split[2] = weights;
            mDegreeString = TextUtils.join("/", split);
        }
    }


    public void setTranspositionIntervalsString(String transposeIntervals) {
        // An empty list removes the transposition generator, so getTranspositionIntervalsString
        // returns "" afterwards.
        if( transposeIntervals.isEmpty() )
            mTranspositionPatterns = null;
        else if (mTranspositionPatterns == null) {
            // New generators get the interval list in front of a fixed "Pattern:[0,?]" part; an
            // existing generator keeps everything after its first '.' and only its interval part
            // is replaced.
            mTranspositionPatterns = PatternGenerator.create(String.format("%s:%s.%s:[0,?]", "Interval", transposeIntervals, "Pattern"), PatternGenerator.Mode.Transposition);
        } else {
            String[] splits = mTranspositionPatterns.getStringRepresentation().split("\\.");
            splits[0] = String.format("%s:%s", "Interval", transposeIntervals);
            mTranspositionPatterns.setStringRepresentation(TextUtils.join(".", splits));
        }
    }

    public void setMaterialString(String materialString) {
        // Needs a Sing or Recognize game, since the chosen generator is dereferenced without a
        // null check. It replaces the value after the first ':' in the segment before the first
        // '.'.
        PatternGenerator pg = getType() == Type.Sing ? mPatterns : mMaterialPatterns;
        String splits[] = pg.getStringRepresentation().split("\\.");
        String parts[] = splits[0].split(":");
        parts[1] = materialString;
        splits[0] = TextUtils.join(":", parts);
        pg.setStringRepresentation(TextUtils.join(".", splits));
    }

    public GameSettings getPracticeCopy() {
        // Shallow copy, so the practice game shares the pattern generators with this one.
        GameSettings res = new GameSettings(this);
        res.mIsPracticeMode = true;
        res.mNbOfPhrases = GameSettings.INFINITE_PHRASES;
        // Infinite is the first AnswerTime constant, so the factor becomes 0.0.
        res.mAnswerTimeFactor = AnswerTime.Infinite.ordinal();
        return res;
    }

    public GameSettings unoverride() {
        // An id like "2.5+x" yields a copy with id "2.5"; an id without '+' returns this same
        // object, not a copy.
        GameSettings res = this;
        String[] split = mId.split("\\+");
        if( split.length != 1 ) {
            res = new GameSettings(this);
            res.mId = split[0];
        }
        return res;
    }
}
