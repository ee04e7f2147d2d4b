/*
 * Plays the given notes as a continuous chord of summed sine waves on a background thread. start
 * builds the render thread and sets the volatile flag before launching it; the thread reads the
 * note list once, streams 16-bit mono PCM to an AudioTrack buffer by buffer, and exits once stop
 * clears the flag. stop waits for that exit, so the track is stopped and released before it
 * returns, and setNotes chains stop, store and start so that new notes always get a fresh thread.
 */
package com.lordavel.practicebox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import be.tarsos.dsp.util.PitchConverter;

import java.util.Arrays;

public class SynthetiserNotePlayer extends NotePlayer {

    private static final int SAMPLE_RATE = 44100;

    /**
     * Created by initializeSynthetiser, and set back to null both by the ending thread and by
     * stop.
     */
    private Thread mSynthetiserThread = null;

    private volatile boolean mIsPlaying = false;

    @Override
    public void setNotes(int[] playedNotes) {
        // Frequencies are computed only once when the thread begins, so the running thread must
        // end before the notes change.
        stop();
        super.setNotes(playedNotes);
        start();
    }

    @Override
    public void start() {
        // Skipping when already playing prevents a second render thread.
        if (!mIsPlaying) {
            initializeSynthetiser();
            // Set before the thread starts, or its loop could read false and exit at once.
            mIsPlaying = true;
            mSynthetiserThread.start();
        }
    }

    @Override
    public void stop() {
        if (mIsPlaying) {
            // Read before the flag is cleared, as the ending render thread resets the field.
            Thread synthetiserThread = mSynthetiserThread;
            mIsPlaying = false;
            try {
                // Waits for the current buffer to finish and the track to be released; an
                // interrupt is only printed, and the field is cleared anyway.
                synthetiserThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSynthetiserThread = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    protected void initializeSynthetiser() {

        if (mSynthetiserThread == null) {
            mSynthetiserThread = new Thread() {

                @Override
                public void run() {
                    setPriority(Thread.MAX_PRIORITY);

                    final int buffsize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    final AudioTrack audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            buffsize,
                            AudioTrack.MODE_STREAM);

                    short[] samples = new short[buffsize];
                    // Splits a fixed peak among the notes: with 3 notes amp is 3333, so a sine sum
                    // of at most 3 stays near 10000, inside the short range. An empty note array
                    // makes this integer division throw.
                    int amp = 10000 / mPlayedNotes.length;
                    // 8·atan(1) equals 2π.
                    double twopi = 8. * Math.atan(1.);
                    double[] ph = new double[mPlayedNotes.length];
                    Arrays.fill(ph, 0.0);
                    double[] fr = new double[mPlayedNotes.length];
                    for (int i = 0; i < mPlayedNotes.length; ++i) {
                        fr[i] = PitchConverter.absoluteCentToHertz(mPlayedNotes[i]);
                    }

                    audioTrack.play();

                    // renders buffer after buffer until stopped
                    while (mIsPlaying) {
                        for (int i = 0; i < buffsize; i++) {
                            double sinSum = 0.0;
                            for (int j = 0; j < mPlayedNotes.length; ++j) {
                                sinSum += Math.sin(ph[j]);
                            }
                            samples[i] = (short) (amp * sinSum);
                            for (int j = 0; j < mPlayedNotes.length; ++j) {
                                // Per-sample phase step: a 440 Hz note advances 440·2π/44100,
                                // about 0.0627 radians. Phases carry over between buffers, so the
                                // waves stay continuous.
                                ph[j] += fr[j] * twopi / SAMPLE_RATE;
                            }
                        }
                        audioTrack.write(samples, 0, buffsize);
                    }

                    audioTrack.stop();
                    audioTrack.release();

                    // stop has already cleared the flag and joins its own copy of this thread, so
                    // resetting here is safe.
                    mIsPlaying = false;
                    mSynthetiserThread = null;
                }
            };
        }
    }
}
