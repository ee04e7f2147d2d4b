/*
 * Runs numbered self-checks of the music and game code and stops the process on the first
 * mismatch. go calls doTest, which dispatches on the number to a block of checks; each check
 * compares a result with a hand-computed value and throws TestFailedException carrying both. go
 * catches it, prints it and exits with status 1, so a run that returns means every check in that
 * block passed. A number other than 0 or 1 runs nothing.
 */
package com.lordavel.practicebox;

import java.util.Arrays;

public class Test {

    /**
     * Keeps its own message field and returns it from getMessage, since the message is not passed
     * to the superclass constructor.
     */
    public static class TestFailedException extends Exception {

        private String mMsg;

        public TestFailedException(String msg) {
            mMsg = msg;
        }

        @Override
        public String getMessage() {
            return mMsg;
        }
    }

    private static void compareValues(int[] value,
                                      int[] expected,
                                      String msg)
            throws TestFailedException
    {
        // Arrays.equals checks length and each element in order, so {0,4,7} and {0,7,4} count as
        // different.
        if ( ! Arrays.equals(value, expected)) {
            throw new TestFailedException(msg + " Expected: " + Arrays.toString(expected) + " / Received: " + Arrays.toString(value));
        }
    }

    private static void doTest0() throws TestFailedException {

        // 1_2
        // absolute note basics
        MusicEngine.AbsoluteDegree d0 = MusicEngine.AbsoluteDegree.parse("1_1");
        if (d0.mOctave != 1)
            throw new TestFailedException("MusicEngine.AbsoluteDegree.parse octave : " + d0.mOctave);
        if (d0.mIndex != 1)
            throw new TestFailedException("MusicEngine.AbsoluteDegree.parse index : " + d0.mIndex);

        // 2_0
        // transposition of a note up, chromatic
        MusicEngine.Transposition t0 = new MusicEngine.Transposition(2, false);
        // Chromatic transposition by 2 adds two semitones; no scale material is needed, hence
        // null.
        if (t0.apply(0, null) != 2)
            throw new TestFailedException("MusicEngine.Transposition.apply: 0 up chromatic 2 should be: 2, is  " + t0.apply(0, null));

        // 2_1
        // transposition of a figure up, chromatic
        Figure f0 = new Figure(new int[]{0, 4, 7, 11});
        Figure f1 = new Figure(new int[]{2, 6, 9, 13});
        if ( ! f1.hasSameNotes(t0.apply(f0, null)))
            throw new TestFailedException("MusicEngine.Transposition.apply: chromatic Figure should be <2,6,9,13>, is " + t0.apply(f0, null).toString());

        // 2_2
        // transposition of a figure up, scale
        MusicEngine.Transposition t1 = new MusicEngine.Transposition(2, true);
        int[] majorScaleMaterial = MusicEngine.generateScale(MusicEngine.Scale.Major);
        Figure f2 = new Figure(new int[]{4, 7, 11, 14});
        // Diatonic transposition moves each note two steps along the major scale: 0 to 4, 4 to 7,
        // 7 to 11 and 11 to 14.
        if ( ! f2.hasSameNotes(t1.apply(f0, majorScaleMaterial)))
            throw new TestFailedException("MusicEngine.Transposition.apply: diatonic Figure should be <4,7,11,14>, is " + t1.apply(f0, majorScaleMaterial).toString());

        // 3_0
        // switching to a diatonic pattern
        int[] a0 = MusicEngine.StdPattern.Full_Triad.pattern().apply(2, majorScaleMaterial);
        // From degree 2 the full triad stacks scale thirds and then the octave: 2, 5, 9, then 14.
        compareValues(a0,
                new int[]{2, 5, 9, 14},
                "MusicEngine.Pattern.apply: diatonic int[]");
        int[] a1 = MusicEngine.StdPattern.Triad.pattern().apply(7, majorScaleMaterial);
        compareValues(a1, new int[] {7, 11, 14},
                "MusicEngine.Pattern.apply: diatonic int[]");

        // 10_1
        // check Random distribution
        Random r = new Random(new int[] {1, 1, 3, 1, 1}, new int[] { 1, 0, 0, 0 },  false);
        r.fakeNext(0);
        String[] notes = {"DO", "RE", "MI", "FA", "SOL", "LA", "SI", "DO"};
        // The drawn notes are discarded, so these loops fail only if getNext throws or returns an
        // index outside 0 to 7.
        for (int i = 0; i < 20; ++i) {
            String note = notes[r.getNext()];
        }
        Random r2 = new Random(new int[] {4, 1, 3, 1, 4, 1, 1, 4}, new int[] { 1, 1, 1, 1, 1, 1, 1 },  false);
        r2.fakeNext(0);

        for (int i = 0; i < 20; ++i) {
            String note = notes[r2.getNext()];
        }
        Random r3 = new Random(new int[] {4, 1, 3, 1, 4, 1, 1, 4}, new int[] { 5, 3, 1, 1, 1, 1, 3 },  false);
        r3.fakeNext(0);
        for (int i = 0; i < 20; ++i) {
            String note = notes[r3.getNext()];
        }

        // 11_1
        // array / misc
        int[] a = new int[] {0,2,4,7,4};
        Misc.invert(a);
        compareValues(a, new int[]{4,7,4,2,0}, "Misc.invert: ");
        a = Misc.upNDown(new int[] {0,2,4,7,4});
        // The expected values require upNDown to append the reverse without repeating the last
        // note, and downNUp to start from the reverse.
        compareValues(a, new int[]{0,2,4,7,4,7,4,2,0}, "Misc.upNDown: ");
        a = Misc.downNUp(new int[] {0,2,4,7,4});
        compareValues(a, new int[]{4,7,4,2,0,2,4,7,4}, "Misc.downNUp: ");
        a = new int[] {0, 4, 7};
        Misc.rotate(a, 1, 12);
        // Rotating by 1 moves the first note to the end raised by 12; rotating by -1 moves the
        // last note to the front lowered by 12, so 7 gives -5.
        compareValues(a, new int[]{4, 7, 12}, "Misc.rotate: ");
        a = new int[] {0, 4, 7};
        Misc.rotate(a, -1, 12);
        compareValues(a, new int[]{-5, 0, 4}, "Misc.rotate: ");
        a = new int[] {0,2,4,7,4};
        Misc.rotate(a, 2, 12);
        compareValues(a, new int[]{4, 7, 4, 12, 14}, "Misc.rotate: ");

        a = MusicEngine.generateChord(new MusicEngine.Chord(MusicEngine.Note.C, MusicEngine.Quality.XM7));
        // Chord results are semitone offsets counted from C, so a D root starts at 2 and G7
        // reaches 17.
        compareValues(a, new int[]{0, 4, 7, 11}, "MusicEngine.Chord.generateNotes");
        a = MusicEngine.generateChord(new MusicEngine.Chord(MusicEngine.Note.D, MusicEngine.Quality.XM7));
        compareValues(a, new int[]{2, 6, 9, 13}, "MusicEngine.Chord.generateNotes");
        a = MusicEngine.generateChord(new MusicEngine.Chord(MusicEngine.Note.D, MusicEngine.Quality.Xm7));
        compareValues(a, new int[]{2, 5, 9, 12}, "MusicEngine.Chord.generateNotes");
        a = MusicEngine.generateChord(new MusicEngine.Chord(MusicEngine.Note.G, MusicEngine.Quality.X7));
        compareValues(a, new int[]{7, 11, 14, 17}, "MusicEngine.Chord.generateNotes");

        String s = "Bob..John";
        // The two inputs cover a doubled dot and a leading dot.
        if ( ! Misc.removeExtraDots(s).equals("Bob.John"))
            throw new TestFailedException("Misc.removeExtraDots expect Bob.John, get : " + Misc.removeExtraDots(s));
        s = ".Bob..John";
        if ( ! Misc.removeExtraDots(s).equals("Bob.John"))
            throw new TestFailedException("Misc.removeExtraDots expect Bob.John, get : " + Misc.removeExtraDots(s));
    }

    private static void doTest(int testNumber) throws TestFailedException {
        switch(testNumber) {
            case 0: {
                doTest0();
                System.out.println("Test.doTest 0 complete !");
            }
            break;

            case 1: {
                // Expects level 1.6 to follow 1.5 in the loaded game configuration.
                GameSettings level = GameConfiguration.getInstance().getLevel("1.5");
                String nextLevelId = GameConfiguration.getInstance().getStage(level).getNextLevel(level).mId;
                if ( ! nextLevelId.equals("1.6"))
                    throw new TestFailedException("GameConfiguration.nextLevel expect 1.6, get : " + nextLevelId);

                if ( ! (MusicEngine.AbsoluteNote.parse("C5").toString().equals(MusicEngine.Note.C.toString() + "5")))
                    throw new TestFailedException("C5 parse.toString : " + MusicEngine.AbsoluteNote.parse("C5").toString());

                System.out.println("Test.doTest 1 complete !");
            }
            break;
        }
    }

    public static void go(int testNumber) {
        try {
            doTest(testNumber);
        } catch (TestFailedException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            // The nonzero exit status marks the run as failed for whatever launched it.
            System.exit(1);
        }
    }
}
