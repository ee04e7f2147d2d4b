/*
 * Robolectric tests play whole games through GameActv and check scores, sounds, views and threads.
 * Device.sMicSource is pointed at sing(), which reads the engine's current phrase, note and status
 * and returns the expected pitch, one 600 cents off, or -1 for silence, steered by wrongNote,
 * silent and silentFrom. runUntil advances device time in 50 ms steps, but while answering() holds
 * it sleeps in real time so the microphone can deliver notes. Crashes on game threads are caught
 * by a default handler into crash and rethrown by runUntil or tearDown. setUp must run before
 * start(), and tearDown pauses the engine so its threads stop.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Games played through GameActv, started with the intent the level list builds, the device
 * singing into the microphone what the engine expects (or a wrong note, or nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Set by the default handler on whichever thread crashed; runUntil reads and clears it, and
     * tearDown rethrows one left after the last wait.
     */
    private static volatile Throwable crash;
    private Thread.UncaughtExceptionHandler oldHandler;
    /**
     * Volatile because sing() and answering() read it through engine() while start() assigns it.
     */
    private volatile GameActv actv;
    /** What the singer does: the note index to sing a tritone off, and whether to keep silent. */
    private volatile int wrongNote = -1;
    /**
     * Starts silent, so no phrase is answered until a test sets this to false.
     */
    private volatile boolean silent = true;
    /** Phrases from this index on are left unanswered. */
    private volatile int silentFrom = Integer.MAX_VALUE;
    /** Answer length of each phrase, as the singer saw it. */
    private final Map<Integer, Integer> lengths = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can put the previous handler back.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        crash = null;
        // Without this a game thread's exception would only end that thread and the test could
        // still pass.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        // Clears the configuration singleton so unlocks, scores and settings from earlier tests do
        // not carry over.
        GameConfiguration.getInstance().clear(Device.app());
        MediaFileNotePlayer.loadSamples(Device.app());
        Device.grantMic();
        Device.reportSamplesLoaded();
        // Playback checks below then see only sounds played during this test.
        shadowOf(Device.pool()).clearPlayed();
        // The source is set before feedMic so the first fed samples already come from sing().
        Device.sMicSource = this::sing;
        Device.feedMic();
    }

    @After
    public void tearDown() {
        GameEngine e = engine();
        if (e != null) {
            // Pausing stops the engine before the singer is detached and the handler restored.
            e.pause();
        }
        Device.sMicSource = null;
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        if (crash != null) {
            throw new AssertionError("uncaught exception in a game thread", crash);
        }
    }

    /** Dictation 1.1: countdown, phrase, right, wrong and silent answers, skip, hear answer, results. */
    @Test
    public void dictationPlaysToResults() throws Exception {
        ActivityController<GameActv> c = start("1.1", false);
        GameEngine e = engine();
        // The countdown plays four ticks before the first phrase.
        runUntil(() -> e.getCountdown() == 0, 8000);
        assertEquals(GameEngine.Status.IsLoaded, e.getStatus());
        assertEquals(View.VISIBLE, view(R.id.countDownView).getVisibility());
        assertEquals(4, sounds().getResourcePlaybacks(R.raw.tick).size());
        // A countdown ball with no detection (-1) draws empty instead of crashing.
        ((CountdownView) view(R.id.countDownView)).setGuessResults(new int[] {-1, 0, 1, 2}, 4, -1);
        view(R.id.countDownView).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

        runUntil(() -> e.getStatus() == GameEngine.Status.IsRecording, 6000);
        assertEquals("Phrase 1/10", text(R.id.phraseText));
        // Each note of the phrase is played from the op_<cents> sample, found through sample().
        for (int cents : e.getLinearAnswerPhrase()) {
            assertTrue("note played " + cents, sounds().wasResourcePlayed(sample(cents)));
        }
        silent = false;
        // Phrase 1 is sung right, so the first 3 guesses are all correct.
        runUntil(() -> e.getScoring().getTotalGuesses() == 3, 500);
        assertEquals(3, e.getScoring().getCorrectGuesses());

        // In phrase 2 the second note is sung 600 cents high, giving 6 guesses with 5 correct and
        // a detection of about 600 cents, within 10.
        wrongNote = 1;
        runUntil(() -> e.getScoring().getTotalGuesses() == 6, 8000);
        assertEquals(5, e.getScoring().getCorrectGuesses());
        assertEquals(600, Math.abs(e.getPhraseDetection()[1]), 10);

        silent = true;
        wrongNote = -1;
        // Phrases 3 and 4 go unanswered, so each of the three notes of phrase 3 records
        // DETECTION_TIMEOUT.
        runUntil(() -> e.getScoring().getTotalGuesses() == 9, 12000);
        int[] timeouts = new int[3];
        Arrays.fill(timeouts, GameEngine.DETECTION_TIMEOUT);
        assertArrayEquals(timeouts, e.getPhraseDetection());

        runUntil(() -> e.getCurrentPhraseIndex() == 3 && e.getStatus() == GameEngine.Status.IsRecording, 8000);
        // Skipping phrase index 3 counts its three guesses at once, within 200 ms of device time.
        view(R.id.skipButton).performClick();
        runUntil(() -> e.getScoring().getTotalGuesses() == 12, 200);
        runUntil(() -> e.getCurrentPhraseIndex() == 4 && e.getStatus() == GameEngine.Status.IsRecording, 8000);
        // Copied before the click so the check still has this phrase's notes after the engine
        // moves on.
        int[] answer = e.getLinearAnswerPhrase().clone();
        sounds().clearPlayed();
        // Hearing the answer of phrase index 4 plays its notes and counts its three guesses, 15 in
        // all.
        view(R.id.answerButton).performClick();
        runUntil(() -> e.getScoring().getTotalGuesses() == 15, 3500);
        for (int cents : answer) {
            assertTrue("answer note played " + cents, sounds().wasResourcePlayed(sample(cents)));
        }

        // The last five phrases are sung right: 5 earlier plus 15 correct out of 10 phrases of 3
        // notes.
        silent = false;
        runUntil(() -> actv.isFinishing(), 60000);
        assertEquals(5 + 15, results(c).mCorrectGuesses);
        assertEquals(30, results(c).mTotalGuesses);
    }

    /** A Sing level (2.1) and a Recognize level (3.2) play to their results. */
    @Test
    public void singAndRecognizePlayToResults() throws Exception {
        for (String level : new String[] {"2.1", "3.2"}) {
            lengths.clear();
            // Phrases 0 to 6 are sung right and 7 to 9 left silent; answer lengths differ by
            // level, so they are totalled from lengths.
            silentFrom = 7;
            ActivityController<GameActv> c = start(level, false);
            silent = false;
            runUntil(() -> actv.isFinishing(), 200000);
            int right = 0;
            int all = 0;
            for (int p = 0; p < 10; p++) {
                // Every phrase has an entry because sing() stores the length before it checks for
                // silence.
                all += lengths.get(p);
                right += p < 7 ? lengths.get(p) : 0;
            }
            GameScoring.Lite score = results(c);
            assertEquals(level, right, score.mCorrectGuesses);
            assertEquals(level, all, score.mTotalGuesses);
        }
    }

    /** Practice: endless phrases, note by note keeps the note, a phrase below 100% replays, leaving ends it. */
    @Test
    public void practiceIsEndlessAndReplays() throws Exception {
        ActivityController<GameActv> c = start("1.1", true);
        GameEngine e = engine();
        // Practice opens with note by note switched on.
        assertTrue(((SwitchCompat) view(R.id.noteByNoteSwitch)).isChecked());
        wrongNote = 1;
        runUntil(() -> e.getStatus() == GameEngine.Status.IsRecording, 12000);
        silent = false;
        // Waits until the wrong second note has a detection of at least DETECTION_UNDEFINED_HIGH;
        // two more seconds must leave the engine on that note with one guess.
        runUntil(() -> e.getPhraseDetection()[1] >= GameEngine.DETECTION_UNDEFINED_HIGH, 500);
        Device.run(2000);
        assertEquals(1, e.getCurrentNoteIndex());
        assertEquals(1, e.getScoring().getTotalGuesses());
        wrongNote = -1;
        // Once sung right the note advances, and the wrong tries do not count: 3 guesses, 3
        // correct.
        runUntil(() -> e.getScoring().getTotalGuesses() == 3, 500);
        assertEquals(3, e.getScoring().getCorrectGuesses());

        view(R.id.noteByNoteSwitch).performClick();
        assertFalse(GameConfiguration.getInstance().isNoteByNotePractice());
        silent = true;
        // With note by note off, phrase index 1 gets a wrong first note: 6 guesses, 5 correct.
        runUntil(() -> e.getCurrentPhraseIndex() == 1 && e.getStatus() == GameEngine.Status.IsRecording, 8000);
        Figure[] question = e.getQuestionPhrase();
        wrongNote = 0;
        silent = false;
        runUntil(() -> e.getScoring().getTotalGuesses() == 6, 8000);
        wrongNote = -1;
        // Being below 100%, the phrase replays with the same question object; sung right this time
        // it gives 3 + 2 + 3 = 8 correct of 9.
        runUntil(() -> e.getScoring().getTotalGuesses() == 9, 8000);
        assertEquals(1, e.getCurrentPhraseIndex());
        assertSame(question, e.getQuestionPhrase());
        assertEquals(8, e.getScoring().getCorrectGuesses());

        // Practice has no phrase count, so index 10 is shown as "Phrase 11" with no total.
        runUntil(() -> e.getCurrentPhraseIndex() == 10, 80000);
        assertEquals("Phrase 11", text(R.id.phraseText));
        // Leaving practice finishes the activity, drops the engine, opens no results and ends the
        // engine's looper thread.
        c.pause();
        assertTrue(actv.isFinishing());
        assertNull(engine());
        assertNull(shadowOf(actv).getNextStartedActivity());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName().equals("GameEngineLooperThread") && t.isAlive());
        }
    }

    /** Fault: a game reaching the bonus score went on to crash in its first bonus phrase. */
    @Test
    public void bonusPhrasesFollowAWonPart() throws Exception {
        ActivityController<GameActv> c = start("1.1", false);
        GameEngine e = engine();
        silent = false;
        // All ten phrases are sung right, which opens bonus part 1 of four more phrases, left
        // silent.
        silentFrom = 10;
        runUntil(() -> e.getCurrentPhraseIndex() == 10 && e.getStatus() == GameEngine.Status.IsRecording, 80000);
        assertEquals(1, e.getScoring().getBonusPart());
        assertEquals("Phrase 11/14", text(R.id.phraseText));
        assertTrue(sounds().wasResourcePlayed(R.raw.next_bonus));
        runUntil(() -> actv.isFinishing(), 60000);
        // 10 phrases right gives 30 correct; 14 phrases of 3 notes give 42 guesses.
        assertEquals(30, results(c).mCorrectGuesses);
        assertEquals(42, results(c).mTotalGuesses);
        assertTrue(sounds().wasResourcePlayed(R.raw.won));
    }

    /** Fault: with the voice muted in the settings, the engine still spoke the description. */
    @Test
    public void mutedVoiceSpeaksNoDescription() throws Exception {
        // Run once with the voice on and once off; any raw sound whose name starts with voice_
        // counts as spoken.
        for (boolean voice : new boolean[] {true, false}) {
            GameConfiguration.getInstance().setVoiceDescription(voice, Device.app());
            sounds().clearPlayed();
            ActivityController<GameActv> c = start("2.1", false);
            GameEngine e = engine();
            runUntil(() -> e.getStatus() == GameEngine.Status.IsRecording, 12000);
            c.pause();
            boolean spoken = false;
            for (Field raw : R.raw.class.getFields()) {
                spoken |= raw.getName().startsWith("voice_") && sounds().wasResourcePlayed(raw.getInt(null));
            }
            assertEquals(voice, spoken);
            // The description text is still shown when the voice is muted.
            assertFalse(text(R.id.transformMessageText).trim().isEmpty());
        }
    }

    /** Starts the level as the level list's play or practice button does, past its tutorials. */
    private ActivityController<GameActv> start(String levelId, boolean practice) throws Exception {
        GameSettings level = GameConfiguration.getInstance().getLevel(levelId);
        // Practice plays a practice copy of the level, as the practice button does.
        Intent intent = GameActv.getGameIntent(Device.app(), practice ? level.getPracticeCopy() : level);
        ActivityController<GameActv> c = Robolectric.buildActivity(GameActv.class, intent).setup();
        actv = c.get();
        // Up to three tutorial dialogs shown one after another are dismissed, idling the main
        // looper after each so the next can appear.
        for (int i = 0; i < 3; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c;
    }

    /** The pitch the singer gives the microphone now. */
    private int sing() {
        GameEngine e = engine();
        if (e == null) {
            return -1;
        }
        int[] answer = e.getLinearAnswerPhrase();
        int phrase = e.getCurrentPhraseIndex();
        int i = e.getCurrentNoteIndex();
        // -1 is silence: no engine, not recording, or past the last note.
        if (answer == null || i >= answer.length || e.getStatus() != GameEngine.Status.IsRecording) {
            return -1;
        }
        lengths.put(phrase, answer.length);
        if (silent || phrase >= silentFrom) {
            return -1;
        }
        // With wrongNote 1 and an answer of 0, 200, 400 cents, the singer gives 0, 800, 400.
        return i == wrongNote ? answer[i] + 600 : answer[i];
    }

    private GameEngine engine() {
        try {
            Field f = GameActv.class.getDeclaredField("mEngine");
            f.setAccessible(true);
            // The field lookup runs even when actv is null, so a renamed field fails every caller.
            return actv == null ? null : (GameEngine) f.get(actv);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Runs the device until cond holds, failing after maxMs of device time or on a crash. While
     * the singer is answering, the clock waits for the microphone, which runs in real time.
     */
    private void runUntil(BooleanSupplier cond, long maxMs) throws Exception {
        long t = 0;
        // Real time is capped at 30 s, since the answering branch does not advance t.
        long realEnd = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            Throwable c = crash;
            // Cleared once read so tearDown does not report the same crash again.
            crash = null;
            if (c != null) {
                throw new AssertionError("a game thread crashed", c);
            }
            if (t > maxMs || System.currentTimeMillis() > realEnd) {
                fail("condition not met after " + t + " ms");
            }
            if (answering()) {
                // The device clock is held still here; only the main looper is idled while the
                // microphone runs in real time.
                Thread.sleep(2);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                Device.run(50);
                t += 50;
            }
        }
        // Lets work posted by game threads reach the main thread before the caller asserts on
        // views.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the microphone is on and the singer has notes left to sing in this phrase. */
    private boolean answering() throws ReflectiveOperationException {
        GameEngine e = engine();
        if (e == null || silent || e.getCurrentPhraseIndex() >= silentFrom) {
            return false;
        }
        Field f = GameEngine.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        NoteRecorder mic = (NoteRecorder) f.get(e);
        int[] answer = e.getLinearAnswerPhrase();
        return mic != null && mic.isRecording() && answer != null && e.getCurrentNoteIndex() < answer.length;
    }

    /** The score the results screen was opened with. */
    private GameScoring.Lite results(ActivityController<GameActv> c) {
        // Peeking leaves the intent in place, so results(c) can be called twice on one game.
        Intent next = shadowOf(c.get()).peekNextStartedActivity();
        assertNotNull("results opened", next);
        assertEquals(ResultsActv.class.getName(), next.getComponent().getClassName());
        return GameScoringIntent.readScoringFromIntent(next);
    }

    private ShadowSoundPool sounds() throws Exception {
        return shadowOf(Device.pool());
    }

    private static int sample(int cents) {
        // getIdentifier gives 0 when no such sample exists, and the played check then fails.
        return Device.app().getResources().getIdentifier("op_" + cents, "raw", Device.app().getPackageName());
    }

    private View view(int id) {
        return actv.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
