package com.lordavel.practicebox;

/**
 * Records pitches from the microphone, either passing them straight on or through a NoteDetector.
 */
public class NoteMicRecorder extends NoteRecorder {
    // Number of pitches the note detector looks at
    private static final int PITCH_WINDOW_SIZE = 5;

    // Tolerance in cents of the note detector
    private static final int PITCH_CENT_STABILITY = 10;

    private MicPitchRecorder mMic;
    private NoteDetector mNoteDetector;

    public NoteMicRecorder() {
        initialize(false);
    }

    public NoteMicRecorder(boolean createNoteDetector) {
        initialize(createNoteDetector);
    }

    private void initialize(boolean createNoteDetector) {
        // mNotifier is read at call time, so it may be set after construction.
        NoteNotifier notifyGeneral = new NoteNotifier() {
            @Override
            public void notePlayed(int note) {
                // Forward the results to the recorder's notifier
                NoteMicRecorder.this.mNotifier.notePlayed(note);
            }
        };
        // mNoteDetector is created before the mic that calls this.
        NoteNotifier notifyDetector = new NoteNotifier() {
            @Override
            public void notePlayed(int note) {
                // Forward mic data to the note detector
                NoteMicRecorder.this.mNoteDetector.notePlayed(note);
            }
        };

        // Prepare for mic detection
        if (createNoteDetector) {
            // Needs 5 stored pitches and the newest within 10 cents of their median.
            mNoteDetector = new NoteDetector(PITCH_WINDOW_SIZE, PITCH_CENT_STABILITY);
            mNoteDetector.setDetectionListener(notifyGeneral);
            mMic = new MicPitchRecorder(notifyDetector);
        } else {
            mMic = new MicPitchRecorder(notifyGeneral);
        }
    }

    @Override
    public void start() {
        mMic.start();
    }

    @Override
    public void stop() {
        mMic.stop();
    }

    @Override
    public boolean isRecording() {
        return mMic.isRecording();
    }
}
