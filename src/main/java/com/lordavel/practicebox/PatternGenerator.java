/*
 * Turns a dot-separated text of "Type:{values}" elements into a list of musical patterns, plus
 * optional inversion and arpeggio choices. load parses the text lazily and unload drops the
 * results, so load must run before generateRandom or getRandomPossibilitiesNb. Changing the text
 * through setStringRepresentation unloads it. generateRandom then picks one pattern, one inversion
 * and one arpeggio at random, and copies the stored pattern only when it has to change it.
 */
package com.lordavel.practicebox;

import com.lordavel.practicebox.MusicEngine.Arpeggio;
import com.lordavel.practicebox.MusicEngine.OrientedInterval;
import com.lordavel.practicebox.MusicEngine.Pattern;
import com.lordavel.practicebox.MusicEngine.Quality;
import com.lordavel.practicebox.MusicEngine.Scale;
import com.lordavel.practicebox.MusicEngine.StdCadence;
import com.lordavel.practicebox.MusicEngine.StdPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lordavel.practicebox.Misc.arrayReplace;
import static com.lordavel.practicebox.Misc.downNUp;
import static com.lordavel.practicebox.Misc.findIndexOf;
import static com.lordavel.practicebox.Misc.invert;
import static com.lordavel.practicebox.Misc.parseEnumNames;
import static com.lordavel.practicebox.Misc.parseIntArray;
import static com.lordavel.practicebox.Misc.parsePatternValues;
import static com.lordavel.practicebox.Misc.rotate;
import static com.lordavel.practicebox.Misc.upNDown;

public class PatternGenerator {

    /**
     * Element types that yield pattern material; PatternSequenceGenerator.isEmpty checks the first
     * element against this set before anything is loaded.
     */
    protected static final Set<String> mBaseMaterials = new HashSet<String>(Arrays.asList("Chord", "StdCadence", "Interval", "Pattern", "StdPattern", "Scale"));

    /**
     * In load, each interval value replaces this marker in the pattern array.
     */
    protected static final int PLACEHOLDER_INT = 777; // stands for the "?" placeholder in parsed patterns

    protected static final String XML_VALUE_CHORD = "Chord";
    protected static final String XML_VALUE_CADENCE = "StdCadence";
    protected static final String XML_VALUE_BROKEN = "Broken";
    protected static final String XML_VALUE_SCALE = "Scale";
    protected static final String XML_VALUE_INTERVAL = "Interval";
    protected static final String XML_VALUE_PATTERN = "Pattern";
    protected static final String XML_VALUE_STD_PATTERN = "StdPattern";


    protected static final String XML_VALUE_INVERSION = "Inversion";
    protected static final String XML_VALUE_DIATONIC = "Diatonic";

    protected static final String XML_VALUE_ARPEGGIO = "Arpeggio";

    protected static final String XML_SPECIAL_VALUE_TYPE_SEP = ":"; // for type: value() strings
    /**
     * Escaped because String.split takes a regular expression and a bare dot would match any
     * character.
     */
    protected static final String XML_SPECIAL_ELEMENT_SEP = "\\."; // for xml separator
    protected static final String XML_SPECIAL_PLACEHOLDER = "?";

    /**
     * Expands to "Interval:{M2}.Pattern:[0,?]", a placeholder pattern filled with one interval.
     */
    public static final String DEFAULT_TRANSPOSITION = XML_VALUE_INTERVAL + XML_SPECIAL_VALUE_TYPE_SEP + "{M2}."
            + XML_VALUE_PATTERN + XML_SPECIAL_VALUE_TYPE_SEP + "[0," + XML_SPECIAL_PLACEHOLDER + "]";

    /**
     * Thrown by load when no pattern results; the sequence subclass catches it because sequences
     * can exist without patterns.
     */
    public class NoPatternException extends IllegalArgumentException {
        public NoPatternException(String message) {
            super(message);
        }
    }

    /**
     * Null until load succeeds and again after unload.
     */
    protected List<Pattern> mPatterns;
    protected int[] mInversions;
    protected Arpeggio[] mArpeggios;
    /**
     * Maps each element type to its parsed values, or to null when the element has no ":" value.
     * unload does not clear it, so hasElement keeps reporting the last load.
     */
    protected HashMap<String, String[]> mElementsMap;
    protected String mStringRepresentation;

    public enum Mode {
        Pattern, Transposition
    }
    protected Mode mMode;

    /**
     * True whenever an Arpeggio element is present, even one with no values.
     */
    protected boolean mIsLinear;

    public String getStringRepresentation() {
        return mStringRepresentation;
    }

    public void setStringRepresentation(String s) {
        // Unloading forces the next load to parse the new text.
        unload();
        mStringRepresentation = s;
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }

    /**
     * Parsing is deferred to load; this only stores the text and the mode.
     */
    protected PatternGenerator(String representation, Mode m) {
        mStringRepresentation = representation;
        mMode = m;
        unload();
    }

    /**
     * Only the text and the mode are copied, so the copy must be loaded again before use.
     */
    public PatternGenerator(PatternGenerator other) {
        mStringRepresentation = other.mStringRepresentation;
        mMode = other.mMode;
        unload();
    }

    /**
     * Returns null for a null or empty string instead of building an empty generator.
     */
    public static PatternGenerator create(String attribString, Mode m)
    {
        PatternGenerator res = null;
        if (attribString != null && !attribString.isEmpty())
            res = new PatternGenerator(attribString, m);
        return res;
    }

    /**
     * For "Interval" this builds a regex that matches "Interval:{M2}" with "M2" in group 2. The
     * greedy middle group runs to the last closing brace.
     */
    static public String getRegExpForType(String type) {
        return String.format("(%s:\\{)(.*)(\\})", type);
    }

    public boolean isLinear() {
        return mIsLinear;
    }

    public Pattern generateRandom() {

        // Math.random is below 1, so the index is always below the list size.
        Pattern p = mPatterns.get((int) (Math.random() * mPatterns.size()));

        // Tracks whether p is already a private copy, so applyArpeggio can change it in place
        // without touching the stored pattern.
        boolean isClone = false;
        if (mInversions != null) {
            int inversion = mInversions[(int) (Math.random() * mInversions.length)];
            p = applyInversion(inversion, p, isClone);
            // a zero inversion returns the stored pattern itself
            isClone = inversion != 0;
        }
        if (mArpeggios != null) {
            p = applyArpeggio(mArpeggios[(int) (Math.random() * mArpeggios.length)], p, isClone);
        }

        return p;
    }

    /**
     * Counts the combinations, e.g. 4 patterns, 3 inversions and 2 arpeggios give 24. After load
     * mArpeggios is never null, so its factor is at least 1.
     */
    public int getRandomPossibilitiesNb() {
        int pLen = mPatterns.size();
        int invLen = (mInversions != null) ? mInversions.length : 1;
        int aLen = (mArpeggios != null) ? mArpeggios.length : 1;

        return pLen * invLen * aLen;
    }

    public void unload() {
        mPatterns = null;
        mInversions = null;
        mArpeggios = null;
        mIsLinear = false;
    }

    public void load() {
        if (mPatterns == null) {
            // "Chord:{maj}.Inversion:{0,1}" splits into two elements. An element without ":" such
            // as "Diatonic", or one whose value contains another ":", maps to null.
            String[] types = mStringRepresentation.split(XML_SPECIAL_ELEMENT_SEP);

            mElementsMap = new HashMap<>();
            for (String t : types) {
                String[] arr = t.split(XML_SPECIAL_VALUE_TYPE_SEP);
                mElementsMap.put(arr[0], (arr.length == 2) ? parsePatternValues(arr[1], null) : null);
            }

            // Patterns are appended in a fixed order: standard patterns, scales, chords and
            // cadences, then the interval-built ones.
            mPatterns = new ArrayList<>();

            if (mElementsMap.containsKey(XML_VALUE_STD_PATTERN)) {
                for (StdPattern p: parseEnumNames(StdPattern.class, mElementsMap.get(XML_VALUE_STD_PATTERN)))
                    mPatterns.add(p.pattern());
            }
            if (mElementsMap.containsKey(XML_VALUE_SCALE)) {
                for (Scale s: parseEnumNames(Scale.class, mElementsMap.get(XML_VALUE_SCALE)))
                    mPatterns.add(Pattern.create(s));
            }

            if (mElementsMap.containsKey(XML_VALUE_CHORD)) {
                for (Quality q: parseEnumNames(Quality.class, mElementsMap.get(XML_VALUE_CHORD)))
                    mPatterns.add(Pattern.create(q));
            }

            if (mElementsMap.containsKey(XML_VALUE_CADENCE)) {
                for (StdCadence p: parseEnumNames(StdCadence.class, mElementsMap.get(XML_VALUE_CADENCE)))
                    mPatterns.add(Pattern.create(p));
            }

            // Only the presence of the element matters; its value is ignored.
            boolean isDiatonic = mElementsMap.containsKey(XML_VALUE_DIATONIC);

            int[] intervals = null;
            if (mElementsMap.containsKey(XML_VALUE_INTERVAL)) {
                OrientedInterval[] intervalsArr = parseEnumNames(OrientedInterval.class, mElementsMap.get(XML_VALUE_INTERVAL));
                intervals = OrientedInterval.toValuesArray(intervalsArr);
            }

            int[] pattern;
            boolean patternHasPlaceholder;

            // Without a Pattern element, [0, placeholder] is used, so each interval yields a
            // two-value pattern.
            if (mElementsMap.containsKey(XML_VALUE_PATTERN)) {
                String[] pArr = mElementsMap.get(XML_VALUE_PATTERN);
                patternHasPlaceholder = findIndexOf(pArr, String.valueOf(PLACEHOLDER_INT)) != -1;
                pattern = parseIntArray(pArr, PLACEHOLDER_INT);
            } else {
                pattern = new int[]{0, PLACEHOLDER_INT};
                patternHasPlaceholder = true;
            }

            // One pattern is added per interval, e.g. [0,?] with intervals M2 and m3 gives two
            // patterns. With no intervals, a pattern is added once only if it has no placeholder;
            // otherwise nothing is added.
            if (intervals != null) {
                for (int interval : intervals) {
                    int[] intArray = arrayReplace(pattern, PLACEHOLDER_INT, interval);
                    mPatterns.add(Pattern.create(intArray, isDiatonic, mMode == Mode.Transposition));
                }
            } else if (!patternHasPlaceholder) {
                mPatterns.add(Pattern.create(pattern, isDiatonic, mMode == Mode.Transposition));
            }

            // An Inversion element with no value leaves mInversions null, so generateRandom
            // applies no inversion.
            if (mElementsMap.containsKey(XML_VALUE_INVERSION)) {
                String[] inversionsArr = mElementsMap.get(XML_VALUE_INVERSION);
                if (inversionsArr != null) {
                    mInversions = parseIntArray(inversionsArr);
                }
            }

            mIsLinear = mElementsMap.containsKey(XML_VALUE_ARPEGGIO);
            // Defaults to a single Up arpeggio, which leaves the values as they are.
            mArpeggios = new Arpeggio[]{Arpeggio.Up};
            if (mElementsMap.containsKey(XML_VALUE_ARPEGGIO)) {
                String[] arpegiosArr = mElementsMap.get(XML_VALUE_ARPEGGIO);
                if (arpegiosArr != null) {
                    mArpeggios = parseEnumNames(Arpeggio.class, arpegiosArr);
                }
            }

            // mPatterns is reset to null before throwing, so a later load parses again instead of
            // keeping an empty list.
            if (mPatterns.isEmpty()) {
                mPatterns = null;
                throw new NoPatternException("No Pattern Found");
            }
        }
    }

    /**
     * With isClone true, p is modified in place; otherwise a copy is made.
     */
    protected static Pattern applyArpeggio(Arpeggio arpeggio, Pattern p, boolean isClone) {
        // Up changes only the description; the other cases rewrite or reverse the value array.
        Pattern arpeggiated = isClone ? p : (new Pattern(p));

        switch (arpeggio) {
            case Up:
                break;
            case UpNDown:
                arpeggiated.mValues = upNDown(arpeggiated.mValues);
                break;
            case DownNUp:
                arpeggiated.mValues = downNUp(arpeggiated.mValues);
                break;
            case Down:
                invert(arpeggiated.mValues);
                break;
            default:
                arpeggiated = null;
        }
        // The arpeggio placeholder in the description is replaced by the arpeggio's name.
        arpeggiated.mDescription = arpeggiated.mDescription.replace(Pattern.ARPEGGIO_PLACEHOLDER, arpeggio.toString());
        return arpeggiated;
    }

    /**
     * A zero inversion returns p itself with no copy. Otherwise it copies unless isClone is true.
     */
    protected static Pattern applyInversion(int inversion, Pattern p, boolean isClone) {
        Pattern inved = p;
        if (inversion != 0) {
            inved = isClone ? p : (new Pattern(p));
            // Misc.rotate gets the inversion count and 12, and the ordinal of the inversion is
            // appended to the description.
            rotate(inved.mValues, inversion, 12);
            inved.mDescription += String.format(", %s inversion", Misc.getOrdinal(inversion));
        }
        return inved;
    }

    public boolean hasElement(String e) {
        // False before the first load; after unload it still reflects the last parsed text.
        return mElementsMap != null && mElementsMap.containsKey(e);
    }
}
