/*
 * Music-theory helpers: enums name notes, alterations, intervals, degrees, scales and chord
 * qualities, and static functions turn scales, chords and cadences into int arrays of semitone
 * offsets from C or from a root. A Pattern holds such offsets, either semitones or steps along a
 * material (an ascending array of semitones within one octave), and Transposition.apply resolves
 * each offset from a start semitone, producing ints or Figures. Descriptions are stored as format
 * strings that may hold one %s plus the #NOTE#, #ARP# and #MAT# placeholders, filled later by
 * getDescription and formatDescription. The static mGlobalNoteNames, changed through setNoteNames,
 * is read by Note, Chord and Pattern whenever they build names, so descriptions already stored
 * keep the spelling in force when they were built.
 */
package com.lordavel.practicebox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import be.tarsos.dsp.util.PitchConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEngine {

    /**
     * Base octave that isContinuous passes to AbsoluteDegree.toInt; with -1, the lowest logical
     * octave, -1, maps to flat values 0 to materialLength-1.
     */
    private static final int START_OCTAVE = -1;
    /**
     * Number of octave copies getExtendedMaterial and getExtendedWeights lay out: one below the
     * material, the material itself and one above, plus one trailing slot.
     */
    private static final int OCTAVE_RANGE = 3;

    /**
     * 440 Hz converted by TarsosDSP's PitchConverter to absolute cents and rounded to the nearest
     * int, computed once when the class loads.
     */
    public static final int A440_cents = (int)Math.round(PitchConverter.hertzToAbsoluteCent(440.0));

    /**
     * Shared, mutable naming mode: Note.toString, Chord.toString and Pattern.soundNoteId read it
     * on every call, and setNoteNames replaces it.
     */
    private static NoteNames mGlobalNoteNames = NoteNames.C_D_E_F_G;

    /***********************************************/
    /*                Public Enums                 */
    /***********************************************/

    public static enum Direction {
        Up(1),
        Down(-1);

        private int mFactor;

        Direction(int factor){
            mFactor = factor;
        }

        /**
         * The arrows returned here are the direction marks that OrientedInterval, Transposition
         * and describeInterval put in front of interval names.
         */
        @Override
        public String toString(){
            switch (this) {
                case Up:
                    return "↑";
                case Down:
                    return "↓";
                default:
                    return this.name();
            }
        }

        public int factor(){
            return mFactor;
        }
    }

    /**
     * Ordinal is the pitch class in semitones above C, 0 to 11; other code indexes Note.values()
     * with semitone counts, so the order must stay chromatic. Cd, Dd, Fd, Gd and Ad are the
     * pitches spelled with accidentals by flatName and sharpName.
     */
    public static enum Note {
        C,
        Cd,
        D,
        Dd,
        E,
        F,
        Fd,
        G,
        Gd,
        A,
        Ad,
        B;

        /**
         * Follows the global naming mode, so the same note prints differently after setNoteNames.
         */
        @Override
        public String toString(){
            return toString(mGlobalNoteNames);
        }

        /**
         * Natural notes get their letter or their Do, Re, Mi syllable according to n. The other
         * five go to flatName, which names its neighbour through that neighbour's toString and so
         * follows the global mode rather than n: with the letter mode set,
         * Cd.toString(Do_Re_Mi_Fa_Sol) gives Db.
         */
        public String toString(NoteNames n) {
            if (n == NoteNames.C_D_E_F_G) {
                switch (this) {
                    case C:
                    case D:
                    case E:
                    case F:
                    case G:
                    case A:
                    case B:
                        return this.name();
                    default:
                        return flatName();
                }
            }
            else {
                switch (this) {
                    case C:
                        return "Do";
                    case D:
                        return "Re";
                    case E:
                        return "Mi";
                    case F:
                        return "Fa";
                    case G:
                        return "Sol";
                    case A:
                        return "La";
                    case B:
                        return "Si";
                    default:
                        return flatName();
                }
            }
        }

        /**
         * Anything other than flat, including natural and undefined, yields the sharp spelling;
         * natural notes come out unchanged either way.
         */
        public String toString(Alteration alteration){
            if (alteration == Alteration.flat)
                return flatName();
            else
                return sharpName();
        }

        /**
         * For the five accidental pitches gives both spellings, e.g. Fd as Gb/F# in letter mode;
         * natural notes fall back to toString.
         */
        public String bothName() {
            switch (this) {
                case Cd:
                case Dd:
                case Fd:
                case Gd:
                case Ad:
                    return String.format("%s/%s", flatName(), sharpName());
                default:
                    return toString();
            }
        }

        /**
         * Spells the pitch as the natural a semitone above plus b, e.g. Ad as Bb or Sib depending
         * on the global mode; natural notes return their plain name.
         */
        public String flatName(){
            switch(this){
                case Cd:
                    return String.format("%s%s", D.toString(), Alteration.flat.toString());
                case Dd:
                    return String.format("%s%s", E.toString(), Alteration.flat.toString());
                case Fd:
                    return String.format("%s%s", G.toString(), Alteration.flat.toString());
                case Gd:
                    return String.format("%s%s", A.toString(), Alteration.flat.toString());
                case Ad:
                    return String.format("%s%s", B.toString(), Alteration.flat.toString());
                default:
                    return this.toString();
            }
        }

        /**
         * Mirror of flatName using the natural a semitone below plus #, e.g. Gd as G# or Sol#.
         */
        public String sharpName(){
            switch(this) {
                case Cd:
                    return String.format("%s%s", C.toString(), Alteration.sharp.toString());
                case Dd:
                    return String.format("%s%s", D.toString(), Alteration.sharp.toString());
                case Fd:
                    return String.format("%s%s", F.toString(), Alteration.sharp.toString());
                case Gd:
                    return String.format("%s%s", G.toString(), Alteration.sharp.toString());
                case Ad:
                    return String.format("%s%s", A.toString(), Alteration.sharp.toString());
                default:
                    return this.toString();
            }
        }

        /**
         * Matches against toString, so the accepted text depends on the global mode and
         * accidentals match only their flat spelling: in letter mode Db finds Cd, but C# and Cd
         * find nothing. No match throws IllegalArgumentException.
         */
        static Note getEnum(String enumName) {
            for (Note v : Note.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }

    }

    /**
     * delta is the semitone shift applied to a note ordinal, as AbsoluteNote.parse uses it;
     * undefined shifts by 0 and marks text that is not an alteration.
     */
    public static enum Alteration {
        flat(-1),
        natural(0),
        sharp(1),
        undefined(0);

        private int mDelta;

        Alteration(int delta) {
            mDelta = delta;
        }

        @Override
        public String toString() {
            switch (this) {
                case flat:
                    return "b";
                case sharp:
                    return "#";
                case natural:
                    return "";
                case undefined:
                    return "undefined";
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Matches against toString and never throws: text such as a digit returns undefined, which
         * lets AbsoluteNote.parse treat the character as an octave instead.
         */
        static Alteration getEnum(String enumName) {
            for (Alteration v : Alteration.values())
                if (v.toString().equals(enumName))
                    return v;
            return Alteration.undefined;
        }

        public int delta() {
            return mDelta;
        }
    }


    public static enum Arpeggio {
        Up,
        Down,
        UpNDown,
        DownNUp
    }

    /**
     * Selects letter names or solfege syllables for Note, Chord and the note sound id; toString is
     * the display label of each mode.
     */
    public static enum NoteNames {
        C_D_E_F_G,
        Do_Re_Mi_Fa_Sol;

        @Override
        public String toString() {
            return this == C_D_E_F_G ? "C, D, E, F, G..." : "Do, Re, Mi, Fa, Sol...";
        }

    }

    /**
     * Ordinal equals the interval size in semitones, from 0 for enh to 21 for M13.
     * OrientedInterval, Transposition and describeInterval index Interval.values() by semitone
     * count, so constants must not be reordered or inserted.
     */
    public static enum Interval {
        enh, m2, M2, m3, M3, P4, b5, P5, m6, M6, b7, M7, P8, b9, M9, d9, M10, M11, d11, M12, b13, M13;

        @Override
        public String toString() {
            switch (this) {
                case d9:
                    return "#9";
                case d11:
                    return "#11";
                default:
                    return this.name();
            }
        }

        /**
         * With includeArticle, m2 and M2 become a HT and a T, P8 takes an and the rest take a;
         * without it they become 1/2T and 1T, and the others print bare, e.g. P5.
         */
        public String toTranspositionString(boolean includeArticle) {
            String res = "";
            if (includeArticle){
                if (this == P8)
                    res = "an ";
                else
                    res = "a ";
            }
            switch (this) {
                case m2:
                    return includeArticle ? "a HT" : "1/2T" ;
                case M2:
                    return includeArticle ? "a T" : "1T";
                default:
                    return res + this.toString();
            }
        }

        public String toLongName() {
            switch (this) {
                case enh:
                    return "Unison";
                case m2:
                    return "Semitone";
                case M2:
                    return "Tone";
                case m3:
                    return "Minor third";
                case M3:
                    return "Major third";
                case P4:
                    return "Fourth";
                case b5:
                    return "Triton";
                case P5:
                    return "Fifth";
                case m6:
                    return "Minor sixth";
                case M6:
                    return "Major sixth";
                case b7:
                    return "b Seventh";
                case M7:
                    return "Major Seventh";
                case P8:
                    return "Octave";
                case M13:
                    return "Thirtheenth";
                case b13:
                    return "b Thirtheenth";
                case M12:
                    return "Twelveth";
                case M11:
                    return "Eleventh";
                case d11:
                    return "# Eleventh";
                case M10:
                    return "Tenth";
                case M9:
                    return "Ninth";
                case d9:
                    return "# Ninth";
                case b9:
                    return "b Ninth";
                default:
                    return this.name();
            }
        }

        /**
         * Applies the instance method to each element in order; the result has the same length as
         * the input.
         */
        public static String[] toTranspositionString(Interval[] array, boolean includeArticle) {
            String[] res = new String[array.length];
            for (int i = 0; i < res.length; i++)
                res[i] = array[i].toTranspositionString(includeArticle);
            return res;
        }

        public static String[] toStdName(Interval[] array, boolean includeArticle) {
            String[] res = new String[array.length];
            for (int i = 0; i < res.length; i++)
                res[i] = array[i].toStdName(includeArticle);
            return res;
        }

        /**
         * Short display names such as min 3rd or 8ve; the article rule matches
         * toTranspositionString, except that enh always reads Unison without an article.
         */
        public String toStdName(boolean includeArticle) {
            String res = "";
            if (includeArticle){
                if (this == P8)
                    res = "an ";
                else
                    res = "a ";
            }
            switch (this) {
                case enh:
                    return "Unison";
                case m2:
                    return res + "S-tone";
                case M2:
                    return res + "Tone";
                case m3:
                    return res + "min 3rd";
                case M3:
                    return res + "Maj 3rd";
                case P4:
                    return res + "4th";
                case b5:
                    return res + "Triton";
                case P5:
                    return res + "5th";
                case m6:
                    return res + "min 6th";
                case M6:
                    return res + "Maj 6th";
                case b7:
                    return res + "b7th";
                case M7:
                    return res + "Maj7th";
                case P8:
                    return res + "8ve";
                case M13:
                    return res + "13th";
                case b13:
                    return res + "b13th";
                case M12:
                    return res + "12th";
                case M11:
                    return res + "11th";
                case d11:
                    return res + "#11th";
                case M10:
                    return res + "10th";
                case M9:
                    return res + "9th";
                case d9:
                    return res + "#9th";
                case b9:
                    return res + "b9th";
                default:
                    return this.name();
            }
        }

        /**
         * Matches toString, so d9 and d11 are found by #9 and #11, not by their constant names;
         * unknown text throws IllegalArgumentException.
         */
        static Interval getEnum(String enumName) {
            for (Interval v : Interval.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }
    }

    /**
     * Constants come in pairs: the ascending form at ordinal 2k has value k+1 semitones and the
     * descending form right after it has -(k+1). fromInt, toString and ascendingValues all rely on
     * this layout.
     */
    public static enum OrientedInterval {
        m2(1),
        m2_(-1),
        M2 (2),
        M2_(-2),
        m3 (3),
        m3_(-3),
        M3 (4),
        M3_(-4),
        P4 (5),
        P4_(-5),
        b5 (6),
        b5_(-6),
        P5 (7),
        P5_(-7),
        m6 (8),
        m6_(-8),
        M6 (9),
        M6_(-9),
        b7 (10),
        b7_(-10),
        M7 (11),
        M7_(-11),
        P8 (12),
        P8_(-12),
        b9 (13),
        b9_(-13),
        M9 (14),
        M9_(-14),
        d9 (15),
        d9_(-15),
        M10 (16),
        M10_(-16),
        M11 (17),
        M11_(-17),
        d11 (18),
        d11_(-18),
        M12 (19),
        M12_(-19),
        b13 (20),
        b13_(-20),
        M13 (21),
        M13_(-21);

        /**
         * Signed size in semitones; the ascending partner's value indexes Interval.values().
         */
        int mValue;

        OrientedInterval(int v){
            mValue = v;
        }

        /**
         * Inverts the pair layout: 7 maps to index 12, P5, and -7 to index 13, P5_. Zero, or a
         * size beyond 21 in either direction, falls outside values().
         */
        public static OrientedInterval fromInt(int v){
            return v > 0 ? values()[((v-1)*2)    ] :
                           values()[((-v-1)*2)+1 ];
        }

        @Override
        public String toString() {
            // A descending constant reads its ascending partner one ordinal earlier, whose
            // positive value picks the Interval name, so P4_ prints as ↓P4.
            OrientedInterval abs = mValue < 0 ? values()[this.ordinal()-1] : this;
            String res = Interval.values()[abs.mValue].toString();
            return mValue < 0 ? "↓" + res : "↑" + res;
        }

        /**
         * Signed semitone sizes in input order, e.g. {P5, m3_} gives {7, -3}.
         */
        public static int[] toValuesArray(OrientedInterval[] array) {
            int[] res = new int[array.length];
            for (int i = 0; i < array.length; i++)
                res[i] = array[i].mValue;
            return res;
        }

        public String toTranspositionString(boolean includeArticle) {
            // Same partner lookup as toString, followed by the arrow and a space:
            // fromInt(-1).toTranspositionString(false) gives ↓ 1/2T.
            OrientedInterval abs = mValue < 0 ? values()[this.ordinal()-1] : this;
            String res = Interval.values()[abs.mValue].toTranspositionString(includeArticle);
            return (mValue < 0 ? Direction.Down.toString() : Direction.Up.toString()) + " " + res;
        }

        public static String[] toTranspositionString(OrientedInterval[] array, boolean includeArticle) {
            String[] res = new String[array.length];
            for (int i = 0; i < res.length; i++)
                res[i] = array[i].toTranspositionString(includeArticle);
            return res;
        }

        public static String[] toStdName(OrientedInterval[] array, boolean includeArticle) {
            String[] res = new String[array.length];
            for (int i = 0; i < res.length; i++)
                res[i] = array[i].toStdName(includeArticle);
            return res;
        }

        /**
         * Same lookup with the short names, e.g. M6_ with an article gives ↓ a Maj 6th.
         */
        public String toStdName(boolean includeArticle) {
            OrientedInterval abs = mValue < 0 ? values()[this.ordinal()-1] : this;
            String res = Interval.values()[abs.mValue].toStdName(includeArticle);
            return (mValue < 0 ? Direction.Down.toString() : Direction.Up.toString()) + " " + res;
        }

        /**
         * Matches toString, so the text must include the arrow, e.g. ↑P5; no match throws
         * IllegalArgumentException.
         */
        static OrientedInterval getEnum(String enumName) {
            for (OrientedInterval v : OrientedInterval.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }

        /**
         * Takes every even ordinal, the ascending forms m2 to M13, 21 values in all.
         */
        public static OrientedInterval[] ascendingValues() {
            OrientedInterval[] all = values();
            OrientedInterval[] res = new OrientedInterval[all.length / 2];
            for (int i = 0; i < all.length; i+=2)
                res[i / 2] = all[i];
            return res;
        }
    }

    public static enum Degree {
        I,
        bII,
        II,
        bIII,
        III,
        IV,
        bV,
        V,
        bVI,
        VI,
        bVII,
        VII,
        VIII;

        /**
         * Wraps modulo 12, the semitones of an octave: -1 gives VII and 14 gives II. Values below
         * -12 give a negative index.
         */
        public static Degree getFromInt(int v) {
            return Degree.values()[(12 + v) % 12];
        }
    }

    public static enum DiatonicDegree {
        I,
        II,
        III,
        IV,
        V,
        VI,
        VII;

        /**
         * Wraps modulo 7, the degrees of a seven-note material: 7 gives I, 9 gives III and -1
         * gives VII; values below -7 give a negative index.
         */
        public static DiatonicDegree getFromInt(int v) {
            return DiatonicDegree.values()[(DiatonicDegree.values().length + v) % DiatonicDegree.values().length];
        }
    }

    /**
     * Order matters: generateScale treats each constant as a mode of the nearest earlier entry in
     * mMainScales, numbered by the ordinal gap, so Dorian is mode 1 of Major and Penta_minor is
     * mode 4 of Penta. Inserting a constant shifts every later mode.
     */
    public static enum Scale {
        Major,
        Dorian,
        Phrygian,
        Lydian,
        Mixolydian,
        Aeolian,
        Locrian,
        Minor_melodic,
        Dorian_b9,
        Lydian_Aug,
        Lydian_b7,
        Mixolydian_b13,
        Locrian_n9,
        Altered,
        Minor_harmonic,
        MinorH_II,
        MinorH_III,
        MinorH_IV,
        MinorH_V,
        MinorH_VI,
        MinorH_VII,
        Dim,
        Inv_dim,
        Whole_tone,
        Chromatic,
        Penta,
        Penta_II,
        Penta_III,
        Penta_IV,
        Penta_minor,
        Penta_blues;

        @Override
        public String toString() {
            return this.name().replace("_", " ");
        }

        /**
         * Matches the text with spaces, e.g. Minor melodic; no match throws
         * IllegalArgumentException.
         */
        static Scale getEnum(String enumName) {
            for (Scale v : Scale.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }
    }

    /**
     * X is replaced by the root name in Chord.toString and by %s in Pattern.create(Quality);
     * generateChord needs a case for each constant or throws.
     */
    public static enum Quality {
        XM,
        Xm,
        Xmb5,
        Xaug,
        XM7,
        Xm7,
        X7,
        Xm7b5,
        Xdim,
        X7aug,
        X7sus4,
        Xsus4,
        X6,
        Xm6,
        X9,
        X7b9,
        X7d9,
        Xm9,
        X69,
        X11,
        X7d11,
        Xm11,
        X13,
        X13d11,
        X7d9d11b13;

        /**
         * Some names are rewritten with # and symbols here; getEnum matches this text, so X7#9
         * finds X7d9.
         */
        @Override
        public String toString() {
            switch (this) {
                case Xdim:
                    return "Xº7";
                case Xaug:
                    return "X+";
                case X7aug:
                    return "X+7";
                case X7d9d11b13:
                    return "X7#9#11b13";
                case X7d11:
                    return "X7#11";
                case X13d11:
                    return "X13#11";
                case X7d9:
                        return "X7#9";
                default:
                    return this.name();
            }
        }

        static Quality getEnum(String enumName) {
            for (Quality v : Quality.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }

    }


    /**
     * Pitch class plus octave number, parsed from text such as Eb4.
     */
    public static class AbsoluteNote {

        public static final int OCTAVE_UNDEFINED = -1;

        public Note mNote;
        /**
         * OCTAVE_UNDEFINED (-1) when built without an octave; parse passes the same constant as
         * the second argument to Misc.parseInt for the octave character.
         */
        public int mOctave = 0;

        public AbsoluteNote(Note n){
            this(n, OCTAVE_UNDEFINED);
        }

        public AbsoluteNote(Note n, int o){
            mNote = n;
            mOctave = o;
        }

        /**
         * Cents counted from C of octave 0: A4 gives 4*1200 + 9*100 = 5700. An undefined octave of
         * -1 subtracts 1200.
         */
        public int getCents() {
            return (mOctave * 1200) + (mNote.ordinal() * 100);
        }

        @Override
        public String toString(){
            return mNote.toString() + String.valueOf(mOctave);
        }

        @Override
        public boolean equals(Object o){
            // o must not be null, since getClass is called on it before any cast.
            return o.getClass() == getClass() && ((AbsoluteNote)o).mNote == mNote && ((AbsoluteNote)o).mOctave == mOctave;
        }

        /**
         * Reads a letter at index 0, an optional b or # at index 1 that moves the ordinal by one
         * semitone with wrap-around, then one octave character. Eb4 gives Dd in octave 4, C3 gives
         * C in octave 3, and Cb5 wraps to B while keeping octave 5. The letter must be a natural
         * constant name, and a character must exist at the octave position or substring throws.
         */
        public static AbsoluteNote parse(String s) {
            int currentIndex = 0;
            Note n = Note.valueOf(s.substring(currentIndex,currentIndex+1));
            currentIndex++;
            Alteration alteration = Alteration.getEnum(s.substring(currentIndex,currentIndex+1));
            if (alteration != Alteration.undefined) {
                currentIndex++;
                Note[] noteList = Note.values();
                n = noteList[(n.ordinal()+alteration.delta()+noteList.length)%noteList.length];
            }
            int octave = Misc.parseInt(s.substring(currentIndex,currentIndex+1), OCTAVE_UNDEFINED);
            return new MusicEngine.AbsoluteNote(n, octave);
        }

    }


    /**
     * Scale degree stored 1-based, with a stored octave that skips 0: stored 1 and 2 are logical
     * octaves 0 and 1, while negative octaves are stored as is, so logical -1 is stored as -1.
     */
    public static class AbsoluteDegree implements Parcelable {

        /**
         * Marks an index that parse could not read; INVALID_OCTAVE is 0, the one stored octave no
         * valid degree uses.
         */
        public static final int INVALID_INDEX = -1;
        public static final int INVALID_OCTAVE = 0;
        /**
         * Stored octave of logical octave 0, used when only an index is given.
         */
        public static final int DEFAULT_OCTAVE = 1;

        public int mIndex = INVALID_INDEX;
        public int mOctave = INVALID_OCTAVE;

        public AbsoluteDegree(int index, int o) {
            mIndex = index;
            mOctave = o;
        }

        public AbsoluteDegree(int index){
            this(index, DEFAULT_OCTAVE);
        }

        /**
         * Splits a flat degree count: octave = value / materialLength + baseOctave, raised by one
         * when not negative, and index = remainder + 1. For value 9, length 7, base -1: 9/7 = 1, 1
         * - 1 = 0, stored as 1, index 3; toInt(7, -1) returns 9. Java division truncates toward
         * zero, so a negative value yields index 0 or below and does not round-trip.
         */
        public static AbsoluteDegree createFromInt(int value, int materialLength, int baseOctave) {
            int octave = (value / materialLength) + baseOctave;
            int degree = value % materialLength;
            octave = octave >= 0 ? octave+1: octave;
            degree += 1;
            return new AbsoluteDegree(degree, octave);
        }

        /**
         * Zero-based position in the material array.
         */
        public int logicalIndex(){
            return (mIndex-1);
        }

        /**
         * Undoes the skipped 0: stored 1 gives 0, 2 gives 1, and -1 stays -1.
         */
        public int logicalOctave(){
            return mOctave < 0 ? mOctave : mOctave-1;
        }

        /**
         * Inverse of createFromInt: materialLength steps per logical octave above baseOctave, plus
         * the zero-based index.
         */
        public int toInt(int materialLength, int baseOctave) {
            return ((logicalOctave() - baseOctave) * (materialLength)) + logicalIndex();
        }

        /**
         * Semitones from the material root: in the major material {0,2,4,5,7,9,11}, index 5 in
         * stored octave 2 gives 7 + 12 = 19. The index must lie within material.
         */
        public int toHalfTone(int[] material) {
            int octave = logicalOctave();
            return (material[logicalIndex()] + (octave * 12) );
        }

        public String getDescription(int[] material) {
            return getDescription(material, 0);
        }

        /**
         * Names the pitch of this degree, taking baseNoteHT as the root's semitone, and appends
         * the octave offset.
         */
        public String getDescription(int[] material, int baseNoteHT) {
            int octave = logicalOctave();
            String octaveStr = octave >= 0 ? "+" : "" ;
            // Suffix by logical octave: none for 0, (+8ve) and (-8ve) for 1 and -1, otherwise a
            // count such as (+2x8ve) for 2 or (-3x8ve) for -3.
            octaveStr = octave == 0 ? "" : (octave == 1 ? " (+8ve)" : ( octave == -1 ? " (-8ve)" : String.format(" (%s%dx8ve)", octaveStr, octave)) );
            // Adding 120 keeps the sum non-negative before % 12 for offsets down to -120. Example:
            // major material, index 3 and baseNoteHT 2 give 4 + 2 = 6, Fd, shown as Gb/F#.
            return String.format("%s%s", Note.values()[(material[logicalIndex()] + baseNoteHT + 120) % 12].bothName(), octaveStr);
        }

        @Override
        public String toString(){
            // Stored octave first, then index, e.g. 1_3; parse reads the same layout.
            return String.format("%d_%d", mOctave, mIndex);
        }

        @Override
        public boolean equals(Object o){
            return o.getClass() == getClass() && ((AbsoluteDegree)o).mIndex == mIndex && ((AbsoluteDegree)o).mOctave == mOctave;
        }

        /**
         * Two fields are octave_index; a single field is an index with DEFAULT_OCTAVE. Each field
         * goes through Misc.parseInt with the matching INVALID_ constant as second argument.
         */
        public static AbsoluteDegree parse(String s) {
            String[] data = s.split("_");
            return data.length == 1 ? new AbsoluteDegree(Misc.parseInt(data[0], INVALID_INDEX)) : new AbsoluteDegree(Misc.parseInt(data[1], INVALID_INDEX), Misc.parseInt(data[0], INVALID_OCTAVE));
        }

        public static AbsoluteDegree[] parse(String[] s) {
            AbsoluteDegree[] res = new AbsoluteDegree[s.length];
            for (int i=0; i < s.length; i++)
                res[i] = parse(s[i]);
            return res;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Octave then index; the Parcel constructor reads them back in this order, so both
            // must change together.
            dest.writeInt(mOctave);
            dest.writeInt(mIndex);
        }

        private AbsoluteDegree(Parcel in) {
            mOctave = in.readInt();
            mIndex = in.readInt();
        }

        /**
         * True when each degree is exactly one step above the previous one in the flat numbering
         * of toInt with base START_OCTAVE; arrays with zero or one element return true. With
         * length 7, 1_7 then 2_1 is continuous, since they number 13 and 14.
         */
        public static boolean isContinuous(AbsoluteDegree[] currentDegrees, int materialLength) {
            for (int i = 1; i < currentDegrees.length; i++)
                if (currentDegrees[i-1].toInt(materialLength, START_OCTAVE)+1 != currentDegrees[i].toInt(materialLength, START_OCTAVE))
                    return false;
            return true;
        }

        public static final Parcelable.Creator<AbsoluteDegree> CREATOR = new Parcelable.Creator<AbsoluteDegree>() {
            public AbsoluteDegree createFromParcel(Parcel in) {
                return new AbsoluteDegree(in);
            }

            public AbsoluteDegree[] newArray(int size) {
                return new AbsoluteDegree[size];
            }
        };

    }

    /**
     * Root pitch class and quality; generateChord turns them into semitones above C.
     */
    public static class Chord{
        public Note mNote;
        public Quality mQuality;

        public Chord(Note n, Quality q){
            mNote = n;
            mQuality = q;
        }

        /**
         * Substitutes the root name for X in the quality text, e.g. D with Xm7 gives Dm7; with
         * syllable names a space is inserted, giving Re m7.
         */
        @Override
        public String toString(){
            return mGlobalNoteNames == NoteNames.Do_Re_Mi_Fa_Sol ?
                    mQuality.toString().replace("X", mNote.toString() + " ") :
                    mQuality.toString().replace("X", mNote.toString());
        }

        @Override
        public boolean equals(Object o){
            return o.getClass() == getClass() && ((Chord)o).mNote == mNote && ((Chord)o).mQuality == mQuality;
        }

        /**
         * New array on every call: the root's ordinal added to the quality's chord tones.
         */
        public int[] notes() {
            return generateChord(this);
        }
    }

    /**
     * Sequence of offsets plus display text and a sound id. With mIsDiatonic the offsets are steps
     * along a material, otherwise semitones; every apply method resolves them through
     * Transposition.apply.
     */
    public static class Pattern implements Parcelable {

        /**
         * Sound id bases; create adds a scale, quality or cadence ordinal or an interval value to
         * one of them, and NO_ID marks a pattern with no sound.
         */
        public static final int NO_ID = -100000;
        public static final int SOUND_NOTE_ID = -1000;
        public static final int SOUND_NOTE_GUIDO_ID = -1500;
        public static final int SOUND_CHROMATIC_ID = -2000;
        public static final int SOUND_DIATONIC_ID = -3000;
        public static final int SOUND_SCALE_ID = -4000;
        public static final int SOUND_QUALITY_ID = -5000;
        public static final int SOUND_CADENCE_ID = -6000;
        /**
         * Tokens left in descriptions and replaced by formatDescription once the start note,
         * material and arpeggio are known.
         */
        public static final String NOTE_PLACEHOLDER = "#NOTE#";
        public static final String ARPEGGIO_PLACEHOLDER = "#ARP#";
        public static final String MATERIAL_PLACEHOLDER = "#MAT#";

        /**
         * Offsets from the start note, in semitones or material steps depending on mIsDiatonic.
         */
        public int[] mValues;
        /**
         * Format string with at most one %s, which getDescription fills with mExtraDescription or
         * with nothing.
         */
        public String mDescription;
        public String mExtraDescription;
        public boolean mIsDiatonic;
        public int mSoundId;

        /**
         * Leaves mExtraDescription null; the five-argument form sets it.
         */
        private Pattern(int[] values, String description, boolean isDiatonic, int soundId) {
            mValues = values;
            mDescription = description;
            mIsDiatonic = isDiatonic;
            mSoundId = soundId;
        }

        private Pattern(int[] values, String description, boolean isDiatonic, int soundId, String extraDescription) {
            this(values, description, isDiatonic, soundId);
            mExtraDescription = extraDescription;
        }

        /**
         * Copies the values array, so edits to the copy's mValues do not reach the source; the
         * strings are shared.
         */
        public Pattern(Pattern copy) {
            mValues = Arrays.copyOf(copy.mValues, copy.mValues.length);
            mDescription = copy.mDescription;
            mIsDiatonic = copy.mIsDiatonic;
            mExtraDescription = copy.mExtraDescription;
            mSoundId = copy.mSoundId;
        }

        @Override
        public String toString() {
            return String.format("%s(%s): %s->%s",
                    mDescription,
                    mExtraDescription,
                    mIsDiatonic ? "D" : "C",
                    Arrays.toString(mValues));
        }

        /**
         * Each offset is applied independently from st, not chained: with the major material, st 2
         * and diatonic values {0, 2, 4} give {2, 5, 9}.
         */
        public int[] apply(int st, int[] material) {
            int[] res = new int[mValues.length];
            for (int i=0; i < res.length; i++){
                res[i] = Transposition.apply(st, material, mIsDiatonic, mValues[i]);
            }
            return res;
        }

        /**
         * Runs each pattern from the same start with its own diatonic flag and wraps each result
         * in one Figure.
         */
        public static Figure[] apply(Pattern[] patterns, int st, int[] material) {
            Figure[] res = new Figure[patterns.length];
            for (int i=0; i < patterns.length; i++) {
                Pattern p = patterns[i];
                int[] tmp = new int[p.mValues.length];
                for (int j=0; j < tmp.length; j++) {
                    tmp[j] = Transposition.apply(st, material, p.mIsDiatonic, p.mValues[j]);
                }
                res[i] = new Figure(tmp);
            }
            return res;
        }

        /**
         * Returns one Figure per offset, each being the whole figure f moved by that offset.
         */
        public Figure[] apply(Figure f, int[] material) {
            Figure[] res = new Figure[mValues.length];
            for (int i=0; i < res.length; i++){
                res[i] = Transposition.apply(f, material, mIsDiatonic, mValues[i]);
            }
            return res;
        }

        @Override
        public boolean equals(Object o){
            return o.getClass() == getClass() && ((Pattern)o).mValues == mValues && ((Pattern)o).mIsDiatonic == mIsDiatonic;
        }

        /**
         * Plain text replacement of all three placeholders; description must not be null.
         */
        public static String formatDescription(String description, String firstNoteName, String materialName, String arpeggioName) {
            return description.replace(NOTE_PLACEHOLDER, firstNoteName).
                    replace(MATERIAL_PLACEHOLDER, materialName).
                    replace(ARPEGGIO_PLACEHOLDER, arpeggioName);
        }

        /**
         * A two-value pattern starting at 0 is a single interval and gets base plus the second
         * value as sound id: chromatic {0, 7} gives -2000 + 7 = -1993 and diatonic {0, 4} gives
         * -2996. The extra text names the start note for the %s in the description.
         */
        public static Pattern create(int[] values, boolean isDiatonic, boolean isTransposition) {
            int soundId = NO_ID;
            if ((values.length == 2) && (values[0] == 0)) {
                soundId = isDiatonic ? values[1] + SOUND_DIATONIC_ID :
                        values[1] + SOUND_CHROMATIC_ID;
            }
            return new MusicEngine.Pattern(values,
                    MusicEngine.describe(values, isDiatonic, isTransposition),
                    isDiatonic,
                    soundId,
                    " from " + NOTE_PLACEHOLDER);
        }

        /**
         * Values are the scale closed by its octave, e.g. Major gives {0,2,4,5,7,9,11,12};
         * getDescription puts the note placeholder in front of the scale name.
         */
        public static Pattern create(Scale s) {
            return new Pattern(generateScaleWithOctave(s),
                    "%s" + s.toString() + " " + ARPEGGIO_PLACEHOLDER,
                    false,
                    s.ordinal()+SOUND_SCALE_ID,
                    NOTE_PLACEHOLDER + " ");
        }

        /**
         * Chord tones from root 0; X becomes %s so the note text lands where the root name goes,
         * giving #NOTE# m7 #ARP# for Xm7.
         */
        public static Pattern create(Quality quality) {
            return new Pattern(generateChord(0, quality),
                    quality.toString().replace("X", "%s") + " " + ARPEGGIO_PLACEHOLDER,
                    false,
                    quality.ordinal()+SOUND_QUALITY_ID,
                    NOTE_PLACEHOLDER + " ");
        }

        /**
         * The description is the chord name as spelled at call time and has no %s, so
         * String.format ignores the extra text.
         */
        public static Pattern create(Chord chord) {
            return new Pattern(generateChord(chord),
                    chord.toString() + " " + ARPEGGIO_PLACEHOLDER,
                    false,
                    NO_ID,
                    NOTE_PLACEHOLDER + " ");
        }

        /**
         * Values are all chord tones of the cadence concatenated; the extra text places in #NOTE#
         * after the cadence label.
         */
        public static Pattern create(StdCadence c) {
            return new Pattern(generateCadence(c),
                    c.toString() + "%s" + " " + ARPEGGIO_PLACEHOLDER,
                    false,
                    c.ordinal()+SOUND_CADENCE_ID,
                    " in " + NOTE_PLACEHOLDER);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is length, array, description, extra text, sound id, flag; the Parcel
            // constructor reads the same order, and writeIntArray also writes its own length.
            dest.writeInt(mValues.length);
            dest.writeIntArray(mValues);
            dest.writeString(mDescription);
            dest.writeString(mExtraDescription);
            dest.writeInt(mSoundId);
            dest.writeInt(mIsDiatonic ? 1 : 0);
        }

        private Pattern(Parcel in) {
            mValues = new int[in.readInt()];
            in.readIntArray(mValues);
            mDescription = in.readString();
            mExtraDescription = in.readString();
            mSoundId = in.readInt();
            mIsDiatonic = in.readInt() == 1;
        }

        public static final Parcelable.Creator<Pattern> CREATOR = new Parcelable.Creator<Pattern>() {
            public Pattern createFromParcel(Parcel in) {
                return new Pattern(in);
            }

            public Pattern[] newArray(int size) {
                return new Pattern[size];
            }
        };

        /**
         * With showNote the %s receives the extra text, otherwise an empty string; a description
         * without %s ignores the argument.
         */
        public String getDescription(boolean showNote) {
            return String.format(mDescription, showNote ? mExtraDescription : "");
        }

        public int getDescriptionSoundId(){
            return mSoundId;
        }

        /**
         * Picks the sound id for the note name according to the global naming mode.
         */
        public static int soundNoteId() {
            return mGlobalNoteNames == NoteNames.Do_Re_Mi_Fa_Sol ? SOUND_NOTE_GUIDO_ID : SOUND_NOTE_ID;
        }
    }

    /**
     * Diatonic patterns in material steps from the start note: Triad {0, 2, 4} takes every other
     * degree, and Scale lists eight degrees ending on the octave of a seven-note material. Each
     * constant holds one Pattern built in its constructor.
     */
    public enum StdPattern {
        Triad(new int[]{0, 2, 4}),
        Tetrad(new int[]{0, 2, 4, 6}),
        Pentad(new int[]{0, 2, 4, 6, 8}),
        Hexad(new int[]{0, 2, 4, 6, 8, 10}),
        Heptad(new int[]{0, 2, 4, 6, 8, 10, 12}),
        Full_Triad(new int[]{0, 2, 4, 7}),
        Full_Tetrad(new int[]{0, 2, 4, 6, 7}),
        Scale(new int[]{0, 1, 2, 3, 4, 5, 6, 7}),
        II(new int[]{1, 3, 5, 7}),
        V(new int[]{4, 6, 8, 10});

        private Pattern mP;

        /**
         * The description is formatted here to, e.g., Triad #ARP# in #MAT#, leaving no %s for the
         * note text.
         */
        StdPattern(int[] v) {
            mP = new Pattern(v, String.format("%s %s in %s", this.toString(), Pattern.ARPEGGIO_PLACEHOLDER, Pattern.MATERIAL_PLACEHOLDER), true, Pattern.NO_ID, Pattern.NOTE_PLACEHOLDER + " ");
        }

        /**
         * Returns the stored instance, not a copy; its fields are public, so a change made through
         * it is seen by every caller.
         */
        Pattern pattern() {
            return mP;
        }

        @Override
        public String toString() {
            return this.name().replace("_", " ");
        }

        /**
         * Uses valueOf, so entries must be constant names such as Full_Triad, not toString text;
         * an unknown name throws IllegalArgumentException.
         */
        public static StdPattern[] parseArray(String[] sArray) {
            StdPattern[] res = new StdPattern[sArray.length];
            int index = 0;
            for (String s : sArray)
                res[index++] = valueOf(s);
            return res;
        }

    }

    /**
     * One signed offset, in semitones or material steps; the instance apply methods delegate to
     * the static ones.
     */
    public static class Transposition implements Parcelable {

        public int mValue;
        public boolean mIsDiatonic;

        public Transposition(int value, boolean diatonic) {
            mValue = value;
            mIsDiatonic = diatonic;
        }

        public static Transposition createChromatic(int i) {
            return new Transposition(i, false);
        }

        public static Transposition createDiatonic(int i) {
            return new Transposition(i, true);
        }

        public int apply(int st, int[] material) {
            return Transposition.apply(st, material, mIsDiatonic, mValue);
        }

        public Figure apply(Figure f, int[] material) {
            return Transposition.apply(f, material, mIsDiatonic, mValue);
        }

        /**
         * Chromatic mode adds delta. Diatonic mode splits st into pitch class and octave, finds
         * the pitch class in material, moves delta steps and rebuilds the semitone value. Material
         * must be sorted ascending, as binarySearch requires, and must contain the pitch class of
         * st.
         */
        public static int apply(int st, int[] material, boolean isDiatonic, int delta) {
            if (isDiatonic) {
                // The 120 keeps the remainder non-negative for st down to -120, so -3 gives pitch
                // class 9 in octave -1.
                int octaveFreeST = (120 + st) % 12;
                int octave = (st - octaveFreeST) / 12;
                int index = Arrays.binarySearch(material, octaveFreeST);
                int newIndex = (index + delta);
                // Upward wrap: with major material, st 9 (index 5) and delta 3 give index 8, so
                // the octave rises by 1 and index 1 gives 2 + 12 = 14.
                if (newIndex >= material.length) {
                    octave+=(newIndex/material.length);
                    newIndex=(newIndex%material.length);
                } else if (newIndex < 0) {
                    // Downward wrap: (newIndex+1)/length counts whole octaves below with
                    // truncation toward zero, and the extra -1 covers the partial one. st 2 (index
                    // 1) with delta -3 gives -2: octave -1, index (70 - 2) % 7 = 5, result 9 - 12
                    // = -3. A newIndex of -8 drops two octaves to index 6, giving 11 - 24 = -13.
                    // The 10 times length term holds for newIndex down to -10 times length.
                    octave+=((newIndex+1)/material.length);
                    octave-=1;
                    newIndex=((10*material.length)+newIndex)%material.length;
                }
                st = material[newIndex] + (octave * 12);
            }
            else
                st += delta;
            return st;
        }

        /**
         * Transposes every value of f with the same rule, keeping the order.
         */
        public static Figure apply(Figure f, int[] material, boolean isDiatonic, int delta) {
            int[] transposedData = new int[f.values().length];
            for (int i = 0; i < transposedData.length; i++)
                transposedData[i] = Transposition.apply(f.values()[i], material, isDiatonic, delta);
            return new Figure(transposedData);
        }

        /**
         * Zero counts as Up.
         */
        public Direction direction() {
            return (mValue >= 0) ? Direction.Up : Direction.Down;
        }

        @Override
        public String toString() {
            // Diatonic reads e.g. ↓ 3 degrees; chromatic names the interval by semitone count,
            // e.g. ↑ a P5 for 7, so the magnitude must not exceed 21.
            return mIsDiatonic ? (direction().toString() + " " + Math.abs(mValue) + " degrees") : (direction().toString() + " a " + Interval.values()[Math.abs(mValue)].toString());
        }

        @Override
        public boolean equals(Object o){
            // o must not be null, since getClass is called on it.
            return o.getClass() == getClass() && ((Transposition)o).mValue == mValue && ((Transposition)o).mIsDiatonic == mIsDiatonic;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Value, then the flag as 1 or 0; the Parcel constructor reads them in this order.
            dest.writeInt(mValue);
            dest.writeInt(mIsDiatonic ? 1 : 0);
        }

        private Transposition(Parcel in) {
            mValue = in.readInt();
            mIsDiatonic = in.readInt() == 1;
        }

        public static final Parcelable.Creator<Transposition> CREATOR = new Parcelable.Creator<Transposition>() {
            public Transposition createFromParcel(Parcel in) {
                return new Transposition(in);
            }

            public Transposition[] newArray(int size) {
                return new Transposition[size];
            }
        };

    }

    /**
     * Each constant lists two or three chords in C and stores them as chromatic Patterns of
     * semitones above C, which generateCadence concatenates. II_V yields {2,5,9,12} for Dm7 and
     * {7,11,14,17} for G7. The chord names in these descriptions use the naming mode in force when
     * the enum is first initialized.
     */
    public enum StdCadence {
        II_V("II-V (Tetrads)", new Chord(Note.D, Quality.Xm7), new Chord(Note.G, Quality.X7)),
        II_V_I("II-V-I (Tetrads)", new Chord(Note.D, Quality.Xm7), new Chord(Note.G, Quality.X7), new Chord(Note.C, Quality.XM7)),
        V_I("V-I (Tetrads)", new Chord(Note.G, Quality.X7), new Chord(Note.C, Quality.XM7)),
        II_V_Triads("II-V (Triads)", new Chord(Note.D, Quality.Xm), new Chord(Note.G, Quality.XM)),
        II_V_I_Triads("II-V-I (Triads)", new Chord(Note.D, Quality.Xm), new Chord(Note.G, Quality.XM), new Chord(Note.C, Quality.XM)),
        V_I_Triads("V-I (Triads)", new Chord(Note.G, Quality.XM), new Chord(Note.C, Quality.XM)),
        minor_II_V("Minor II-V (Tetrads)", new Chord(Note.D, Quality.Xm7b5), new Chord(Note.G, Quality.X7aug)),
        minor_II_V_I("Minor II-V-I (Tetrads)", new Chord(Note.D, Quality.Xm7b5), new Chord(Note.G, Quality.X7aug), new Chord(Note.C, Quality.Xm7)),
        minor_V_I("Minor V-I (Tetrads)", new Chord(Note.G, Quality.X7aug), new Chord(Note.C, Quality.Xm7)),
        minor_II_V_Triads("Minor II-V (Triads)", new Chord(Note.D, Quality.Xmb5), new Chord(Note.G, Quality.Xaug)),
        minor_II_V_I_Triads("Minor II-V-I (Triads)", new Chord(Note.D, Quality.Xmb5), new Chord(Note.G, Quality.Xaug), new Chord(Note.C, Quality.Xm)),
        minor_V_I_Triads("Minor V-I (Triads)", new Chord(Note.G, Quality.Xaug), new Chord(Note.C, Quality.Xm));


        private String mDesc;
        private Pattern[] mSequence;

        /**
         * Three-chord form; the two-chord form below differs only in array length.
         */
        StdCadence(String desc, Chord first, Chord second, Chord third) {
            mDesc = desc;
            mSequence = new Pattern[3];
            mSequence[0] = Pattern.create(first);
            mSequence[1] = Pattern.create(second);
            mSequence[2] = Pattern.create(third);
        }

        StdCadence(String desc, Chord first, Chord second) {
            mDesc = desc;
            mSequence = new Pattern[2];
            mSequence[0] = Pattern.create(first);
            mSequence[1] = Pattern.create(second);
        }

        /**
         * Returns the stored array itself.
         */
        public Pattern[] patterns() {
            return mSequence;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * Matches the label text such as II-V-I (Tetrads); it is an instance method, so it needs a
         * constant to be called on, and no match throws IllegalArgumentException.
         */
        public StdCadence getEnum(String enumName) {
            for (StdCadence v : StdCadence.values())
                if (v.toString().equals(enumName))
                    return v;
            throw new IllegalArgumentException();
        }
    }

    enum Instrument {
        Piano, Guitar, Trumpet, DBassArc, Piano2, DBassPizz;
    }



    /***********************************************/
    /*              engine functions               */
    /***********************************************/

    public static void setNoteNames(NoteNames noteNames) {
        // Affects names built after this call; descriptions already stored in patterns keep the
        // old spelling.
        mGlobalNoteNames = noteNames;
    }

    /**
     * Chromatic values wrap through Degree and diatonic ones through DiatonicDegree; a negative
     * value gets a minus sign and a value past the first octave gets (8ve). Chromatic 14 gives
     * II(8ve), chromatic -1 gives -VII and diatonic 9 gives III(8ve).
     */
    public static String getDegreeDescription(int v, boolean isDiatonic) {
        String prefix = "";
        String suffix = "";
        if (v < 0)
            prefix = "-";
        if (isDiatonic ? v > 6 : v > 11)
            suffix = "(8ve)";
        String d = isDiatonic ? DiatonicDegree.getFromInt(v).toString() : Degree.getFromInt(v).toString();
        return String.format("%s%s%s", prefix, d, suffix);
    }

    /**
     * Zero and negative intervals take the down arrow. Diatonic 4 gives ↑ on degree V%s of #MAT#;
     * chromatic 7 gives ↑ 5th%s, the semitone count picking the short name, so its magnitude must
     * not exceed 21.
     */
    public static String describeInterval(int interval, boolean isDiatonic) {
        return ((interval > 0 ? Direction.Up.toString() : Direction.Down.toString()) + " "
                + (isDiatonic ? ("on degree " + DiatonicDegree.getFromInt(interval).toString() + "%s of " + Pattern.MATERIAL_PLACEHOLDER)
                :
                Interval.values()[Math.abs(interval)].toStdName(false) + "%s"));
    }

    /**
     * Two values starting at 0 are one interval from the root; two values with any other first
     * value give an empty string. Longer lists name each value's degree: diatonic {0, 2, 4} gives
     * I, III, V%s of #MAT#.
     */
    private static String describePattern(int[] values, boolean isDiatonic) {
        String res = "";
        if (values.length == 2) {
            res = values[0] == 0 ? describeInterval(values[1], isDiatonic) : res;
        }
        else {
            List<String> strList = new ArrayList<>();
            for (int v : values)
                strList.add(getDegreeDescription(v, isDiatonic));
            res = TextUtils.join(", ", strList) + "%s"+ (isDiatonic ? (" of " + Pattern.MATERIAL_PLACEHOLDER) : "") ;
        }
        return res;
    }

    /**
     * For transpositions, a chromatic {0, v} becomes an oriented interval, e.g. ↓ P5 for -7.
     * Otherwise a leading 0 adds Repeat and a trailing 0 adds back to root around the moves in
     * between; values must not be empty.
     */
    private static String describe(int[] values, boolean isDiatonic, boolean isTransposition) {
        String res = "";
        if (isTransposition) {
            if ((values.length == 2) && (values[0] == 0) && (!isDiatonic))
                res = OrientedInterval.fromInt(values[1]).toTranspositionString(false);
            else {
                List<String> strList = new ArrayList<>();
                int startIndex = 0;
                int endIndex = values.length - 1;
                boolean putBackToRoot = false;
                if (values[0] == 0) {
                    strList.add("Repeat");
                    startIndex++;
                }
                if (values[values.length - 1] == 0) {
                    endIndex--;
                    putBackToRoot = true;
                }
                // One move left: diatonic {0, 3} reads Repeat and Transpose ↑ on degree IV%s of
                // #MAT#. Several moves: diatonic {0, 2, 4, 0} reads Repeat and Transpose on
                // degrees III and V of #MAT# and back to root.
                if (startIndex == endIndex)
                    res = "Transpose " + describePattern(new int[]{0, values[startIndex]}, isDiatonic);
                else {
                    List<String> degreeList = new ArrayList<>();
                    for (int i = startIndex; i < endIndex; i++)
                        degreeList.add(getDegreeDescription(values[i], isDiatonic));
                    res = "Transpose on degrees " + TextUtils.join(", ", degreeList) + " and " + getDegreeDescription(values[endIndex], isDiatonic) + (isDiatonic ? " of " + Pattern.MATERIAL_PLACEHOLDER : "");
                }
                strList.add(res);
                if (putBackToRoot)
                    strList.add("back to root");
                res = TextUtils.join(" and ", strList);
            }
        }
        else
            res  = describePattern(values, isDiatonic);

        return res;
    }

    /**
     * note is a semitone count and delta a detune in cents, e.g. (9, -20) gives 880; the
     * three-argument form adds 1200 per octave.
     */
    public static int toCents(int note, int delta){
        return (note * 100) + delta;
    }

    public static int toCents(int note, int octave, int delta){
        return (note * 100) + delta + (octave*1200);
    }

    /**
     * Drops cents below the semitone and whole octaves: 1450 gives 14 % 12 = 2. Negative cents
     * give a negative result.
     */
    public static int centsToHT(int cents){
        return (cents/(100)) % 12;
    }

    /**
     * Resolves each degree as AbsoluteDegree.toHalfTone does, generating the scale once for all of
     * them.
     */
    public static int[] getSubScale(Scale s, AbsoluteDegree[] absoluteDegrees) {
        int[] material = generateScale(s);
        int[] res = new int[absoluteDegrees.length];
        for (int i =0; i < absoluteDegrees.length; i++)
            res[i] = material[absoluteDegrees[i].logicalIndex()] + (absoluteDegrees[i].logicalOctave() * 12);
        return res;
    }

    /**
     * Lays the material out three times, shifted by -12, 0 and +12, plus a final slot that ends up
     * at 24, then copies from position min up to but not including max around the middle copy.
     * Major with min -2 and max 9 gives {-3,-1,0,2,4,5,7,9,11,12,14}.
     */
    public static int[] getExtendedMaterial(int[] material, int min, int max) {
        int[] extended = new int[(max+1)-min];
        int[] tmp = new int[(material.length * OCTAVE_RANGE) + 1];
        for (int i = 0; i < OCTAVE_RANGE; i++)
            System.arraycopy(material, 0, tmp, material.length * i, material.length);

        // Index i gets (i / length - 1) octaves, so the first copy sits an octave below the
        // material.
        for (int i =0; i < tmp.length; i++)
            tmp[i]+=((i/material.length)-1) * 12;

        // min must be at least -material.length; an end past the length of tmp pads with zeros, as
        // Arrays.copyOfRange does.
        extended = Arrays.copyOfRange(tmp, (material.length*(1))+min, (material.length*(1))+max);
        return extended;
    }

    /**
     * Same window as getExtendedMaterial over repeated weights without octave shifts; the trailing
     * slot stays 0.
     */
    public static int[] getExtendedWeights(int[] weights, int min, int max) {
        int[] extended = new int[(max+1)-min];
        int[] tmp = new int[(weights.length * OCTAVE_RANGE) + 1];
        for (int i = 0; i < OCTAVE_RANGE; i++)
            System.arraycopy(weights, 0, tmp, weights.length * i, weights.length);
        extended = Arrays.copyOfRange(tmp, (weights.length*(1))+min, (weights.length*(1))+max);
        return extended;
    }

    /**
     * Keeps the first max + 1 - min weights, padding with zeros when there are fewer.
     */
    public static int[] getExtendedMoveWeights(int[] weights, int min, int max) {
        return Arrays.copyOf(weights, (max+1)-min);
    }

    public static int[] generateChord(Chord c) {
        return  generateChord(c.mNote.ordinal(), c.mQuality);
    }

    /**
     * Chord tones are stacked thirds from mBaseChord, one per alteration entry, each moved by its
     * alteration in semitones and raised by the root. Xm7b5 on D (2): {0,4,7,11} + {0,-1,-1,-1} +
     * 2 = {2,5,8,12}. Results are not reduced to one octave.
     */
    public static int[] generateChord(int fundamental, Quality quality) {
        int[] alterations;

        switch (quality) {
            case Xmb5:
                alterations = new int[]{0,-1,-1};
                break;
            case Xm:
                alterations = new int[]{0,-1, 0};
                break;
            case Xdim:
                alterations = new int[]{0,-1,-1,-2};
                break;
            case Xaug:
                alterations = new int[]{0, 0, 1};
                break;
            case XM:
                alterations = new int[]{0, 0, 0};
                break; //Major
            case Xsus4:
                alterations = new int[]{0, 1, 0};
                break;
            case X6:
                alterations = new int[]{0,0,0,-2};
                break;
            case X9:
                alterations = new int[]{0,0,0,-1, 0};
                break;
            case Xm6:
                alterations = new int[]{0,-1,0,-2};
                break;
            case X11:
                alterations = new int[]{0,0,0,-1,0,0};
                break;
            case Xm11:
                alterations = new int[]{0,-1,0,-1,0,0};
                break;
            case Xm9:
                alterations = new int[]{0,-1,0,-1,0};
                break;
            case X13:
                alterations = new int[]{0,0,0,-1,0,0,0};
                break;
            case X7b9:
                alterations = new int[]{0,0,0,-1,-1};
                break;
            case X69:
                alterations = new int[]{0,0,0,-2,0};
                break;
            case X7sus4:
                alterations = new int[]{0,1,0,-1};
                break;
            case X7:
                alterations = new int[]{0,0,0,-1};
                break; //Dominant non-altered
            case X7aug:
                alterations = new int[]{0,0,1,-1};
                break; //Dominant raised fifth
            case X7d9:
                alterations = new int[]{0,0,0,-1,1};
                break;
            case X7d11:
                alterations = new int[]{0,0,0,-1,0,1};
                break;
            case X13d11:
                alterations = new int[]{0,0,0,-1,0,1,0};
                break;
            case X7d9d11b13:
                alterations = new int[]{0,0,0,-1,1,1,-1};
                break;
            case XM7:
                alterations = new int[]{0, 0, 0, 0};
                break; //Major seventh
            case Xm7:
                alterations = new int[]{0,-1,0,-1};
                break; //Minor seventh
            case Xm7b5:
                alterations = new int[]{0,-1,-1,-1};
                break; //Minor seventh flat fifth
            default:
                throw new IllegalArgumentException("Unsupported enum value");
        }

        // The alteration array's length picks how many stacked thirds are taken, up to the seven
        // in mBaseChord.
        int[] res = Arrays.copyOf(mBaseChord, alterations.length);
        for (int i=0; i<res.length;i++) {
            res[i]+=(alterations[i] + fundamental);
        }
        return res;

    }

    /**
     * Appends 12 so the scale closes on its octave.
     */
    public static int[] generateScaleWithOctave(Scale s) {
        int[] res = generateScale(s);
        res = Arrays.copyOf(res, res.length+1);
        res[res.length-1] = 12;
        return res;
    }

    /**
     * Finds the parent scale and mode number from ordinals, then rotates the parent's semitone
     * list.
     */
    public static int[] generateScale(Scale s) {
        Scale mainScale = null;
        // Keeps the last main scale whose ordinal is not above that of s; Major has ordinal 0, so
        // one is always found, and the loop relies on mMainScales being in ordinal order.
        for (int i=0; (i< mMainScales.length) && (mMainScales[i].ordinal() <= s.ordinal()); i++)
            mainScale = mMainScales[i];

        // Mode number is the ordinal gap, e.g. Altered minus Minor_melodic gives 6.
        int scaleMode = s.ordinal()-mainScale.ordinal();

        int[] mainScaleValues;

        switch (mainScale) {
            case Major:
                mainScaleValues = new int[] {0,2,4,5,7,9,11};
                break; //Major
            case Minor_melodic:
                mainScaleValues = new int[] {0,2,3,5,7,9,11};
                break; //Melodic Minor
            case Minor_harmonic:
                mainScaleValues = new int[] {0,2,3,5,7,8,11};
                break;
            case Whole_tone:
                mainScaleValues = new int[] {0,2,4,6,8,10};
                break;
            case Chromatic:
                mainScaleValues = new int[] {0,1,2,3,4,5,6,7,8,9,10,11};
                break;
            case Dim:
                mainScaleValues = new int[] {0,2,3,5,6,8,9,11};
                break;
            case Penta:
                mainScaleValues = new int[] {0,2,4,7,9};
                break;
            case Penta_blues:
                mainScaleValues = new int[] {0,3,5,6,7,10};
                break;
            default:
                mainScaleValues = null;
        }
        return generateScaleMode(mainScaleValues, scaleMode);
    }

    /**
     * Mode 0 returns the input array itself. Otherwise reads from element mode with wrap-around,
     * then subtracts that element's value modulo 12 so the result starts at 0 and stays ascending.
     * Dorian from major: {2,4,5,7,9,11,0} minus 2 gives {0,2,3,5,7,9,10}.
     */
    public static int[] generateScaleMode(int[] scale, int mode) {
        if (mode == 0)
            return scale;
        int[] res = new int[scale.length];
        for (int i =0; i < scale.length; i++)
            res[i] = scale[(i + mode) % scale.length];
        //Normalize
        for (int i =0; i < scale.length; i++)
            res[i] = ((res[i] - scale[mode]) + 12) % 12;
        return res;
    }

    /**
     * Sums the chord lengths first, then copies each chord's values in order; minor_V_I_Triads
     * gives G+ then Cm as {7,11,15,0,3,7}.
     */
    public static int[] generateCadence(StdCadence c) {
        int size = 0;
        for (Pattern p: c.patterns())
            size+= p.mValues.length;
        int[] res = new int[size];
        int index = 0;
        for (Pattern p: c.patterns()) {
            System.arraycopy(p.mValues, 0, res, index, p.mValues.length);
            index+=p.mValues.length;
        }
        return res;
    }

    /**
     * Shorthand that shows the octave and spells accidentals with flats.
     */
    public static String centsNoteName(double absoluteCents) {
        return centsNoteName(absoluteCents,
                             true,
                             Alteration.flat);
    }

    public static String centsNoteName(double absoluteCents, boolean showOctave, Alteration alteration) {
        return centsNoteName(absoluteCents,
                             showOctave,
                             alteration,
                             false);
    }

    /**
     * Splits cents into octave and remainder, rounds to the nearest semitone and keeps the
     * rounding error as the tuning offset. 5740 gives octave 4, remainder 940, index 9 and offset
     * +40, shown as A4 +40; 5770 rounds up to index 10 and shows Bb4 -30.
     */
    public static String centsNoteName(double absoluteCents, boolean showOctave, Alteration alteration, boolean showTuning) {
        // The cast truncates fractional cents before any rounding.
        int iAbsoluteCents = (int)absoluteCents;

        int octave = iAbsoluteCents / 1200;
        iAbsoluteCents = iAbsoluteCents % 1200;
        // Rounds to the nearest semitone. Values up to 50 cents below 1200 round to 12, which the
        // lines below turn into C of the next octave.
        int noteIndex = (int)(0.5 + iAbsoluteCents/100.0);
        double distance = iAbsoluteCents - (100.0 * noteIndex);
        octave += noteIndex / 12;
        noteIndex = noteIndex % 12;

        String res = Note.values()[noteIndex].toString(alteration);
        if (showOctave)
            res += String.valueOf(octave);
        // %+03d always shows a sign and pads to two digits, e.g. +05 or -30.
        if (showTuning)
            res += " " + String.format("%+03d", (int)distance);

        return res;
    }

    /**
     * Twelve names in chromatic order from C with accidentals spelled per a; natural notes follow
     * the global mode.
     */
    public static CharSequence[] noteNames(Alteration a) {
        int i = 0;
        CharSequence[] notes = new CharSequence[Note.values().length];
        for (Note n : Note.values()) {
            notes[i++] = n.toString(a);
        }
        return notes;
    }

    /**
     * Parent scales for generateScale, in Scale ordinal order; a Scale constant not listed here is
     * a mode of the nearest earlier entry.
     */
    private static Scale[] mMainScales = new Scale[] {
            Scale.Major,
            Scale.Minor_melodic,
            Scale.Minor_harmonic,
            Scale.Dim,
            Scale.Whole_tone,
            Scale.Chromatic,
            Scale.Penta,
            Scale.Penta_blues
    };

    /**
     * Semitones of root, third, fifth, seventh, ninth, eleventh and thirteenth in a major-seventh
     * stack; generateChord takes a prefix of this and alters it.
     */
    private static int[] mBaseChord = new int[]{0, 4, 7, 11, 14, 17, 21};



}
