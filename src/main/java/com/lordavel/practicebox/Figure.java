/*
 * Represents a group of integer note values, with one value for a single note and several for a
 * chord, plus helpers that flatten an array of figures into one int array of values or of cents.
 * Equality and hashing depend only on the values array, and several methods hand out or reorder
 * that array directly.
 */
package com.lordavel.practicebox;

import java.util.Arrays;

public class Figure {


    private int mTime = 1;

    public Figure(int c) {
        mValues = new int[]{c};
    }
    /**
     * Copies the other figure's array, so later changes to either figure's values don't affect the
     * other.
     */
    public Figure(Figure f) {
        mValues = Arrays.copyOf(f.mValues, f.mValues.length);
        mTime = 1;
    }
    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show up in this
     * figure.
     */
    public Figure(int[] c) {
        mValues = c;
    }
    private  int[] mValues = null;
    private int[] mCents = null;
    public String toString() {
        return String.format("<%s>", Misc.getCommaSeparatedString(mValues));
    }

    @Override
    public boolean equals(Object o) {
        // Requires exactly the same class and the same values in the same order; {1, 2} and {2, 1}
        // are not equal.
        return o != null && o.getClass() == this.getClass() && Arrays.equals(mValues, ((Figure)o).mValues);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mValues);
    }
    public boolean hasSameNotes(Figure o) {
        return Arrays.equals(o.mValues, mValues);
    }
    public boolean contains(int value) {
        boolean result = false;
        for (int code : mValues) {
            if (code == value) {
                result = true;
                break;
            }
        }
        return result;
    }
    public int [] values() {
        return mValues;
    }
    /**
     * The cents buffer is allocated once and refilled on every call, so an array returned earlier
     * also changes when this is called again.
     */
    public int [] cents(int centsBase) {
        if (mCents == null) {
            mCents = new int[mValues.length];
        }
        for (int i = 0; i < mValues.length; ++i) {
            mCents[i] = MusicEngine.toCents(mValues[i], centsBase);
        }
        return mCents;
    }
    /**
     * Returns null until cents(int) has run at least once.
     */
    public int [] cents() {
        return mCents;
    }
    public int [] linearize() {
        return mValues;
    }
    public static int linearLength(Figure []pattern) {
        int length = 0;
        for (int i = 0; i < pattern.length; ++i) {
            length += pattern[i].mValues.length;
        }
        return length;
    }
    /**
     * length must be at least the total value count or arraycopy throws; any extra tail stays 0.
     * E.g. figures <1>, <2,3> with length 3 give [1, 2, 3].
     */
    public static int [] linearize(Figure []pattern, int length) {
        int []res = new int[length];
        int resIndex = 0;
        for (int i = 0; i < pattern.length; ++i) {
            int fLength = pattern[i].mValues.length;
            System.arraycopy(pattern[i].mValues, 0, res, resIndex, fLength);
            resIndex += fLength;
        }
        return res;
    }
    public static int [] linearize(Figure []pattern) {
        return linearize(pattern, linearLength(pattern));
    }
    public static int [] linearizeCents(Figure []pattern, int length, int centBase) {
        int []res = new int[length];
        int resIndex = 0;
        for (int i = 0; i < pattern.length; ++i) {
            Figure f = pattern[i];
            int fLength = f.mValues.length;
            // Sorting works in place on each figure's own array, so the figures stay in ascending
            // order afterwards and their equals and hashCode results change with it.
            Arrays.sort(f.mValues);
            System.arraycopy(f.mValues, 0, res, resIndex, fLength);
            resIndex += fLength;
        }
        for (int i = 0; i < res.length; ++i) {
            // Each value becomes hundreds of cents plus the base; with values [3, 5] and centBase
            // 0, the result is [300, 500].
            res[i] = res[i] * 100 + centBase;
        }
        return res;
    }
    public static int [] linearizeCents(Figure []pattern, int centBase) {
        return linearizeCents(pattern, linearLength(pattern), centBase);
    }
    public boolean isLinear() {
        return mValues.length == 1;
    }
    /**
     * Returns true for an empty pattern, and false as soon as any figure holds more than one
     * value.
     */
    public static boolean isLinear(Figure[] pattern) {
        boolean res = true;
        for (Figure f : pattern) {
            if (!f.isLinear()) {
                res = false;
                break;
            }
        }
        return res;
    }
}
