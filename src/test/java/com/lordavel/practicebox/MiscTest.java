package com.lordavel.practicebox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The first commit's self-check and the parsing rules of level strings (Misc and its callers).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    /**
     * Runs self-check n the way Test.go does, minus its System.exit: a failed check fails the
     * test instead of ending the test VM.
     */
    static void selfCheck(int n) throws Exception {
        Method doTest = com.lordavel.practicebox.Test.class.getDeclaredMethod("doTest", int.class);
        doTest.setAccessible(true);
        try {
            doTest.invoke(null, n);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof com.lordavel.practicebox.Test.TestFailedException) {
                fail("Test.go(" + n + "): " + e.getCause().getMessage());
            }
            throw e;
        }
    }

    /** Self-check 0 (degrees, transpositions, patterns, Random, array helpers) passes. */
    @Test
    public void selfCheckZeroPasses() throws Exception {
        selfCheck(0);
    }

    /**
     * Parsing rules the levels, the engine and the saved scores rest on: degree ranges over the
     * label list, r= kept last in weights, the ? placeholder per interval, best-score strings.
     */
    @Test
    public void levelStringsParseAsTheGameReadsThem() {
        // Degree range over a 7-note scale, with Linear move weights and Tonal note weights
        GameSettings s = new GameSettings();
        s.mDegreeString = "{1_1>2_1}/Linear/Tonal";
        s.load();
        assertArrayEquals(new int[]{0, 2, 4, 5, 7, 9, 11, 12}, s.mDegrees);
        assertArrayEquals(new int[]{0, 5, 2, 0, 0, 0, 0, 0}, s.mDegreesMoveWeights);
        assertArrayEquals(new int[]{2, 1, 2, 1, 2, 1, 1, 2}, s.mDegreesWeights);
        // The editor's full range skips the stored octave 0 and lines up with toInt
        MusicEngine.AbsoluteDegree[] all = GameSettings.getAbsoluteDegrees("{-1_1>3_1}", 7);
        assertEquals(22, all.length);
        for (int i = 0; i < all.length; i++) {
            assertEquals(i, all[i].toInt(7, -1));
        }

        // One transposition pattern per interval, each filling the placeholder
        PatternGenerator t = PatternGenerator.create("Interval:{M2,P5_}.Pattern:[0,?]",
                PatternGenerator.Mode.Transposition);
        t.load();
        assertEquals(2, t.mPatterns.size());
        assertArrayEquals(new int[]{0, 2}, t.mPatterns.get(0).mValues);
        assertArrayEquals(new int[]{0, -7}, t.mPatterns.get(1).mValues);

        // Best score as stored in the preferences and read back
        GameScoring.Lite best = new GameScoring.Lite("7,10");
        assertEquals("7,10", best.toString());
        GameScoring.Lite back = new GameScoring.Lite(best.toString());
        assertEquals(7, back.mCorrectGuesses);
        assertEquals(10, back.mTotalGuesses);
        assertEquals(70, back.getPercent());
        assertEquals(0, new GameScoring.Lite("").mTotalGuesses);
    }

    /**
     * Faults: equal figures hashed apart, a move of minus the scale length an octave too low, a
     * flat C an octave too low, the first weighted draw out of bounds.
     */
    @Test
    public void engineUnitsGiveRightResults() {
        assertEquals(1, new HashSet<>(Arrays.asList(new Figure(new int[]{0, 4}), new Figure(new int[]{0, 4}))).size());
        assertEquals(-12, MusicEngine.Transposition.apply(0, new int[]{0, 2, 4, 5, 7, 9, 11}, true, -7));
        assertEquals(MusicEngine.centsNoteName(6000), MusicEngine.centsNoteName(5990));
        assertTrue(new Random(new int[]{1, 1, 1}, new int[]{0, 2, 1}, true).getNext() < 3);
    }
}
