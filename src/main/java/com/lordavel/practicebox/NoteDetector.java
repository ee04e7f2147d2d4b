package com.lordavel.practicebox;

import java.util.ArrayDeque;

/**
 * Smooths raw pitches over a window of recent values and reports the value from
 * Statistics.getMedian when the newest pitch is close to it.
 */
public class NoteDetector {
    private final int mWindowSize;

    // Cents - the halfsteps can be subdivided into 100 cents
    private final int mTolerance;

    private NoteNotifier mDetectionListener;

    // Stores the latest pitches within the window
    private ArrayDeque<Integer> mLastPitches = new ArrayDeque<>(0);
    private int mLastPitch = -1;

    /**
     * @param windowSize           only allow the algorithm to check a note if there are equal or more
     *                             pitches stored
     * @param toleranceToVariation when to check the note; it is checked when the most recent note
     *                             is within this range from the median of the stored ones
     */
    public NoteDetector(int windowSize, int toleranceToVariation) {
        mWindowSize = windowSize;
        mTolerance = toleranceToVariation;

        for (int i = 0; i < mLastPitches.size(); i++) {
            mLastPitches.addFirst(-1);
        }
    }

    public void setDetectionListener(NoteNotifier detectionListener) {
        mDetectionListener = detectionListener;
    }

    public void notePlayed(int pitch) {
        // -1 means no pitch. It is reported only once per silence and empties the window.
        if (pitch == -1) {
            if (mLastPitch != -1) {
                mLastPitch = pitch;
                mLastPitches.clear();

                // Pitch is actually the empty pitch here: -1
                mDetectionListener.notePlayed(pitch);
            }
            return;
        }

        // Median of the stored pitches
        int median;

        mLastPitch = pitch;
        mLastPitches.addFirst(pitch);

        // Once the window is full, every new pitch may report, and the size stays at mWindowSize.
        // A listener must already be set.
        if (mLastPitches.size() >= mWindowSize) {
            median = Statistics.getMedian(mLastPitches);

            // Only report the median when the newest pitch is close enough to it
            if (Math.abs(pitch - median) <= mTolerance) {
                mDetectionListener.notePlayed(median);
            }

            // Remove the oldest pitch to keep mWindowSize as total storage size
            mLastPitches.removeLast();
        }
    }

    public int getLastPitch() {
        return mLastPitch;
    }
}
