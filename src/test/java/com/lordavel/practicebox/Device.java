package com.lordavel.practicebox;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.IntSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests and the start: the permission, the sample loads, the
 * microphone and the clock.
 */
final class Device {
    /** Pitch fed to the microphone, in absolute cents; -1 is silence. */
    static volatile int sMicCents = -1;
    /** When set, gives the pitch for each block the microphone reads, instead of sMicCents. */
    static volatile IntSupplier sMicSource;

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
        SoundPool pool = pool();
        for (Field raw : R.raw.class.getFields()) {
            try {
                shadowOf(pool).notifyResourceLoaded(raw.getInt(null), true);
            } catch (IllegalArgumentException notASample) {
                // levels.xml
            }
        }
    }

    /** The app's shared SoundPool, whose shadow records what was played. */
    static SoundPool pool() throws ReflectiveOperationException {
        Field f = MediaFileNotePlayer.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        return (SoundPool) f.get(null);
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
                        IntSupplier source = sMicSource;
                        int cents = source != null ? source.getAsInt() : sMicCents;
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

    /**
     * Lets ms of device time pass, in steps that give the background threads time to run. Frames
     * wait for the clock too: otherwise a running animation (such as the game's answer timer)
     * plays to its end at once and pushes the clock past it.
     */
    static void run(long ms) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
