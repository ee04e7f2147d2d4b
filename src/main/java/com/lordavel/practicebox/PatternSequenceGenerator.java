/*
 * Extends the pattern generator so that cadence elements become whole sequences of patterns, and
 * adds a voice count and prefix and suffix flags. load tolerates text that yields no plain
 * pattern. generateRandomSequence returns either a random cadence sequence or a single random
 * pattern, and it records a description. The voice, prefix and suffix setters edit the stored text
 * and the fields together, so a later load reads the same settings back.
 */
package com.lordavel.practicebox;

import com.lordavel.practicebox.MusicEngine.Pattern;
import com.lordavel.practicebox.MusicEngine.StdCadence;

import java.util.ArrayList;
import java.util.List;

import static com.lordavel.practicebox.Misc.parseEnumNames;
import static com.lordavel.practicebox.Misc.parseInt;
import static com.lordavel.practicebox.Misc.removeExtraDots;

public class PatternSequenceGenerator extends PatternGenerator {

    public static final int JUST_ONE_VOICE = 1;
    public static final String XML_VALUE_SUFFIX = "Suffix";
    public static final String XML_VALUE_PREFIX = "Prefix";
    public static final String XML_VALUE_VOICE = "Voice";

    /**
     * Non-null only after loading text with a StdCadence element; each entry pairs by index with
     * mSequencesDescriptions.
     */
    List<Pattern[]> mSequences;
    List<String> mSequencesDescriptions;
    private boolean mHasPrefix = false;
    private boolean mHasSuffix = false;
    private int mVoices = JUST_ONE_VOICE;

    private String mLastPatternDescription = "";

    /**
     * Always built in Pattern mode; null for a null or empty string.
     */
    public static PatternSequenceGenerator create(String representation)
    {
        PatternSequenceGenerator res = null;
        if (representation != null && !representation.isEmpty())
            res = new PatternSequenceGenerator(representation, Mode.Pattern);
        return res;
    }

    private PatternSequenceGenerator(String representation, Mode m) {
        super(representation, m);
    }

    /**
     * Copies only the text and the mode; the new generator must be loaded before use.
     */
    public PatternSequenceGenerator(PatternSequenceGenerator other) {
        super(other.getStringRepresentation(), other.mMode);
    }

    public Pattern[] generateRandomSequence() {
        Pattern[] seq;
        // When cadences are loaded, a random sequence is chosen, and the same index is used to
        // read mPatterns for the description. Otherwise a single random pattern is wrapped in a
        // one-element array.
        if (mSequences != null) {
            int index = (int) (Math.random() * mSequences.size());
            mLastPatternDescription = mPatterns.get(index).getDescription(true);
            seq = mSequences.get(index);
        } else {
            Pattern p = generateRandom();
            mLastPatternDescription = p.getDescription(true);
            seq = new Pattern[]{p};
        }
        return seq;
    }

    @Override
    public void load() {
        // The base throws when nothing yields a plain pattern. Catching it lets cadences, voices,
        // prefix and suffix still load, with mPatterns left null.
        try {
            super.load();
        } catch (NoPatternException ignored)
        {
            // sequence without classic pattern
        }

        if (mElementsMap.containsKey(XML_VALUE_CADENCE)) {
            mSequences = new ArrayList<>();
            mSequencesDescriptions = new ArrayList<>();
            for (StdCadence p: parseEnumNames(StdCadence.class, mElementsMap.get(XML_VALUE_CADENCE))) {
                mSequences.add(p.patterns());
                mSequencesDescriptions.add(p.toString());
            }
        }

        if (mElementsMap.containsKey(XML_VALUE_VOICE)) {
            // Only the first value is read; JUST_ONE_VOICE is passed as the fallback.
            mVoices = parseInt(mElementsMap.get(XML_VALUE_VOICE)[0], JUST_ONE_VOICE);
        }

        // Presence alone sets each flag; these elements carry no value.
        mHasPrefix = mElementsMap.containsKey(XML_VALUE_PREFIX);
        mHasSuffix = mElementsMap.containsKey(XML_VALUE_SUFFIX);
    }

    public int getVoices() {
        return mVoices;
    }

    public boolean hasVoices() {
        return mVoices != JUST_ONE_VOICE;
    }

    public boolean isEmpty() {
        // Before load, "Chord:{maj}.Voice:{2}" is not empty because "Chord" is base material.
        // "Voice:{2}" is empty, and so is any text without ":".
        if (mElementsMap == null) {
            // not yet loaded => empty unless the first element is a base material
            return !mStringRepresentation.contains(XML_SPECIAL_VALUE_TYPE_SEP) ||
                    !mBaseMaterials.contains(mStringRepresentation.substring(0, mStringRepresentation.indexOf(XML_SPECIAL_VALUE_TYPE_SEP)));
        } else {
            // After load, the generator is empty when neither sequences nor patterns were
            // produced.
            return mSequences == null && mPatterns == null;
        }
    }

    public void setVoices(int v) {
        // If absent, a Voice element is appended, e.g. "Chord:{maj}" with v = 2 becomes
        // "Chord:{maj}.Voice:{2}". If present, the text "Voice:{n}" built from the current mVoices
        // is replaced by the new count.
        if (!mStringRepresentation.contains(XML_VALUE_VOICE)) {
            if (mStringRepresentation.isEmpty()) {
                mStringRepresentation = String.format("%s:{%d}", XML_VALUE_VOICE, v);
            } else {
                mStringRepresentation = String.format("%s.%s:{%d}", mStringRepresentation, XML_VALUE_VOICE, v);
            }
        } else {
            mStringRepresentation = mStringRepresentation.replace(String.format("%s:{%d}", XML_VALUE_VOICE, mVoices), String.format("%s:{%d}", XML_VALUE_VOICE, v));
        }
        mVoices = v;
    }

    public boolean hasPrefix() {
        return mHasPrefix;
    }

    public boolean hasSuffix() {
        return mHasSuffix;
    }

    public void setPrefix(boolean has)
    {
        // Adding appends ".Prefix" once. Removing deletes the word and leaves its separator dot,
        // and removeExtraDots then runs on the result.
        if (has && !mStringRepresentation.contains(XML_VALUE_PREFIX))
        {
            mStringRepresentation += "." + XML_VALUE_PREFIX;
        }
        else if (!has)
        {
            mStringRepresentation = mStringRepresentation.replace(XML_VALUE_PREFIX, "");
        }

        mStringRepresentation = removeExtraDots(mStringRepresentation);
        // The flag is set directly, so no reload is needed for hasPrefix.
        mHasPrefix = has;
    }

    public void setSuffix(boolean has)
    {
        if (has && !mStringRepresentation.contains(XML_VALUE_SUFFIX))
        {
            // This mirrors setPrefix with the Suffix element.
            mStringRepresentation += "." + XML_VALUE_SUFFIX;
        }
        else if (!has)
        {
            mStringRepresentation = mStringRepresentation.replace(XML_VALUE_SUFFIX, "");
        }

        mStringRepresentation = removeExtraDots(mStringRepresentation);
        mHasSuffix = has;
    }

    public String getLastPatternDescription() {
        return mLastPatternDescription;
    }
}
