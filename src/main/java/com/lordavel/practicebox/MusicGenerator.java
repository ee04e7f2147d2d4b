package com.lordavel.practicebox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds random figures and phrases over a material, keeping one randomizer and one start note per
 * voice.
 */
public class MusicGenerator {
    // Option: the figure starts on the root.
    private static final int FORCE_ROOT = 0;
    /**
     * Any value other than FORCE_ROOT lets the first voice pick its note through the randomizer.
     */
    private static final int RANDOM_NOTE = -1;

    // When generating phrases, the starting notes per voice correspond to the relative notes
    // of the material corresponding to the percentual material size defined here.
    private static final float[] START_VOICES = {0.0f, 4.0f/7.0f, 6.0f/7.0f};

    private int[] mStartNotes;           // Start note per voice, as index into mDegrees
    private PatternSequenceGenerator mMaterialPatternGenerator;
    private int mRootIndex;             // Index of the root in the array mDegrees.
    private int[] mMaterial;
    private int[] mDegrees;
    private Random[] mRandom;  // One randomizer per voice
    private boolean mIsLinear = false;
    private boolean mIsFirstEver = true;
    private List<Figure> mLastAleatoryPhrase;

    // The lowest note of each generated figure.
    private List<Integer> mRootVoice = new ArrayList<>();

    /**
     * Null degrees fall back to the material itself. The voice count comes from the pattern
     * generator, or is one without it.
     */
    public void setMaterial(int[] material, int [] degrees, int[] harmonicWeights,
                            int[] melodicWeights, PatternSequenceGenerator patternMaterial) {
        mIsFirstEver = true;
        mMaterial = material;
        mDegrees =  degrees != null ? degrees : material;
        mMaterialPatternGenerator = patternMaterial;
        int voices = patternMaterial != null ? patternMaterial.getVoices() : 1;
        mRandom = new Random[voices];
        mStartNotes = new int[voices];
        // With several voices, a zero weight for the first move is replaced by the second one.
        if (mRandom.length > 1 && melodicWeights != null && melodicWeights.length > 1 &&
                melodicWeights[0] == 0) {
            // The weights are copied so the change does not reach the caller's array.
            melodicWeights = Arrays.copyOf(melodicWeights, melodicWeights.length);
            melodicWeights[0] = melodicWeights[1];
        }
        // findIndexOf gives -1 when 0 is missing, so the root then falls back to index 0.
        mRootIndex = Math.max(Misc.findIndexOf(mDegrees, 0), 0);
        for (int i = 0; i < mRandom.length; i++) {
            // Weighted picks need more than one degree and some weights; otherwise the randomizer
            // is sized by the degree count.
            if (mDegrees.length > 1 && (harmonicWeights != null || melodicWeights != null)) {
                mRandom[i] = new Random(harmonicWeights, melodicWeights, true);
            }
            else {
                mRandom[i] = new Random(mDegrees.length);
            }
            int startNote = Misc.findIndexOf(mDegrees,
                    Math.round(mMaterial.length*START_VOICES[i]));
            if (startNote == -1) {
                // Fall back if the requested start note is not among the degrees.
                startNote = Math.min(i, mDegrees.length-1);
            }
            mStartNotes[i] = startNote;
        }
    }

    public void setLinear(boolean value) {
        mIsLinear = value;
    }

    private List<Figure> generateAleatoryFigure(boolean ignoreMove, int forceRoot) {
        List<Figure> listRes = new ArrayList<>();
        // The first figure of a phrase ignores the previous move.
        Random.Mode mode = ignoreMove ? Random.Mode.IGNORE_MOVE : Random.Mode.NORMAL;

        // Forced roots and the very first figure start from fixed notes
        // instead of random picks.
        boolean isFixedStart = forceRoot==FORCE_ROOT || mIsFirstEver;
        int startNote0 = forceRoot==FORCE_ROOT ? mRootIndex : mStartNotes[0];
        // Only the first call of the generator's lifetime, or a forced root, takes the fixed start
        // note.
        int note0 = isFixedStart ? mDegrees[mRandom[0].fakeNext(startNote0)] :
            mDegrees[mRandom[0].getNext(mode)];
        mIsFirstEver = false;

        // A non-empty pattern expands note0 into a figure, voices give one chord figure, and
        // otherwise a single note is used.
        if (mMaterialPatternGenerator != null && !mMaterialPatternGenerator.isEmpty()) {
            mRootVoice.add(note0);
            MusicEngine.Pattern[] pattern =
                    mMaterialPatternGenerator.generateRandomSequence();
            listRes = Arrays.asList(MusicEngine.Pattern.apply(pattern, note0, mMaterial));
        }
        else if (mMaterialPatternGenerator != null
                && mMaterialPatternGenerator.hasVoices()) {
            // The case of a polyphonic Pattern (two or three voices, depending on mRandom.length)
            // Prepare the result by initializing the root voice as requested
            int[] listNotes = new int[mRandom.length];
            listNotes[0] = note0;

            if (isFixedStart) {
                // The other voices start with their start notes.
                for (int i = 1; i < mRandom.length; i++) {
                    listNotes[i] = mDegrees[mRandom[i].fakeNext(mStartNotes[i])];
                }
            }
            else {
                // Else, let the randomizer rule for all voices.
                for (int i = 1; i < mRandom.length; i++) {
                    int failSafe = 0;
                    // Try to prevent doubling of notes, giving up after a few attempts.
                    do {
                        listNotes[i] = mDegrees[mRandom[i].getNext(mode)];
                    } while (Misc.hasDoubles(listNotes, i+1) && failSafe++ < 10);
                }
            }
            // Sort the notes so that the lowest one comes first.
            Arrays.sort(listNotes);
            Figure figure = new Figure(listNotes);
            listRes.add(figure);
            // After sorting this is the lowest note, which need not be note0.
            mRootVoice.add(listNotes[0]);
        }
        else {
            mRootVoice.add(note0);
            Figure figure = new Figure(note0);
            listRes.add(figure);
        }
        return listRes;
    }

    public String getPatternDescription() {
        // Gives an empty string when there is no pattern generator.
        return mMaterialPatternGenerator == null || mMaterialPatternGenerator.isEmpty() ? "" :
                mMaterialPatternGenerator.getLastPatternDescription();
    }

    /**
     * Makes at most 6 attempts and keeps the last one even if it still equals the previous phrase.
     */
    public Figure[] generateAleatoryPhrase(int figuresLength) {
        int runsCount = 0;
        List<Figure> listRes;
        do {
            runsCount++;

            // Reset the list of roots before generation (only the last attempt counts)
            mRootVoice.clear();

            if (mIsLinear) {
                listRes = generatePhraseFromLinearFigure();
            }
            else {
                listRes = generateAleatoryFigures(figuresLength);
            }
        }
        // Retry a few times while the phrase repeats the last one.
        while (runsCount <= 5 && listRes.equals(mLastAleatoryPhrase));
        mLastAleatoryPhrase = listRes;
        Figure[] res = new Figure[listRes.size()];
        return listRes.toArray(res);
    }

    /**
     * The prefix and suffix always start on the root. A figuresLength of 0 or 1 still yields one
     * main figure.
     */
    private List<Figure> generateAleatoryFigures(int figuresLength) {
        List<Figure> listRes = new ArrayList<>();
        boolean isFirst = true;
        if (hasPrefix()) {
            listRes.addAll(generateAleatoryFigure(isFirst, FORCE_ROOT));
            isFirst = false;
        }
        // The main figure only counts as first without a prefix and with more than one figure.
        listRes.addAll(generateAleatoryFigure(isFirst && figuresLength != 1,
                RANDOM_NOTE));
        isFirst = false;
        for (int i = 1; i < figuresLength; i++) {
            listRes.addAll(generateAleatoryFigure(/*ignoreMove*/false, RANDOM_NOTE));
        }
        if (hasSuffix()) {
            // isFirst is always false here, so the suffix never counts as first.
            listRes.addAll(generateAleatoryFigure(isFirst, FORCE_ROOT));
        }
        return listRes;
    }

    private boolean hasPrefix() {
        return mMaterialPatternGenerator != null && mMaterialPatternGenerator.hasPrefix();
    }

    private boolean hasSuffix() {
        return mMaterialPatternGenerator != null && mMaterialPatternGenerator.hasSuffix();
    }

    private int figureListNoteLength(List<Figure> lf) {
        int count = 0;
        for (Figure f : lf) {
            count += f.values().length;
        }
        return count;
    }

    private int[] linearizeFigureListNotes(List<Figure> lf) {
        int[] res = new int[figureListNoteLength(lf)];
        int index = 0;
        for (Figure f : lf) {
            System.arraycopy(f.values(), 0, res, index, f.values().length);
            index += f.values().length;
        }
        return res;
    }

    /**
     * Flattens one generated figure list into single-note figures, so a 4-note figure gives 4
     * figures.
     */
    private List<Figure> generatePhraseFromLinearFigure() {
        List<Figure> f = generateAleatoryFigures(1);
        int[] linearPhrase = linearizeFigureListNotes(f);
        List<Figure> res = new ArrayList<>(figureListNoteLength(f));
        for (int i = 0; i < linearPhrase.length; i++) {
            res.add(new Figure(linearPhrase[i]));
        }
        return res;
    }

    /**
     * Requires setMaterial to have been called first.
     */
    public boolean hasJustOneNote() {
        return mRandom[0].getOptionsCount() == 1;
    }

    /**
     * This is the live list, cleared by the next generateAleatoryPhrase call.
     */
    public List<Integer> getRootVoice() {
        return mRootVoice;
    }
}
