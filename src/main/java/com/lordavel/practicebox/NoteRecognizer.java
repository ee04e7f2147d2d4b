package com.lordavel.practicebox;

import java.util.ArrayList;
import java.util.Arrays;

public class NoteRecognizer {

    private static final int OCTAVE_UNDEFINED = -1000;

    public interface Listener {
        // errorCents : 0 = found, -600 <= x <= 600 : error in cents
        void recognized(int errorCents);
    }

    private int[] mExpectedNotes;
    private int mCurrentIndex;

    private int mLastPitch = -1;
    private boolean mPreviousWasRecognized = false;
    private int mAdaptedOctave = OCTAVE_UNDEFINED;
    private Listener mListener;
    private int mTuning;

    public void rewind()
    {
        mCurrentIndex--;
    }

    private ArrayList<Integer> mAllCents = new ArrayList<>();

    public NoteRecognizer(Listener l)
    {
        mListener = l;
        mTuning = GameConfiguration.getInstance().getTuning();
    }

    private int modulizedDiff(int a, int b)
    {
        // input : pitch values
        // return : delta value in modulo 1200, ex: a = 1100, b = 100, retval = 200
        return (a > b) ? Math.min(a - b, (b + 1200) - a) : Math.min(b - a, (a + 1200) - b);
    }

    /**
     * Main method of the NoteRecognizer: notifies the listener every time the expected note is recognized.
     * An in-tune match of the expected note is reported with 0,
     * else a stable pitch is reported with its error in cents (between -600 and 600) from the expected note.
     * @param pitch in cents, -1 when there is no pitch
     */
    public void recognize(int pitch)
    {
        // Silence (-1) and a finished sequence are ignored. setExpectedNotes must have been called
        // first, or mExpectedNotes is null.
        if (pitch == -1 || mCurrentIndex == mExpectedNotes.length)
            return;

        mAllCents.add(pitch);

        // Snaps to the nearest semitone on a grid shifted by mTuning. With tuning 10 and pitch
        // 1430: round(14.2) = 14, giving 1410.
        int closest_pitch = Math.round((float)(pitch - mTuning) / 100.0f) * 100 + mTuning;

        // More than 30 cents from that semitone counts as out of tune.
        boolean out_of_tune = 30 < Math.abs(closest_pitch - pitch);

        // modulo 1200: we don't care about octaves here
        int m = closest_pitch % 1200;
        // The raw pitch folded into one octave, used for the stability check and the reported
        // error.
        int e = pitch % 1200;
        // Expected notes are already reduced modulo 1200 by setExpectedNotes, so only the pitch
        // class is compared.
        if (!out_of_tune && m == mExpectedNotes[mCurrentIndex])
        {
            mListener.recognized(0);
            mCurrentIndex++;
            mPreviousWasRecognized = true;
            mAllCents.clear();
        }
        else if (mCurrentIndex >= 1 && m == mExpectedNotes[mCurrentIndex - 1])
        {
            // ignore the previous note still sounding, also when out of tune
        }
        else if (modulizedDiff(e, mLastPitch) > 100)
        {
            mPreviousWasRecognized = false;
            // not a new note when not stable
        }
        else if (!mPreviousWasRecognized)
        {
            int d = e - mExpectedNotes[mCurrentIndex];
            // Folds the error into -600..600. e = 1100 against expected 100 gives 1000, reported
            // as -200.
            if (d > 600)
                d -= 1200;
            if (d < -600)
                d += 1200;
            mListener.recognized(d);
            mCurrentIndex++;
            mAllCents.clear();
            mPreviousWasRecognized = true;
        }
        mLastPitch = e;
    }

    public void setExpectedNotes(int[] notes)
    {
        // Copied so the modulo reduction below does not change the caller's array.
        mExpectedNotes = Arrays.copyOf(notes, notes.length);
        
        for (int i = 0 ; i < mExpectedNotes.length ; i++)
            mExpectedNotes[i] %= 1200;
                
        mCurrentIndex = 0;
    }
}
