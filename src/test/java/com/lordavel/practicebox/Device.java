package com.lordavel.practicebox;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests and the start: the permission, the sample loads, the
 * microphone and the clock.
 */
final class Device {
    /** Pitch fed to the microphone, in absolute cents; -1 is silence. */
    static volatile int sMicCents = -1;

    private Device() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantMic() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Waits for the loader thread, then reports every raw sample as loaded. */
    static void reportSamplesLoaded() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("LoadSamples Thread")) {
                t.join();
            }
        }
        Field f = MediaFileNotePlayer.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(null);
        for (Field raw : R.raw.class.getFields()) {
            try {
                shadowOf(pool).notifyResourceLoaded(raw.getInt(null), true);
            } catch (IllegalArgumentException notASample) {
                // levels.xml
            }
        }
    }

    /** The microphone hears a sine at sMicCents, or silence. */
    static void feedMic() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private long mT;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        int cents = sMicCents;
                        double hz = 440 * Math.pow(2, (cents - 6900) / 1200.0);
                        for (int i = 0; i < size; i++, mT++) {
                            data[offset + i] = cents < 0 ? 0
                                    : (short) (8000 * Math.sin(2 * Math.PI * hz * mT / record.getSampleRate()));
                        }
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                };
            }
        });
    }

    /** Lets ms of device time pass, in steps that give the background threads time to run. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
